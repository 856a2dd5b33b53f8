/*
 * Tests the acro game at two levels. The first test runs a five-round game through HostTable: its
 * onFrame callback plays three phones that submit and vote as each frame arrives, and the checks
 * then read the captured frames and the night's state. The rule tests call acroFit, acroPlan and
 * acroLetters directly. The remaining tests go through play, which runs AcroEngine on a clock that
 * only sleep moves. Its phone callback queues events into the engine's channel from inside send.
 */
package com.solvetix.tv.games.acro

import com.solvetix.tv.games.HostTable
import com.solvetix.tv.games.fast
import com.solvetix.tv.games.kind
import com.solvetix.tv.games.seat
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A line fitting [letters], each word ending in [tag]. */
private fun line(letters: String, tag: String) = letters.map { "$it$tag" }.joinToString(" ")

@RunWith(RobolectricTestRunner::class)
class AcroTest {

    // ---- the whole game, through the SubgameHost as the lobby joins it ----

    @Test
    fun aWholeGameRunsFromTheHostAndItsScoresReachTheNight() = runBlocking {
        // take calls onFrame from inside the host's own send, so each answer goes back through
        // routeIncoming while the host is still sending that frame.
        val t = HostTable("Ann", "Bo", "Cy")
        val ids = t.players.map { it.id }
        // Keyed by round number and filled from the onFrame callback, so it may be written off the
        // test's thread; it is compared with acroPlan(5) at the end.
        val letters = ConcurrentHashMap<Int, String>()
        // Everyone writes a fitting line, then votes for the first line that isn't theirs.
        t.onFrame = { to, f ->
            val p = f["payload"]?.jsonObject
            if (to != null && p?.kind == "write_open") {
                val r = p["roundNo"]!!.jsonPrimitive.int
                val l = p["letters"]!!.jsonPrimitive.content
                letters[r] = l
                // line(l, "oo") gives one word per letter, so letters "TAS" become "Too Aoo Soo",
                // which fits.
                t.answer(to, buildJsonObject { put("type", "submit"); put("roundNo", r); put("text", line(l, "oo")) })
            }
            if (to != null && p?.kind == "vote_open") {
                val mine = p["yourId"]?.jsonPrimitive?.content
                // yourId marks the phone's own entry, so the first entry with another id is always
                // a vote the rules accept.
                val pick = p["entries"]!!.jsonArray.map { it.jsonObject["id"]!!.jsonPrimitive.content }.first { it != mine }
                t.answer(to, buildJsonObject { put("type", "vote"); put("roundNo", p["roundNo"]!!.jsonPrimitive.int); put("id", pick) })
            }
        }
        // fast runs the controller's clock 20 times fast, so its pauses take a twentieth of their
        // length in real time. The 5 matches the five rounds checked below.
        assertTrue(t.host.startGameFor(fast(AcroGame()), 5))
        val controller = t.host.currentController.value as AcroController
        // Polls every 50 ms of real time until the game clears activeGameId. The 60 s cap makes a
        // stuck game fail the asserts below instead of hanging the test.
        val end = System.currentTimeMillis() + 60_000
        while (t.gameState.state.value.activeGameId != null && System.currentTimeMillis() < end) delay(50)

        val night = t.gameState.state.value
        assertNull(night.activeGameId)
        // The letters of each round must follow acroPlan(5), which is 3, 3, 4, 4, 5.
        assertEquals(acroPlan(5), (1..5).map { letters.getValue(it).length })
        assertTrue(controller.screen.value is AcroScreen.Outro)
        val outro = t.payloads(ids[0]).single { it.kind == "outro" }
        val board = outro["board"]!!.jsonArray.associate { it.jsonObject["playerId"]!!.jsonPrimitive.content to it.jsonObject["score"]!!.jsonPrimitive.int }
        for (id in ids) {
            val got = t.payloads(id)
            assertEquals(5, got.count { it.kind == "accepted" })
            assertEquals(5, got.count { it.kind == "voted" })
            // Each phone's last reveal total must match its score on the outro board.
            assertEquals(board[id], got.last { it.kind == "reveal" }["total"]!!.jsonPrimitive.int)
        }
        // Three votes a round at 2 points, plus at least one 3-point bonus.
        assertTrue(board.values.sum() >= 5 * (3 * 2 + 3))
        // The night's series keeps only the nonzero board scores.
        assertEquals(board.filterValues { it != 0 }, night.seriesScores)
        assertEquals("acro", night.nightResults.single().gameId)
    }

    // ---- the rules ----

