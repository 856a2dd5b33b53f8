/*
 * Drives LastCallEngine.run through fixed plans of card kinds on runTest's virtual clock, with
 * three players played through a Table harness. The harness builds an LcEnv whose show and send
 * callbacks record TV screens and per-phone payloads, and whose now and sleep read and advance the
 * test scheduler, so timed waits pass without real waiting. Each test launches the engine, polls
 * until a card reaches a phone, and feeds picks into the event channel. It then waits for each
 * player's result and joins the run before checking sips, scores or the final board.
 */
package com.solvetix.tv.games.lastcall

import com.solvetix.tv.state.Player
import kotlin.random.Random
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The card rules of the engine, on the test scheduler's clock (15 s waits pass at once). */
@OptIn(ExperimentalCoroutinesApi::class)
class LastCallEngineTest {
    /**
     * Players p0 to p2 take their index as their third argument, and Random(1) makes every random
     * draw repeat from run to run.
     */
    private class Table(scope: TestScope, plan: List<LcKind>) {
        val players = List(3) { Player("p$it", "name$it", it) }
        /**
         * An unlimited channel lets trySend from the test always succeed without suspending, even
         * before the engine starts reading.
         */
        val events = Channel<LcEvent>(Channel.UNLIMITED)
        val screens = ArrayList<LcScreen>()
        /**
         * Keeps payloads per player id in the order sent; got gives an empty list for a player
         * that has received nothing.
         */
        val sent = HashMap<String, MutableList<LcPayload>>()
        val engine = LastCallEngine()
        /**
         * Each content list holds a single entry, so a NEVER, LIKELY or SPLIT card can only show
         * that one prompt. Sound and drumroll are no-ops.
         */
        val env = LcEnv(
            players, Random(1), events, plan,
            nevers = listOf("been in a band"), likelies = listOf("to sing in the shower"), splits = listOf(LcSplit("cats", "dogs")),
            show = { screens += it }, send = { id, p -> sent.getOrPut(id) { ArrayList() } += p },
            sfx = { _, _ -> }, drumroll = {}, now = { scope.testScheduler.currentTime }, sleep = { delay(it) },
        )

        /**
         * Only enqueues the pick; the engine alone decides whether it counts.
         */
        fun pick(id: String, cardNo: Int, choice: String) { events.trySend(LcEvent.Pick(id, cardNo, choice)) }
        fun got(id: String) = sent[id].orEmpty()

        /**
         * Polls every 10 ms of virtual time until the player holds a card with this number that
         * passes test, and returns the first such card. It has no limit of its own, so a card that
         * never comes leaves the test waiting.
         */
        suspend fun card(id: String, cardNo: Int, test: (LcPayload.Card) -> Boolean = { true }): LcPayload.Card {
            while (true) {
                got(id).filterIsInstance<LcPayload.Card>().firstOrNull { it.cardNo == cardNo && test(it) }?.let { return it }
                delay(10)
            }
        }

        /**
         * Waits in seat order until each player has a Result for the card, then gives their sips
         * as a list p0, p1, p2.
         */
        suspend fun sips(cardNo: Int): List<Int> = players.map { p ->
            while (got(p.id).none { it is LcPayload.Result && it.cardNo == cardNo }) delay(10)
            got(p.id).filterIsInstance<LcPayload.Result>().first { it.cardNo == cardNo }.sips
        }
    }

    @Test
    fun neverSplitAndHigherOrLowerChargeTheirLosers() = runTest {
        val t = Table(this, listOf(LcKind.NEVER, LcKind.SPLIT, LcKind.HIGHLOW))
        val run = launch { t.engine.run(t.env) }

        // Never have i ever: "i have" sips, "never" stays dry, no answer sips.
        assertEquals(listOf("have", "never"), t.card("p0", 1).options.map { it.id })
        // p2 never answers, so it sips just like "have": 1, 0, 1.
        t.pick("p0", 1, "have"); t.pick("p1", 1, "never")
        assertEquals(listOf(1, 0, 1), t.sips(1))

        // Pick a side: the smaller side sips.
        val split = t.card("p0", 2)
        assertEquals(listOf("cats", "dogs"), split.options.map { it.label })
        // Two pick "a" and one picks "b", so only the lone "b" player sips.
        t.pick("p0", 2, "a"); t.pick("p1", 2, "a"); t.pick("p2", 2, "b")
        assertEquals(listOf(0, 0, 1), t.sips(2))

        // Higher or lower: a wrong call sips.
        t.card("p0", 3)
        t.pick("p0", 3, "higher"); t.pick("p1", 3, "lower"); t.pick("p2", 3, "higher")
        val sips = t.sips(3)
        val shown = t.screens.filterIsInstance<LcScreen.Result>().single { it.kind == LcKind.HIGHLOW }
        // The engine's seeded numbers decide the right call, so the expected sips come from what
        // the TV showed. If next is higher, p1's "lower" is the only wrong call, giving 0, 1, 0.
        val higher = shown.next!! > shown.number!!
        assertEquals(if (higher) listOf(0, 1, 0) else listOf(1, 0, 1), sips)
        run.join()

        // Every dry card is worth 2 points; the tab keeps the sips.
        assertEquals(t.players.map { p -> 2 * (1..3).count { n -> t.got(p.id).filterIsInstance<LcPayload.Result>().first { it.cardNo == n }.sips == 0 } },
            t.players.map { t.engine.scores()[it.id] })
        // The engine's sip tally must equal the sum of every Result sent to that phone.
        assertEquals(t.players.map { p -> t.got(p.id).filterIsInstance<LcPayload.Result>().sumOf { it.sips } }, t.players.map { t.engine.sips()[it.id] })
    }

