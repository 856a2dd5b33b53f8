/*
 * Tests how the arcade deals games, resyncs a rejoining phone and ranks rows, then runs four live
 * engines. Each engine runs through the private Table, whose LiveEnv has a clock that only sleep
 * moves, so game timers end at once. Events are queued before run or injected from the onBroadcast
 * and onShow hooks, and carry explicit at stamps to place them on that clock. Every message the
 * engine sends is kept for the checks.
 */
package com.solvetix.tv.games.arcade

import com.solvetix.tv.state.Player
import kotlin.random.Random
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The arcade's dealing, rejoin and ranking rules, and the live engines on a virtual clock. */
@RunWith(RobolectricTestRunner::class)
class ArcadeRulesTest {
    private val ann = Player("ann", "ann", 0)
    private val bob = Player("bob", "bob", 1)
    private val cy = Player("cy", "cy", 2)
    private val dee = Player("dee", "dee", 3)

    @Test
    fun thumbsDealsAThirdLiveFromGamesThatFitTheRoomAndFiguresOnlyThePadGame() {
        // take keeps the front of the pool, so the deal depends only on pool order and the seed.
        val take = { pool: List<MiniGame>, n: Int -> pool.take(n) }
        // Two players and seven rounds: seven rounds allow 7 / 3 = 2 live games, and every game
        // dealt must accept two players.
        val seven = pickArcadeGames(2, 7, Random(1), take)
        assertEquals(7, seven.size)
        // 7 rounds allow 2 live games, and only nerve and missing take 2 players.
        assertEquals(setOf("nerve", "missing"), seven.filter { it.live }.map { it.key }.toSet())
        assertTrue(seven.none { it.pad || 2 !in it.minPlayers..it.maxPlayers })
        // Two rounds allow 2 / 3 = 0 live games.
        assertTrue(pickArcadeGames(5, 2, Random(1), take).none { it.live })

        // A solo figure over three rounds gets floor every round; five players get no figure
        // games.
        assertEquals(listOf("floor", "floor", "floor"), pickFigureGames(1, 3, Random(1)).map { it.key })
        assertTrue(pickFigureGames(5, 3, Random(1)).isEmpty())
    }

    @Test
    fun aRejoiningPhoneIsResyncedToThePhaseItMissed() {
        val go = ArcadePayload.Go(2, "tap", 10_000, 7)
        val intro = ArcadePayload.Intro(2, 3, "tap", "tap frenzy", "tap", 6)
        val results = ArcadePayload.Results(2, "tap frenzy", 1, "40 taps", 5, 3)
        // goAt is fixed at 1000, introEndsAt at 2500, and now defaults to 4000.
        fun rejoin(
            results: ArcadePayload.Results? = null, go: ArcadePayload.Go? = null, intro: ArcadePayload.Intro? = null,
            playing: Boolean = true, live: Boolean = false, inLiveRound: Boolean = false,
            entry: ArcadeController.Entry? = null, now: Long = 4_000,
        ) = rejoinPayloads(results, go, intro, playing, live, inLiveRound, entry, now, goAt = 1_000, introEndsAt = 2_500)

        // When results exist they are the only payload sent, even with go set.
        assertEquals(listOf(results), rejoin(results = results, go = go))
        // A round that went live 3000 ms ago has 7000 left.
        assertEquals(listOf(go.copy(durationMs = 7_000)), rejoin(go = go))
        assertEquals(listOf(go.copy(durationMs = 7_000)), rejoin(go = go, live = true, inLiveRound = true))
        // In a live game but outside its live round, the phone only waits for round 2.
        assertEquals(listOf(ArcadePayload.Waiting(2)), rejoin(go = go, live = true))
        // A score already entered is resumed along with the time left.
        assertEquals(
            listOf(go.copy(durationMs = 7_000, resumeScore = 12, resumeDisplay = "12 taps")),
            rejoin(go = go, entry = ArcadeController.Entry(12, "12 taps", false)),
        )
        // Under the grace left, or not playing without a score: the round shows as over.
        assertEquals(listOf(go.copy(durationMs = 1), ArcadePayload.Stop(2)), rejoin(go = go, now = 10_000))
        assertEquals(listOf(go.copy(durationMs = 1), ArcadePayload.Stop(2)), rejoin(go = go, playing = false))
        // 1500 ms of intro left rounds up to 2 seconds.
        assertEquals(listOf(intro.copy(countdownSeconds = 2)), rejoin(intro = intro, now = 1_000))
        assertEquals(listOf(ArcadePayload.Waiting()), rejoin())
    }

