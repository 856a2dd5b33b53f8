/*
 * Tests the Blankies game in two ways: one full three-round game through HostTable in real time
 * with scripted phones, and rule checks that drive BlankiesController directly on virtual time.
 * The submit and vote helpers build the phone messages, and Table polls the scheduler until a
 * given screen is reached. Together the tests pin down how answers are cleaned, which submissions
 * and votes count, the two points a vote earns, and what a player leaving does to a round.
 */
package com.solvetix.tv.games.blankies

import com.solvetix.tv.games.HostTable
import com.solvetix.tv.games.TableContext
import com.solvetix.tv.games.fast
import com.solvetix.tv.games.kind
import com.solvetix.tv.games.seat
import com.solvetix.tv.games.blankies.BlankiesController.ScreenState
import com.solvetix.tv.state.Player
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A submit message tagged with its round, which the controller checks against the open round.
 */
private fun submit(roundNo: Int, text: String) = buildJsonObject { put("type", "submit"); put("roundNo", roundNo); put("text", text) }
private fun vote(roundNo: Int, entryId: String) = buildJsonObject { put("type", "vote"); put("roundNo", roundNo); put("entryId", entryId) }
/**
 * A missing key throws at once, so an absent field fails the test where it is read.
 */
private fun JsonObject.int(key: String) = this[key]!!.jsonPrimitive.int
private fun JsonObject.str(key: String) = this[key]!!.jsonPrimitive.content

