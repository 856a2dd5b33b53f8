/*
 * Tests the doodle game at two levels. The first is a whole game started through a HostTable host,
 * with a scripted onFrame that answers JSON frames as the phones would. The second is single turns
 * run straight on DoodleEngine with a virtual clock. The pure rule functions for hints, guess
 * judging, points, curses and ink cleaning are checked by worked examples. In the engine tests,
 * play builds a DoodleEnv whose send records every payload and hands it to the test's phone
 * lambda. That lambda pushes events back into the same channel the engine reads, and sleep only
 * moves the clock forward.
 */
package com.solvetix.tv.games.doodle

import com.solvetix.tv.games.HostTable
import com.solvetix.tv.games.fast
import com.solvetix.tv.games.kind
import com.solvetix.tv.games.seat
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
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.add
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DoodleTest {

    // ---- the whole game, through the SubgameHost as the lobby joins it ----

    @Test
    fun aWholeGameRunsFromTheHostAndItsScoresReachTheNight() = runBlocking {
        // Three seats give one drawer and two guessers per turn.
        val t = HostTable("Ann", "Bo", "Cy")
        val ids = t.players.map { it.id }
        // The drawer picks the first word and draws a line; once the drawing opens the others
        // guess: one wrong, then right.
        t.onFrame = { to, f ->
            val p = f["payload"]?.jsonObject
            if (to != null && p?.kind == "choose") {
                t.answer(to, buildJsonObject { put("type", "pick"); put("turnNo", p["turnNo"]!!.jsonPrimitive.int); put("index", 0) })
            }
            if (to != null && p?.kind == "draw_open") {
                val turn = p["turnNo"]!!.jsonPrimitive.int
                t.answer(to, buildJsonObject {
                    // If the payload has no nextStroke, stroke 1 is used.
                    put("type", "ink"); put("turnNo", turn); put("stroke", p["nextStroke"]?.jsonPrimitive?.int ?: 1) // left out at its default
                    putJsonArray("p") { listOf(100, 100, 300, 300).forEach { add(it) } }
                })
                for (g in ids.filter { it != to }) {
                    t.answer(g, buildJsonObject { put("type", "guess"); put("turnNo", turn); put("text", "zzzzzzzzzz") })
                    t.answer(g, buildJsonObject { put("type", "guess"); put("turnNo", turn); put("text", p["word"]!!.jsonPrimitive.content) })
                }
            }
        }
        // The 5 matches the five turn_end payloads each player is expected to receive.
        assertTrue(t.host.startGameFor(fast(DoodleGame()), 5))
        val controller = t.host.currentController.value as DoodleController
        // Polls every 50 ms for up to 60 s of wall time. If activeGameId never clears, the
        // assertNull that follows fails.
        val end = System.currentTimeMillis() + 60_000
        while (t.gameState.state.value.activeGameId != null && System.currentTimeMillis() < end) delay(50)

        val night = t.gameState.state.value
        assertNull(night.activeGameId)
        assertTrue(controller.screen.value is DoodleScreen.Outro)
        val outro = t.payloads(ids[0]).single { it.kind == "outro" }
        // Maps playerId to final score from the outro board, for comparison with each player's
        // last turn_end total.
        val board = outro["board"]!!.jsonArray.associate { it.jsonObject["playerId"]!!.jsonPrimitive.content to it.jsonObject["score"]!!.jsonPrimitive.int }
        for (id in ids) {
            val got = t.payloads(id)
            assertEquals(5, got.count { it.kind == "turn_end" })
            assertEquals(board[id], got.last { it.kind == "turn_end" }["total"]!!.jsonPrimitive.int)
            val verdicts = got.filter { it.kind == "verdict" }.map { it["verdict"]!!.jsonPrimitive.content }
            // Each guesser sends exactly one wrong and one right guess per turn, so the two counts
            // match. Verdicts never reach the drawer's phone, which still matches at zero.
            assertEquals(verdicts.count { it == "right" }, verdicts.count { it == "wrong" })
        }
        // Each turn: two right guesses (4..10 each) and 3 per guesser to the drawer.
        assertTrue(board.values.sum() in 5 * (2 * 4 + 6)..5 * (2 * 10 + 6))
        // seriesScores holds only nonzero scores, so zero entries are dropped from the board
        // before comparing.
        assertEquals(board.filterValues { it != 0 }, night.seriesScores)
        assertEquals("doodle", night.nightResults.single().gameId)
    }

    // ---- the rules ----

    @Test
    fun theHintShowsBlanksAndGivenLetters() {
        // Each letter becomes "_" with single spaces between them, and a gap between words widens
        // to three spaces. The given indices reveal letters: 0 is "i", and 7 is the "a" of
        // "cream".
        assertEquals("_ _ _   _ _ _ _ _", doodleHint("ice cream", emptySet()))
        assertEquals("i _ _   _ _ _ a _", doodleHint("ice cream", setOf(0, 7)))
        // Punctuation stays visible in the hint.
        assertEquals("_ _ - _ _ !", doodleHint("yo-yo!", emptySet()))
    }

    @Test
    fun guessesAreJudgedRightCloseOrWrong() {
        // Case and doubled spaces are ignored, and so are a missing space and trailing
        // punctuation.
        assertEquals(GuessVerdict.RIGHT, doodleJudge("hot dog", "Hot  Dog"))
        assertEquals(GuessVerdict.RIGHT, doodleJudge("hot dog", "hotdog!"))
        // A different accepted spelling also counts as right.
        assertEquals(GuessVerdict.RIGHT, doodleJudge("doughnut", "donut"))
        // Misspellings near the word come back CLOSE rather than WRONG.
        assertEquals(GuessVerdict.CLOSE, doodleJudge("pineapple", "pinaple"))
        assertEquals(GuessVerdict.CLOSE, doodleJudge("crab", "crib"))
        assertEquals(GuessVerdict.WRONG, doodleJudge("crab", "fish"))
    }

    @Test
    fun aRightGuessIsWorthTenFallingToFour() {
        // Points run from 4 to 10 with the share of time left: half of 60 s left gives 4 + 6 × 0.5
        // = 7.
        assertEquals(10, doodleGuessPoints(60_000, 60_000))
        assertEquals(7, doodleGuessPoints(30_000, 60_000))
        assertEquals(4, doodleGuessPoints(0, 60_000))
        // A negative time left is held at the floor of 4.
        assertEquals(4, doodleGuessPoints(-5, 25_000))
    }

    @Test
    fun everyTurnGetsACurseAndInkIsKeptToTheSheet() {
        // The fixed seed makes the curse order repeatable. The first eight curses are all
        // different and none is NONE.
        val curses = doodleCurses(10, Random(4))
        assertEquals(10, curses.size)
        assertTrue(Curse.NONE !in curses)
        assertEquals(8, curses.take(8).toSet().size)
        // Coordinates are clamped to 0..1000. An odd count of numbers, or none, gives null.
        assertEquals(listOf(0, 1000, 5, 6), doodleCleanInk(listOf(-3, 1200, 5, 6)))
        assertNull(doodleCleanInk(listOf(1, 2, 3)))
        assertNull(doodleCleanInk(emptyList()))
    }

    /** Plays one turn under [curse] on a virtual clock; [phone] answers each payload by queueing events. */
    private fun play(
        curse: Curse,
        words: List<String> = listOf("crab", "taco"),
        phone: (to: String, DoodlePayload, now: Long, Channel<DoodleEvent>) -> Unit,
    ): Triple<DoodleEngine, List<Pair<String, DoodlePayload>>, List<DoodleScreen>> = runBlocking {
        // The clock starts at 1000 and only moves when the engine sleeps, so time-based scoring is
        // exact.
        var clock = 1_000L
        // An unlimited channel lets trySend from inside send succeed without suspending while the
        // engine is still busy sending.
        val events = Channel<DoodleEvent>(Channel.UNLIMITED)
        val sent = ArrayList<Pair<String, DoodlePayload>>()
        val shown = ArrayList<DoodleScreen>()
        // Exactly one curse is passed, and the words default to "crab" and "taco".
        val env = DoodleEnv(
            seat("Ann", "Bo", "Cy"), Random(5), events, 1, words, listOf(curse),
            show = { shown += it },
            send = { to, p -> sent += to to p; phone(to, p, clock, events) },
            sfx = { _, _ -> },
            now = { clock }, sleep = { clock += it },
        )
        // run returns once the turn is over, so sent and shown are complete when returned.
        val engine = DoodleEngine()
        engine.run(env)
        Triple(engine, sent, shown)
    }

    /**
     * Every event in these tests belongs to turn 1.
     */
    private fun ink(to: String, stroke: Int, now: Long, vararg p: Int) = DoodleEvent.Ink(to, 1, stroke, p.toList(), now)

    @Test
    fun quickGuessersScoreMoreAndTheDrawerThreeEach() {
        var drawer = ""
        // The pick with index 5 is beyond the two words. The later check that the word was "taco"
        // shows that the pick of index 1 is the one used.
        val (engine, sent, _) = play(Curse.NONE) { to, p, now, ev ->
            if (p is DoodlePayload.Choose) { drawer = to; ev.trySend(DoodleEvent.Pick(to, 1, 5, now)); ev.trySend(DoodleEvent.Pick(to, 1, 1, now)) }
            if (p is DoodlePayload.GuessOpen) {
                // The first guesser is right at once, the second guesses wrong, close, then right
                // at the first letter given away, 30 s in.
                if (to == listOf("ann", "bo", "cy").first { it != drawer }) ev.trySend(DoodleEvent.Guess(to, 1, "TACO", now))
                else {
                    ev.trySend(DoodleEvent.Guess(to, 1, "burrito", now))
                    ev.trySend(DoodleEvent.Guess(to, 1, "tacos", now))
                }
            }
            // Every hint makes the phone that got it send the right word. For the quick guesser,
            // who has already scored, this adds no points.
            if (p is DoodlePayload.Hint) ev.trySend(DoodleEvent.Guess(to, 1, "taco", now))
        }
        val scores = engine.scores()
        val (quick, slow) = listOf("ann", "bo", "cy").filter { it != drawer }
        // The quick guess comes at full time for 10 points; the drawer gets 3 for each of the two
        // guessers.
        assertEquals(10, scores[quick])
        assertEquals(6, scores[drawer])
        val verdicts = sent.filter { it.first == slow }.map { it.second }.filterIsInstance<DoodlePayload.Verdict>().map { it.verdict }
        assertEquals(listOf("wrong", "close", "right"), verdicts)
        // The slow guesser is right once the first hint arrives, 30 s into 60, for 7.
        assertEquals(7, scores[slow])
        val end = sent.map { it.second }.filterIsInstance<DoodlePayload.TurnEnd>()
        // Both guessers got the word, so guessed equals guessers at 2.
        assertTrue(end.all { it.word == "taco" && it.guessed == 2 && it.guessers == 2 })
    }

    @Test
    fun oneLineAllowsASingleStrokeAndAWipeStartsTheSheetOver() {
        val (_, _, shown) = play(Curse.ONE_LINE) { to, p, now, ev ->
            if (p is DoodlePayload.DrawOpen) {
                ev.trySend(ink(to, 1, now, 10, 10, 20, 20))
                ev.trySend(ink(to, 1, now, 30, 30)) // the open stroke goes on
                ev.trySend(ink(to, 2, now, 500, 500, 600, 600)) // a second line is refused
            }
        }
        val end = shown.filterIsInstance<DoodleScreen.TurnEnd>().single()
        // Both ink events on stroke 1 join into one list of six numbers. The stroke-2 line does
        // not appear.
        assertEquals(listOf(listOf(10, 10, 20, 20, 30, 30)), end.strokes)

        val (_, _, shown2) = play(Curse.NONE) { to, p, now, ev ->
            if (p is DoodlePayload.DrawOpen) {
                ev.trySend(ink(to, 1, now, 10, 10, 20, 20))
                // Clear drops the stroke drawn before it, so only the later stroke survives to the
                // turn's end.
                ev.trySend(DoodleEvent.Clear(to, 1, now))
                ev.trySend(ink(to, 2, now, 40, 40))
            }
        }
        assertEquals(listOf(listOf(40, 40)), shown2.filterIsInstance<DoodleScreen.TurnEnd>().single().strokes)
    }

    @Test
    fun lowInkRunsDryAndAFullSheetIsToldOnce() {
        val (_, _, shown) = play(Curse.LOW_INK) { to, p, now, ev ->
            if (p is DoodlePayload.DrawOpen) {
                ev.trySend(ink(to, 1, now, 0, 0, 1000, 0, 1000, 1000, 0, 1000, 0, 0))
            }
        }
        // 1000 + 1000 + 1000 reach the 2500 budget on the third leg; the rest is cut.
        assertEquals(listOf(listOf(0, 0, 1000, 0, 1000, 1000, 0, 1000)), shown.filterIsInstance<DoodleScreen.TurnEnd>().single().strokes)

        // 260 single-point strokes on one turn, each with its own stroke number.
        val (_, sent, _) = play(Curse.NONE) { to, p, now, ev ->
            if (p is DoodlePayload.DrawOpen) for (s in 1..260) ev.trySend(ink(to, s, now, s, s))
        }
        // Only one Full payload is expected, however many strokes arrive after the sheet fills.
        assertEquals(1, sent.count { it.second is DoodlePayload.Full })
    }

    @Test
    fun aDrawerWhoLeavesVoidsTheTurn() {
        // The guessers answer right, but the drawer leaves when the drawing opens.
        val (engine, sent, shown) = play(Curse.NONE) { to, p, now, ev ->
            if (p is DoodlePayload.GuessOpen) ev.trySend(DoodleEvent.Guess(to, 1, "crab", now))
            if (p is DoodlePayload.DrawOpen) ev.trySend(DoodleEvent.Left(to))
        }
        assertTrue(shown.any { it is DoodleScreen.Skipped })
        assertTrue(sent.any { it.second is DoodlePayload.Skipped })
        assertTrue(sent.none { it.second is DoodlePayload.TurnEnd })
        // A voided turn gives nobody points, not even the guessers who were right.
        assertTrue(engine.scores().values.all { it == 0 })
    }
}