    @Test
    fun lastPlaceNeedsSomeoneAboveItAndBotsNeverDrink() {
        val bot = Player("bot:0", "ace", 4)
        val tied = listOf(ArcadeController.ResultRow(ann, 1, 5, "5", 5), ArcadeController.ResultRow(bob, 1, 5, "5", 5))
        // Two rows tied at rank 1 have no one above them, so neither came last.
        assertFalse(cameLast(tied, bob.id))
        val rows = listOf(
            ArcadeController.ResultRow(ann, 1, 9, "9", 5),
            ArcadeController.ResultRow(bob, 2, 3, "3", 3),
            ArcadeController.ResultRow(bot, 2, 3, "3", 3),
        )
        assertTrue(cameLast(rows, bob.id))
        // Only Bob drinks, though the bot shares his rank. With drinking off, no one does.
        assertEquals(listOf(bob), drinkingRows(rows, drinking = true).map { it.player })
        assertTrue(drinkingRows(rows, drinking = false).isEmpty())
        // Only rank-1 rows are round winners.
        assertEquals(listOf(ann), roundWinners(rows).map { it.player })
    }

    /** A live round's env on a virtual clock; every phone message is kept (to = null for everyone). */
    private class Table(players: List<Player>) {
        /**
         * Moved only by sleep, so the engine's waits pass at once.
         */
        var now = 1_000_000L
        val events = Channel<LiveEvent>(Channel.UNLIMITED)
        val sent = mutableListOf<Pair<String?, ArcadePayload.Live>>()
        /**
         * These hooks let a test queue events at the moment the engine broadcasts or shows a
         * scene.
         */
        var onBroadcast: (ArcadePayload.Live) -> Unit = {}
        var onShow: (Scene) -> Unit = {}
        val env = LiveEnv(
            1, players, Random(3), events, show = { onShow(it) },
            send = { id, p -> sent += id to p }, broadcast = { sent += null to it; onBroadcast(it) },
            sfx = { _, _ -> }, drumroll = {}, now = { now }, sleep = { now += it },
        )
        fun to(id: String) = sent.filter { it.first == id }.map { it.second }
    }

    @Test
    fun lonelyNumberCrownsTheLowestUniquePickAndCancelsClashes() = runBlocking {
        val t = Table(listOf(ann, bob, cy, dee))
        listOf(
            LiveEvent.Act(dee.id, "pick", 11), // out of range
            LiveEvent.Act(ann.id, "pick", 2), LiveEvent.Act(bob.id, "pick", 2),
            LiveEvent.Act(cy.id, "pick", 3), LiveEvent.Act(cy.id, "pick", 1), // only the first pick counts
            LiveEvent.Act(dee.id, "pick", 5),
        ).forEach { t.events.trySend(it) }
        val game = UniqueGame()
        game.run(t.env)

        val s = game.scores()
        // Both 2s clashed, Cy's second pick of 1 was ignored and Dee's 11 was out of range, so
        // Cy's 3 is the lowest unique pick.
        assertEquals(ArcadeController.Entry(100, "3, lowest unique", true), s[cy.id])
        assertEquals(55, s[dee.id]!!.score)
        assertEquals(listOf(0, 0), listOf(s[ann.id]!!.score, s[bob.id]!!.score))
        assertEquals("clashed on 2", s[bob.id]!!.display)
        // Dee's out-of-range pick locks nothing; only the 5 is locked.
        assertEquals(listOf(5), t.to(dee.id).filter { it.kind == "locked" }.map { it.n })
        val verdict = t.to(cy.id).single { it.kind == "verdict" }
        assertEquals(listOf(3, 100, "win"), listOf(verdict.n, verdict.m, verdict.text))
    }

