/*
 * Checks the vibe check game in two ways. The first runs a whole game through HostTable's
 * SubgameHost, with an onFrame hook playing the phones by answering clue_open and guess_open
 * frames. The second drives VibeEngine directly through play, which builds a VibeEnv on a virtual
 * clock: sleep only moves the clock forward, and send records every payload before handing it to a
 * phone lambda that pushes VibeEvents into an unlimited channel. Engine tests assert on that
 * recorded list and on engine.scores() after run returns. The pure helpers vibePoints,
 * vibeGiverPoints and vibeCleanClue are checked with fixed numbers.
 */
package com.solvetix.tv.games.vibecheck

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

@RunWith(RobolectricTestRunner::class)
class VibeCheckTest {

    // ---- the whole game, through the SubgameHost as the lobby joins it ----

    @Test
    fun aWholeGameRunsFromTheHostAndItsScoresReachTheNight() = runBlocking {
        val t = HostTable("Ann", "Bo", "Cy")
        // Ids keep seat order, so ids[0] is the first player, whose outro is read for the board.
        val ids = t.players.map { it.id }
        // Each round's target, keyed by roundNo and filled from the frames, so the final total can
        // be recomputed. A concurrent map is used because the frame hook writes while the game
        // runs and the test reads afterwards.
        val targets = ConcurrentHashMap<Int, Int>()
        // The giver clues every round; everyone else slides to 40.
        t.onFrame = { to, f ->
            val p = f["payload"]?.jsonObject
            if (to != null && p?.kind == "clue_open") {
                // A clue_open addressed to one phone carries the round's target. The hook records
                // it and answers as that phone, with a clue for the same roundNo.
                val r = p["roundNo"]!!.jsonPrimitive.int
                targets[r] = p["target"]!!.jsonPrimitive.int
                t.answer(to, buildJsonObject { put("type", "clue"); put("roundNo", r); put("text", "warm-ish") })
            }
            if (to != null && p?.kind == "guess_open" && p["giver"] == null) {
                // Only guess_open frames without a giver field are answered, so the giver never
                // guesses.
                t.answer(to, buildJsonObject { put("type", "guess"); put("roundNo", p["roundNo"]!!.jsonPrimitive.int); put("value", 40) })
            }
        }
        // startGameFor returns true once the game, wrapped by fast, has started with 5 rounds.
        assertTrue(t.host.startGameFor(fast(VibeCheckGame()), 5))
        // The controller is captured now so its screen can still be read after the game ends.
        val controller = t.host.currentController.value as VibeCheckController
        val end = System.currentTimeMillis() + 60_000
        // Polls every 50 ms until the night has no active game or 60 s pass. A timeout leaves
        // activeGameId set, which the assertNull below then reports.
        while (t.gameState.state.value.activeGameId != null && System.currentTimeMillis() < end) delay(50)

        val night = t.gameState.state.value
        assertNull(night.activeGameId)
        // Every one of the five rounds sent a clue_open with a target, so no round was skipped.
        assertEquals((1..5).toSet(), targets.keys)
        assertTrue(controller.screen.value is VibeScreen.Outro)
        // Each phone's last reveal total is its score on the outro board and in the night.
        val outro = t.payloads(ids[0]).single { it.kind == "outro" }
        // The board maps each playerId to its score, as listed in the outro sent to the first
        // player.
        val board = outro["board"]!!.jsonArray.associate { it.jsonObject["playerId"]!!.jsonPrimitive.content to it.jsonObject["score"]!!.jsonPrimitive.int }
        for (id in ids) {
            val reveals = t.payloads(id).filter { it.kind == "reveal" }
            assertEquals(5, reveals.size)
            assertEquals(board[id], reveals.last()["total"]!!.jsonPrimitive.int)
            assertEquals(5, t.payloads(id).count { it.kind == "closed" })
        }
        // seriesScores is compared only with the non-zero board entries, so a player who scored 0
        // has no entry in the night.
        assertEquals(board.filterValues { it != 0 }, night.seriesScores)
        assertEquals("vibecheck", night.nightResults.single().gameId)
        // Two guessers at 40 each round, and the giver their average.
        assertEquals(targets.values.sumOf { 3 * vibePoints(40, it) }, board.values.sum())
    }