    @Test
    fun aLineFitsWithOneWordPerLetterInOrder() {
        // Tabs and runs of spaces collapse to single spaces, the ends are trimmed and the capitals
        // stay.
        assertEquals("Tall ants sing", acroFit("TAS", "  Tall \t ants   sing "))
        // "'tis" fits T and "2nd" fits 2, so a leading apostrophe is passed over and a digit can
        // stand as a letter.
        assertEquals("'tis 2nd sun", acroFit("T2S", "'tis 2nd sun"))
        // The wrong order, too few or too many words, a word with no letter, an 81-character word
        // and an empty line each give null.
        assertNull(acroFit("TAS", "ants tall sing"))
        assertNull(acroFit("TAS", "tall ants"))
        assertNull(acroFit("TAS", "tall ants sing loudly"))
        assertNull(acroFit("TAS", "tall ... sing"))
        assertNull(acroFit("TAS", "t${"a".repeat(80)} a s"))
        assertNull(acroFit("TAS", ""))
    }

    @Test
    fun lettersGrowFromThreeToFiveAndNoLetterComesThrice() {
        // The letter counts 3, 4 and 5 split the rounds into three bands. For 5 rounds the bands
        // are 2, 2 and 1, and for 15 rounds they are 5, 5 and 5.
        assertEquals(listOf(3, 3, 4, 4, 5), acroPlan(5))
        assertEquals(listOf(3, 3, 3, 3, 3, 4, 4, 4, 4, 4, 5, 5, 5, 5, 5), acroPlan(15))
        // A fixed seed keeps the 200 draws repeatable. Each five-letter draw may repeat a letter
        // at most twice.
        val rng = Random(1)
        repeat(200) {
            val l = acroLetters(5, rng)
            assertEquals(5, l.length)
            assertTrue(l.groupingBy { it }.eachCount().values.all { it <= 2 })
        }
    }

    /** Runs a game on a virtual clock; [phone] answers each payload by queueing events. */
    private fun play(
        plan: List<Int>,
        phone: (to: String, AcroPayload, now: Long, Channel<AcroEvent>) -> Unit,
    ): Pair<AcroEngine, List<Pair<String, AcroPayload>>> = runBlocking {
        // The clock starts at 1000 and moves only when the engine sleeps, so timed phases end at
        // once in real time.
        var clock = 1_000L
        // Unlimited, so trySend from the phone callback never drops an event.
        val events = Channel<AcroEvent>(Channel.UNLIMITED)
        val sent = ArrayList<Pair<String, AcroPayload>>()
        // phone runs inside send with the current clock, so events it queues are stamped with the
        // moment that payload went out.
        val env = AcroEnv(
            seat("Ann", "Bo", "Cy"), Random(3), events, plan,
            show = {},
            send = { to, p -> sent += to to p; phone(to, p, clock, events) },
            sfx = { _, _ -> }, drumroll = {},
            now = { clock }, sleep = { clock += it },
        )
        val engine = AcroEngine()
        // run returns once the game is over. The engine and every payload it sent are then handed
        // back for checking.
        engine.run(env)
        engine to sent
    }

    @Test
    fun aBouncedLineMayBeRewrittenButAnAcceptedOneIsLocked() {
        val (_, sent) = play(listOf(3)) { to, p, now, ev ->
            if (p is AcroPayload.WriteOpen && to == "ann") {
                // The unfitting line is refused. The round-2 line is for another round, and the
                // second fitting line comes after one was accepted.
                ev.trySend(AcroEvent.Submit(to, 1, "no fit", now))
                ev.trySend(AcroEvent.Submit(to, 2, line(p.letters, "x"), now)) // another round
                ev.trySend(AcroEvent.Submit(to, 1, line(p.letters, "first"), now))
                ev.trySend(AcroEvent.Submit(to, 1, line(p.letters, "second"), now))
            }
        }
        val ann = sent.filter { it.first == "ann" }.map { it.second }
        // Only the unfitting line draws a Refused. The round-2 submission and the second fitting
        // line draw none.
        assertEquals(1, ann.count { it is AcroPayload.Refused })
        assertTrue(ann.filterIsInstance<AcroPayload.Accepted>().single().text.endsWith("first"))
        // A lone entry skips the vote and takes the bonus.
        assertTrue(sent.none { it.second is AcroPayload.VoteOpen })
        val reveal = ann.filterIsInstance<AcroPayload.Reveal>().single()
        // With no votes cast, the lone line's 3 points are the bonus alone.
        assertEquals(3, reveal.points)
        assertTrue(reveal.lines.single().winner)
    }