    @Test
    fun nerveBanksTheClimbAtTheReleaseAndBustsWhoeverStillHolds() = runBlocking {
        val t = Table(listOf(ann, bob))
        val start = t.now
        val climb = start + 4_000 // the arm phase lasts 4 s
        listOf(
            LiveEvent.Act(ann.id, "hold", 1, at = start + 100),
            LiveEvent.Act(bob.id, "hold", 0, at = start + 200), // 0 holds any pot
            LiveEvent.Act(ann.id, "release", 1, at = climb + 1_000),
            LiveEvent.Act(ann.id, "release", 1, at = climb + 2_000), // a second release banks nothing
        ).forEach { t.events.trySend(it) }
        val game = NerveGame()
        game.run(t.env)

        // Ann releases 1000 ms into the climb and banks nerveValue(1000), which is 9.
        assertEquals(nerveValue(1_000), game.scores()[ann.id]!!.score)
        assertEquals(9, nerveValue(1_000))
        assertEquals(0, game.scores()[bob.id]!!.score)
        assertEquals(listOf(9 to 9), t.to(ann.id).filter { it.kind == "banked" }.map { it.n to it.m })
        // Bob never releases, so he busts once and scores 0.
        assertEquals(1, t.sent.count { it.first == null && it.second.kind == "bust" })
        // Nobody held pots 2 and 3.
        assertEquals(2, t.sent.count { it.first == null && it.second.kind == "nobody" })
    }

    @Test
    fun hotPotatoCreditsTheHoldOnlyForAValidThrowAndTheBlastHalvesTheHolder() = runBlocking {
        val t = Table(listOf(ann, bob, cy))
        var holder = ""
        var catcher = ""
        var bystander = ""
        t.onBroadcast = { p ->
            if (p.kind == "bomb" && holder.isEmpty()) {
                holder = p.id!!
                val others = listOf(ann, bob, cy).map { it.id } - holder
                catcher = others[0]; bystander = others[1]
                listOf(
                    LiveEvent.Act(bystander, "throw", id = catcher, at = t.now), // not the holder
                    LiveEvent.Act(holder, "throw", id = holder, at = t.now), // to yourself
                    LiveEvent.Act(holder, "throw", id = catcher, at = t.now + 100), // held under 350 ms
                    LiveEvent.Act(holder, "throw", id = catcher, at = t.now + 2_000),
                ).forEach { t.events.trySend(it) }
            }
            // After the first blast two players leave, which ends the game.
            if (p.kind == "boom") listOf(bystander, holder).forEach { t.events.trySend(LiveEvent.Left(it)) }
        }
        val game = PotatoGame()
        game.run(t.env)

        // The only boom lands on the catcher, who got the bomb from the one accepted throw.
        assertEquals(catcher, t.sent.single { it.second.kind == "boom" }.second.id)
        // 2 s of holding earn 20, and surviving the blast 20 more; the victim's 0 halves to 0.
        assertEquals(
            mapOf(holder to 40, catcher to 0, bystander to 20),
            game.scores().mapValues { it.value.score },
        )
        // One bomb broadcast opens the round and one follows the single accepted throw.
        assertEquals(2, t.sent.count { it.first == null && it.second.kind == "bomb" })
    }

    @Test
    fun whoLeftScoresTheFirstRightAnswerWithTheTimeLeft() = runBlocking {
        val t = Table(listOf(ann, bob))
        var asked = false
        t.onShow = { scene ->
            if (scene is Scene.Missing && scene.phase == Scene.Missing.Phase.GUESS && scene.round == 1 && !asked) {
                asked = true
                val wrong = scene.cast.first { it.id != scene.missingId }.id
                listOf(
                    LiveEvent.Act(ann.id, "guess", 2, scene.missingId), // the wrong round
                    LiveEvent.Act(ann.id, "guess", 1, scene.missingId),
                    LiveEvent.Act(bob.id, "guess", 1, wrong),
                    LiveEvent.Act(bob.id, "guess", 1, scene.missingId), // only the first answer counts
                ).forEach { t.events.trySend(it) }
            }
        }
        val game = MissingGame()
        game.run(t.env)

        // Answered with all 8 s left: 100 + 80 tenths.
        assertEquals(180, game.scores()[ann.id]!!.score)
        assertEquals("1 of 4 spotted", game.scores()[ann.id]!!.display)
        assertEquals(0, game.scores()[bob.id]!!.score)
        // The per-round "was" messages give Ann one spotted round out of four and Bob none, since
        // Bob's wrong first guess is the one that stands.
        assertEquals(listOf(1, 0, 0, 0), t.to(ann.id).filter { it.kind == "was" }.map { it.n })
        assertEquals(listOf(0, 0, 0, 0), t.to(bob.id).filter { it.kind == "was" }.map { it.n })
    }
}