    // ---- the engine's rules, on a virtual clock ----

    /** Runs one game on a virtual clock; [phone] answers each payload, turning it into events. */
    private fun play(
        rounds: Int,
        names: Array<String> = arrayOf("Ann", "Bo", "Cy"),
        phone: (to: String, VibePayload, now: Long, Channel<VibeEvent>) -> Unit,
    ): Pair<VibeEngine, List<Pair<String, VibePayload>>> = runBlocking {
        // Virtual time starts at 1000 ms and moves only through sleep, so the engine's waits and
        // timeouts finish at once.
        var clock = 1_000L
        // The channel is unlimited, so trySend from inside send never suspends or fails while the
        // engine is running.
        val events = Channel<VibeEvent>(Channel.UNLIMITED)
        val sent = ArrayList<Pair<String, VibePayload>>()
        val players = seat(*names)
        // Every round uses a cold/hot card, and Random(7) fixes the seed, so giver order and
        // targets repeat from run to run. The UI hooks do nothing.
        val env = VibeEnv(
            players, List(rounds) { VibeCard("cold", "hot") }, rounds, Random(7), events,
            show = {},
            send = { to, p -> sent += to to p; phone(to, p, clock, events) },
            sfx = { _, _ -> }, drumroll = {},
            now = { clock }, sleep = { clock += it },
        )
        val engine = VibeEngine()
        // run returns when the game is over. Only then are the engine and the full sent list
        // handed back.
        engine.run(env)
        engine to sent
    }

    @Test
    fun pointsAreFullNearTheTargetAndSlideToNothing() {
        // 3 and 4 away from the target still earn the full 10.
        assertEquals(10, vibePoints(53, 50))
        assertEquals(10, vibePoints(46, 50))
        // 15 away earns 5. 28 away, and a full 100 away, earn 0.
        assertEquals(5, vibePoints(65, 50))
        assertEquals(0, vibePoints(78, 50))
        assertEquals(0, vibePoints(0, 100))
        // The giver gets the guessers' average, rounded; nothing without guessers.
        assertEquals(8, vibeGiverPoints(listOf(10, 5)))
        assertEquals(0, vibeGiverPoints(emptyList()))
    }

    @Test
    fun aClueIsTidiedAndOneWithANumberIsRefused() {
        // Runs of whitespace collapse to one space and the ends are trimmed.
        assertEquals("a b", vibeCleanClue("  a \n  b  "))
        // A 60-character clue is cut to 40 characters.
        assertEquals(40, vibeCleanClue("x".repeat(60))!!.length)
        assertNull(vibeCleanClue("   "))
        // A digit refuses the clue whatever script it is written in, including numeral characters
        // outside ASCII.
        assertNull(vibeCleanClue("top 10"))
        assertNull(vibeCleanClue("Ⅻ o'clock"))
        assertNull(vibeCleanClue("٣ cats"))
    }