    @Test
    fun theMostVotedAndTheChosenTakeTwo() = runTest {
        val t = Table(this, listOf(LcKind.LIKELY, LcKind.GIVE))
        val run = launch { t.engine.run(t.env) }

        // Point the finger: the options are the others; a vote for oneself is not one of them.
        assertEquals(listOf("p1", "p2"), t.card("p0", 1).options.map { it.id })
        // p2 first votes for itself, which is not an option and is dropped. Its later vote for p1
        // counts, so p1 has two votes against p2's one and takes LC_BIG.
        t.pick("p2", 1, "p2")
        t.pick("p0", 1, "p1"); t.pick("p1", 1, "p2"); t.pick("p2", 1, "p1")
        assertEquals(listOf(0, LC_BIG, 0), t.sips(1))

        // Pass it on: only the giver gets options, and the one they pick takes 2.
        val giver = t.players.first { p -> t.card(p.id, 2).options.isNotEmpty() }
        val to = t.players.first { it != giver }
        // A pick from a non-giver is sent first and must not count; only the giver's choice of
        // "to" sets the LC_BIG sips.
        t.pick(to.id, 2, giver.id)
        t.pick(giver.id, 2, to.id)
        assertEquals(t.players.map { if (it == to) LC_BIG else 0 }, t.sips(2))
        run.join()
    }

    @Test
    fun thumbsEarlySipsAndTheLastOneInTakesTwo() = runTest {
        val t = Table(this, listOf(LcKind.THUMBS, LcKind.CHEERS))
        val run = launch { t.engine.run(t.env) }
        // The first thumbs card reaches the phones with go still false.
        assertTrue(!t.card("p0", 1).go)
        t.pick("p0", 1, "tap")                                   // before go
        // Waits until p1 holds a card 1 that says go, so the later taps are not early.
        t.card("p1", 1) { it.go }
        t.pick("p1", 1, "tap"); t.pick("p2", 1, "tap")
        // p0 tapped early and takes LC_SIP, p1 was first after go and stays dry, and p2, the last
        // in, takes LC_BIG.
        assertEquals(listOf(LC_SIP, 0, LC_BIG), t.sips(1))
        assertEquals("early", t.got("p0").filterIsInstance<LcPayload.Picked>().single().choice)
        // The last card is cheers: everybody sips.
        assertEquals(listOf(1, 1, 1), t.sips(2))
        run.join()
    }

    @Test
    fun onlyTheFirstPickCountsAndARejoinedPhoneCatchesUp() = runTest {
        // With a single NEVER card, every stray pick below can only affect card 1.
        val t = Table(this, listOf(LcKind.NEVER))
        val run = launch { t.engine.run(t.env) }
        t.card("p1", 1)
        t.pick("p0", 1, "never"); t.pick("p0", 1, "have")         // the second pick is ignored
        t.pick("p1", 2, "never")                                   // another card's pick is ignored
        t.pick("p2", 1, "maybe")                                   // not an option
        // p1 leaves and rejoins before answering. The engine sends card 1 to it again, so the loop
        // waits for a second Card payload before p1 picks.
        t.events.trySend(LcEvent.Left("p1"))
        t.events.trySend(LcEvent.Rejoined("p1"))
        while (t.got("p1").count { it is LcPayload.Card } < 2) delay(10)
        // p0's first "never" stands, p1 says "never" and p2 says "have", so the sips are 0, 0, 1.
        t.pick("p1", 1, "never"); t.pick("p2", 1, "have")
        assertEquals(listOf(0, 0, 1), t.sips(1))
        // Only the first pick produced a Picked echo to p0; the second "have" produced none.
        assertEquals(listOf("never"), t.got("p0").filterIsInstance<LcPayload.Picked>().map { it.choice })
        assertTrue("answers close on every phone", t.got("p2").filterIsInstance<LcPayload.Card>().last().closed)
        run.join()

        // The tab: most points first, then fewest sips.
        val outro = t.screens.last() as LcScreen.Outro
        assertEquals(listOf("p0" to 2, "p1" to 2, "p2" to 0), outro.board.map { it.player.id to it.score })
        // The phone's copy of the board carries the sips, where only p2 drank.
        val board = t.got("p2").filterIsInstance<LcPayload.Outro>().single().board
        assertEquals(listOf(0, 0, 1), board.map { it.sips })
    }
}