    @Test
    fun votesScoreTwoEachAndTheTopLineTakesThree() {
        // Ann and Cy vote for Bo's line, Bo for Ann's; own lines, unknown lines and second votes don't count.
        val (engine, sent) = play(listOf(3)) { to, p, now, ev ->
            if (p is AcroPayload.WriteOpen) ev.trySend(AcroEvent.Submit(to, 1, line(p.letters, to), now))
            if (p is AcroPayload.VoteOpen) {
                // Each phone's line ends in its own id, so an entry's author can be found from its
                // text.
                fun idOf(author: String) = p.entries.first { it.text.endsWith(author) }.id
                ev.trySend(AcroEvent.Vote(to, 1, p.yourId!!, now))
                ev.trySend(AcroEvent.Vote(to, 1, "e9-9", now))
                ev.trySend(AcroEvent.Vote(to, 1, idOf(if (to == "bo") "ann" else "bo"), now))
                // Cy's extra vote goes to Ann's line and the others' to Cy's. Either way, it is a
                // second vote from the same phone.
                ev.trySend(AcroEvent.Vote(to, 1, idOf("cy").takeIf { to != "cy" } ?: idOf("ann"), now))
            }
        }
        // Bo has two votes × 2 + 3 = 7, Ann has one vote × 2 = 2, and Cy has 0.
        assertEquals(mapOf("ann" to 2, "bo" to 7, "cy" to 0), engine.scores())
        // Exactly three Voted payloads: one per phone, none for the rejected or repeated votes.
        assertEquals(3, sent.count { it.second is AcroPayload.Voted })
        val lines = sent.map { it.second }.filterIsInstance<AcroPayload.Reveal>().first().lines
        // The reveal lists lines from most votes to fewest, and only the top line is a winner.
        assertEquals(listOf("bo", "ann", "cy"), lines.map { it.authorId })
        assertEquals(listOf(true, false, false), lines.map { it.winner })
    }

    @Test
    fun tiedTopLinesAllTakeTheBonusAndAnEmptyRoundScoresNothing() {
        // Round 1: nobody writes. Round 2: a vote each way round, so all three tie.
        val (engine, sent) = play(listOf(3, 3)) { to, p, now, ev ->
            if (p is AcroPayload.WriteOpen && p.roundNo == 2) ev.trySend(AcroEvent.Submit(to, 2, line(p.letters, to), now))
            if (p is AcroPayload.VoteOpen) {
                // A ring of votes (Ann to Bo, Bo to Cy, Cy to Ann) gives every line one vote.
                val next = mapOf("ann" to "bo", "bo" to "cy", "cy" to "ann").getValue(to)
                ev.trySend(AcroEvent.Vote(to, 2, p.entries.first { it.text.endsWith(next) }.id, now))
            }
        }
        // Only round 1 sends Nothing; round 2 scores 2 + 3 = 5 for each of the three tied lines.
        assertEquals(setOf(1), sent.map { it.second }.filterIsInstance<AcroPayload.Nothing>().map { it.roundNo }.toSet())
        assertEquals(mapOf("ann" to 5, "bo" to 5, "cy" to 5), engine.scores())
    }

    @Test
    fun lateWordsAndVotesFromSomeoneWhoLeftAreDropped() {
        val (engine, sent) = play(listOf(3)) { to, p, now, ev ->
            if (p is AcroPayload.WriteOpen) {
                // Cy's line is stamped 1 ms after the write window closes, so only two lines reach
                // the vote.
                if (to == "cy") ev.trySend(AcroEvent.Submit(to, 1, line(p.letters, to), now + ACRO_WRITE_MS + 1))
                else ev.trySend(AcroEvent.Submit(to, 1, line(p.letters, to), now))
            }
            if (p is AcroPayload.VoteOpen) {
                // Cy leaves before voting, so Cy's vote is dropped.
                if (to == "cy") { ev.trySend(AcroEvent.Left(to)); ev.trySend(AcroEvent.Vote(to, 1, p.entries.first().id, now)) }
                else ev.trySend(AcroEvent.Vote(to, 1, p.entries.first { it.id != p.yourId }.id, now))
            }
        }
        assertEquals(2, sent.map { it.second }.filterIsInstance<AcroPayload.VoteOpen>().first().entries.size)
        // Ann and Bo each vote for the other's line, so both tie at 2 + 3 = 5.
        assertEquals(mapOf("ann" to 5, "bo" to 5, "cy" to 0), engine.scores())
    }
}