    @Test
    fun aRefusedClueLetsTheGiverTryAgainAndOnlyTheFirstFairGuessCounts() {
        val (engine, sent) = play(1) { to, p, now, ev ->
            when (p) {
                is VibePayload.ClueOpen -> {
                    // All four clues queue at once. "like 7" is refused for its number, the
                    // wrong-round clue is ignored, the tidied third clue is taken, and the fourth
                    // comes after the clue is already set.
                    ev.trySend(VibeEvent.Clue(to, p.roundNo, "like 7", now))
                    ev.trySend(VibeEvent.Clue(to, p.roundNo + 1, "wrong round", now))
                    ev.trySend(VibeEvent.Clue(to, p.roundNo, "  lukewarm   soup ", now))
                    ev.trySend(VibeEvent.Clue(to, p.roundNo, "second clue", now))
                }
                is VibePayload.GuessOpen -> if (p.giver) {
                    // The giver's guess is ignored; 101 is off the 0–100 scale. 30 is then the
                    // first valid guess, and 90 does not replace it.
                    ev.trySend(VibeEvent.Guess(to, p.roundNo, 50, now)) // the giver can't guess
                } else {
                    ev.trySend(VibeEvent.Guess(to, p.roundNo, 101, now)) // off the scale
                    ev.trySend(VibeEvent.Guess(to, p.roundNo, 30, now))
                    ev.trySend(VibeEvent.Guess(to, p.roundNo, 90, now)) // the first guess is final
                }
                else -> Unit
            }
        }
        val open = sent.map { it.second }.filterIsInstance<VibePayload.GuessOpen>()
        assertTrue(open.isNotEmpty())
        assertTrue(open.all { it.clue == "lukewarm soup" })
        // The giver's id is found by matching the exact GuessOpen object flagged giver back to the
        // phone it was sent to.
        val giver = open.single { it.giver }.let { g -> sent.first { it.second === g }.first }
        val locked = sent.filter { it.second is VibePayload.Locked }
        assertEquals(2, locked.size)
        // Two Locked payloads, one per guesser, both at 30, and none to the giver.
        assertTrue(locked.all { it.first != giver && (it.second as VibePayload.Locked).value == 30 })
        val reveal = sent.map { it.second }.filterIsInstance<VibePayload.Reveal>()
        val target = reveal.first().target
        val each = vibePoints(30, target)
        // Total = two guessers at vibePoints(30, target) each, plus the giver's average of those
        // two.
        assertEquals(each * 2 + vibeGiverPoints(listOf(each, each)), engine.scores().values.sum())
        assertEquals(each, reveal.first { !it.giver }.points)
        assertEquals(vibeGiverPoints(listOf(each, each)), reveal.single { it.giver }.points)
    }

    @Test
    fun noClueOrAGiverWhoLeavesSkipsTheRoundWithoutPoints() {
        // Round 1: no clue in time. Round 2: the giver walks out.
        var round2Giver: String? = null
        // In round 1 the phone sends nothing, so the clue wait runs out on the virtual clock. In
        // round 2 the giver leaves as soon as the clue opens.
        val (engine, sent) = play(2) { to, p, _, ev ->
            if (p is VibePayload.ClueOpen && p.roundNo == 2) { round2Giver = to; ev.trySend(VibeEvent.Left(to)) }
        }
        val skipped = sent.map { it.second }.filterIsInstance<VibePayload.Skipped>()
        assertEquals(setOf(1, 2), skipped.map { it.roundNo }.toSet())
        // A skipped round never opens guessing.
        assertTrue(sent.none { it.second is VibePayload.GuessOpen })
        assertTrue(engine.scores().values.all { it == 0 })
        // The outro goes to those still here, not to the giver who left.
        assertTrue(sent.filter { it.second is VibePayload.Outro }.none { it.first == round2Giver })
    }

    @Test
    fun everyoneGivesOnceBeforeAnyoneGivesTwiceAndNeverTwiceInARow() {
        val givers = ArrayList<String>()
        // 7 rounds over 3 players: every clue_open goes to that round's giver.
        play(7, arrayOf("Ann", "Bo", "Cy")) { to, p, _, _ -> if (p is VibePayload.ClueOpen) givers += to }
        assertEquals(7, givers.size)
        // Rounds 1–3 and rounds 4–6 each use all three players once, and no two neighbours in the
        // 7 are the same. So, for example, A B C cannot be followed by C.
        assertEquals(3, givers.take(3).toSet().size)
        assertEquals(3, givers.subList(3, 6).toSet().size)
        assertTrue(givers.zipWithNext().none { (a, b) -> a == b })
    }

    @Test
    fun aGameStopsWhenTooFewAreLeftToGuess() {
        var gone = 0
        // gone++ == 0 holds only on the first clue_open, so the walk-out happens once.
        val (_, sent) = play(5) { to, p, _, ev ->
            if (p is VibePayload.ClueOpen && gone++ == 0) {
                // Two of three walk out: no round can be played after this one.
                for (id in listOf("ann", "bo", "cy").filter { it != to }) ev.trySend(VibeEvent.Left(id))
            }
        }
        // Only round 1 opened a clue. With one player left, later rounds are not started, and a
        // single outro goes to that player.
        assertEquals(1, sent.map { it.second }.filterIsInstance<VibePayload.ClueOpen>().size)
        assertEquals(1, sent.count { it.second is VibePayload.Outro })
    }
}