/**
 * Needed for the virtual-time calls advanceTimeBy and runCurrent.
 */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class BlankiesTest {

    // ---- the whole game, through the SubgameHost as the lobby joins it ----

    @Test
    fun threePhonesPlayAWholeGameAndItsScoresReachTheNight() = runBlocking {
        val t = HostTable("Ann", "Bo", "Cy")
        val ids = t.players.map { it.id }
        // Each phone answers every prompt and votes for the first answer on its ballot that isn't its own.
        t.onFrame = { to, f ->
            val p = f["payload"]?.jsonObject
            if (to != null && p?.kind == "submit_open") t.answer(to, submit(p.int("roundNo"), "  my answer\nfor ${p.int("roundNo")}  "))
            if (to != null && p?.kind == "vote_open") {
                // Takes the first entry that is not the phone's own; if yourEntryId is absent, the
                // first entry is taken.
                val pick = p["entries"]!!.jsonArray.map { it.jsonObject.str("entryId") }.first { it != p["yourEntryId"]?.jsonPrimitive?.content }
                t.answer(to, vote(p.int("roundNo"), pick))
            }
        }
        // The game is started with 3 rounds.
        assertTrue(t.host.startGameFor(fast(BlankiesGame()), 3))
        val end = System.currentTimeMillis() + 60_000
        while (t.gameState.state.value.recentResult == null && System.currentTimeMillis() < end) delay(50)

        val got = t.payloads(ids[0])
        // Each round sends each of these four payload kinds once, so there are exactly three of
        // each over three rounds.
        for (type in listOf("submit_open", "vote_open", "votes_locked", "round_reveal")) assertEquals(type, 3, got.count { it.kind == type })
        assertTrue(got.any { it.kind == "submit_tick" && it["youLocked"]!!.jsonPrimitive.boolean })
        assertTrue(got.any { it.kind == "vote_tick" && it["youVoted"]!!.jsonPrimitive.boolean })
        val reveals = got.filter { it.kind == "round_reveal" }
        // Trimmed, newline made a space; three votes a round, two points each.
        assertTrue(reveals.all { r -> r["lines"]!!.jsonArray.all { it.jsonObject.str("text") == "my answer for ${r.int("roundNo")}" } })
        // Three voters per round means exactly three votes are spread over each reveal's lines.
        assertTrue(reveals.all { r -> r["lines"]!!.jsonArray.sumOf { it.jsonObject.int("votes") } == 3 })
        // The expected score is two points per vote received, summed over every round's lines by
        // author.
        val earned = ids.associateWith { id ->
            reveals.sumOf { r -> r["lines"]!!.jsonArray.filter { it.jsonObject.str("authorId") == id }.sumOf { it.jsonObject.int("votes") * 2 } }
        }
        val outro = got.single { it.kind == "outro" }
        assertTrue(outro.containsKey("revealMs"))
        // The outro board must match the expected scores for every player, including any zero.
        assertEquals(earned, outro["board"]!!.jsonArray.associate { it.jsonObject.str("playerId") to it.jsonObject.int("score") })
        val night = t.gameState.state.value
        assertEquals("blankies", night.recentResult!!.gameId)
        // Series scores keep only nonzero totals.
        assertEquals(earned.filterValues { it != 0 }, night.seriesScores)
    }

    // ---- rules, step by step on virtual time ----

    private class Table(val scope: TestScope, val ctx: TableContext) {
        val game = BlankiesController(ctx)
        val screen get() = game.screen.value
        fun until(cond: () -> Boolean) {
            // Steps virtual time by 100 ms at most 3_000 times, then fails with the current
            // screen.
            repeat(3_000) { if (cond()) return; scope.advanceTimeBy(100); scope.runCurrent() }
            throw AssertionError("never got there; screen $screen")
        }
        fun last(id: String, type: String) = ctx.to(id).last { it.kind == type }
        fun ballot(id: String) = last(id, "vote_open")
    }

    /**
     * Three rounds, with any custom prompts filed under the blankies key.
     */
    private fun TestScope.table(players: List<Player>, custom: List<String> = emptyList()) =
        Table(this, TableContext(backgroundScope, testScheduler, players, rounds = 3, custom = mapOf("blankies" to custom)))

    @Test
    fun answersAreCleanedAndOnlyTheRightRoundAndSeatsCount() = runTest {
        val players = seat("Ann", "Bo", "Cy")
        val t = table(players, custom = listOf("our own ___"))
        t.game.onStart(players)
        t.until { t.screen is ScreenState.Submit }
        val roundNo = (t.screen as ScreenState.Submit).roundNo
        // A blank answer, a wrong round, a seat nobody holds and a message without fields must all
        // leave the count at 0.
        t.game.onMessage("ann", submit(roundNo, "   "))
        t.game.onMessage("ann", submit(roundNo + 1, "too late"))
        t.game.onMessage("zed", submit(roundNo, "not seated"))
        t.game.onMessage("ann", buildJsonObject { put("type", "submit") })
        assertEquals(0, (t.screen as ScreenState.Submit).submittedCount)
        assertFalse(t.ctx.to("ann").any { it.kind == "submit_tick" && it["youLocked"]!!.jsonPrimitive.boolean })
        t.game.onMessage("ann", submit(roundNo, "first"))
        // A resubmission replaces the first answer and is trimmed and cut to 80 characters, as the
        // rejoin below shows.
        t.game.onMessage("ann", submit(roundNo, " " + "x".repeat(100) + "\n"))
        assertEquals(1, (t.screen as ScreenState.Submit).submittedCount)
        assertTrue(t.last("ann", "submit_tick")["youLocked"]!!.jsonPrimitive.boolean)
        // A rejoining phone gets its draft back, a stranger waits for the next game.
        t.game.onPlayerRejoined("ann")
        // On rejoin, the submit screen carries the stored answer, already cut to 80 characters.
        assertEquals("x".repeat(80), t.last("ann", "submit_open").str("submittedText"))
        t.game.onPlayerRejoined("zed")
        // A rejoin from an id that is not seated gets this text instead of a game screen.
        assertEquals("ur in from the next game. watch the tv.", t.ctx.sent.last { it.first == "zed" }.second.str("text"))
        t.game.onMessage("bo", submit(roundNo, "bo's"))
        t.game.onMessage("cy", submit(roundNo, "cy's"))
        // Everyone in: voting opens before the 25 s are up.
        t.until { t.screen is ScreenState.Vote }
        // Once every seated player has submitted, voting opens before the 25 s timer ends.
        assertTrue(t.scope.testScheduler.currentTime < 25_000)
        assertEquals(setOf("x".repeat(80), "bo's", "cy's"), (t.screen as ScreenState.Vote).ballot.map { it.text }.toSet())
        // The custom prompt is one of the three rounds.
        t.until { t.ctx.result != null }
        // Across the three rounds, the custom prompt is sent exactly once.
        assertEquals(1, t.ctx.to("ann").filter { it.kind == "submit_open" }.map { it.str("prompt") }.distinct().count { it == "our own ___" })
    }

    @Test
    fun votesGoToOthersOnlyTheLastCountsAndEachPaysTwo() = runTest {
        val players = seat("Ann", "Bo", "Cy")
        val t = table(players)
        t.game.onStart(players)
        t.until { t.screen is ScreenState.Submit }
        // Each player's answer is their own name, so entries can be found by text.
        for (p in players) t.game.onMessage(p.id, submit(1, p.name))
        t.until { t.screen is ScreenState.Vote }
        val ballot = t.ballot("ann")
        val entries = ballot["entries"]!!.jsonArray.map { it.jsonObject }
        val own = ballot.str("yourEntryId")
        val bo = entries.first { it.str("text") == "Bo" }.str("entryId")
        val cy = entries.first { it.str("text") == "Cy" }.str("entryId")
        // Votes for one's own entry, for an unknown id or for another round are refused, so the
        // voted count stays 0.
        t.game.onMessage("ann", vote(1, own))
        t.game.onMessage("ann", vote(1, "nope"))
        t.game.onMessage("ann", vote(2, bo))
        assertEquals(0, (t.screen as ScreenState.Vote).votedCount)
        t.game.onMessage("ann", vote(1, bo))
        // Changing a vote is allowed; only the last one, for Cy, counts.
        t.game.onMessage("ann", vote(1, cy))
        assertTrue(t.last("ann", "vote_tick")["youVoted"]!!.jsonPrimitive.boolean)
        t.game.onMessage("bo", vote(1, cy))
        t.game.onMessage("cy", vote(1, bo))
        t.until { (t.screen as? ScreenState.Reveal)?.let { it.shown == it.lines.size } == true }
        val lines = (t.screen as ScreenState.Reveal).lines
        // Lines are ordered by votes, most first: Cy has 2 (Ann and Bo), Bo has 1 and Ann has 0.
        assertEquals(listOf("cy" to 2, "bo" to 1, "ann" to 0), lines.map { it.authorId to it.votes })
        assertEquals("Cy", lines.first().authorName)
        // Rounds 2 and 3 get no answers: no ballot, and the game still ends with the first round's points.
        t.until { t.ctx.result != null }
        // Later rounds with no answers send no reveal, so there is only one.
        assertEquals(1, t.ctx.sent.count { it.second.kind == "round_reveal" })
        val result = t.ctx.result!!
        // At two points a vote, Cy's 2 votes give 4 and Bo's 1 gives 2.
        assertEquals(mapOf("cy" to 4, "bo" to 2, "ann" to 0), result.leaderboard.associate { it.playerId to it.score })
        assertEquals("cy", result.winner!!.id)
        assertTrue(t.screen is ScreenState.Outro)
    }

    @Test
    fun aLeaverNoLongerHoldsUpTheRoundAndTheirAnswerIsDropped() = runTest {
        val players = seat("Ann", "Bo", "Cy")
        val t = table(players)
        t.game.onStart(players)
        t.until { t.screen is ScreenState.Submit }
        t.game.onMessage("cy", submit(1, "gone soon"))
        t.game.onMessage("ann", submit(1, "a"))
        // Cy leaving drops both her answer and her seat, so the count goes from 2 of 3 to 1 of 2.
        t.game.onPlayerLeft("cy")
        assertEquals(1 to 2, (t.screen as ScreenState.Submit).let { it.submittedCount to it.playerCount })
        // After leaving, Cy's submission is ignored.
        t.game.onMessage("cy", submit(1, "back door"))
        t.game.onMessage("bo", submit(1, "b"))
        t.until { t.screen is ScreenState.Vote }
        assertEquals(setOf("a", "b"), (t.screen as ScreenState.Vote).ballot.map { it.text }.toSet())
        // A player who has left is never sent a ballot.
        assertNull(t.ctx.to("cy").lastOrNull { it.kind == "vote_open" })
        // A vote cast before its voter leaves doesn't count at the reveal.
        val ballot = (t.screen as ScreenState.Vote).ballot
        t.game.onMessage("ann", vote(1, ballot.first { it.text == "b" }.entryId))
        // Ann leaves after voting for b, so her vote is dropped.
        t.game.onPlayerLeft("ann")
        t.game.onMessage("bo", vote(1, ballot.first { it.text == "a" }.entryId))
        t.until { (t.screen as? ScreenState.Reveal)?.let { it.shown == it.lines.size } == true }
        // Only Bo's vote counts: Ann's "a" gets 1 and Bo's "b" gets 0.
        assertEquals(mapOf("ann" to 1, "bo" to 0), (t.screen as ScreenState.Reveal).lines.associate { it.authorId to it.votes })
    }
}
