/*
 * Tests votefaces at three levels. The first is a whole game through HostTable's SubgameHost,
 * where an onFrame hook casts all three votes whenever a prompt is broadcast. The second is a real
 * lobby server with WebSocket phones. The third drives VoteFacesController directly on a
 * TestScope: Table wraps the controller and its TableContext, and until moves virtual time in 100
 * ms steps until a condition holds. The story test calls voteFacesStory on hand-built VfRound data
 * with no clock at all. Assertions read ctx.sent as (recipient, payload) pairs, along with the
 * controller's screen, its scores and ctx.result.
 */
package com.solvetix.tv.games.votefaces

import com.solvetix.tv.games.HostTable
import com.solvetix.tv.games.TableContext
import com.solvetix.tv.games.fast
import com.solvetix.tv.games.fetch
import com.solvetix.tv.games.lobby
import com.solvetix.tv.Phones
import com.solvetix.tv.payload
import com.solvetix.tv.type
import com.solvetix.tv.games.kind
import com.solvetix.tv.games.seat
import com.solvetix.tv.games.votefaces.VoteFacesController.ScreenState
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
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The phone's vote message. It goes through onMessage exactly as a phone would send it.
 */
private fun vote(roundNo: Int, targetId: String) = buildJsonObject {
    put("type", "vote"); put("roundNo", roundNo); put("targetId", targetId)
}

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class VoteFacesTest {

    // ---- the whole game, through the SubgameHost as the lobby joins it ----

    @Test
    fun aWholeGameRunsFromTheHostAndItsResultReachesTheNight() = runBlocking {
        val t = HostTable("Ann", "Bo", "Cy")
        val (ann, bo, cy) = t.players
        // Added before the start, so the custom prompt can be drawn as one of the rounds.
        t.gameState.addCustomPrompt("votefaces", "most likely to write the tests")
        // The phones answer every prompt: Ann and Cy pick Bo, Bo picks Ann.
        t.onFrame = { to, f ->
            val p = f["payload"]?.jsonObject
            if (to == null && p?.kind == "prompt") {
                // A frame with no recipient is a broadcast. One prompt per round sets off all
                // three votes.
                val r = p["roundNo"]!!.jsonPrimitive.int
                t.answer(ann.id, vote(r, bo.id))
                t.answer(cy.id, vote(r, bo.id))
                t.answer(bo.id, vote(r, ann.id))
            }
        }
        assertTrue(t.host.startGameFor(fast(VoteFacesGame()), 5))
        val controller = t.host.currentController.value as VoteFacesController
        val end = System.currentTimeMillis() + 60_000
        while (t.gameState.state.value.activeGameId != null && System.currentTimeMillis() < end) delay(50)

        val night = t.gameState.state.value
        assertEquals(null, night.activeGameId)
        // Each round Bo gets 2 votes to Ann's 1, so Bo wins all five rounds. Bo scores 5, and
        // nobody else appears.
        assertEquals(mapOf(bo.id to 5), night.seriesScores)
        assertEquals(5, night.seriesTitles[bo.id]!!.size)
        assertEquals(bo, night.nightResults.single().winner)
        val screen = controller.screen.value as ScreenState.FinalPhase
        assertEquals(listOf(bo), screen.winners)

        val got = t.payloads(cy.id)
        assertEquals("status", got.first().kind)
        // One each of prompt, votes_locked, reveal and tally per round, five of each.
        for (type in listOf("prompt", "votes_locked", "reveal", "tally")) assertEquals(type, 5, got.count { it.kind == type })
        assertTrue(got.any { it.kind == "vote_tick" })
        val outro = got.single { it.kind == "outro" }
        assertEquals(listOf(bo.id), outro["winners"]!!.jsonArray.map { it.jsonPrimitive.content })
        assertTrue(outro.containsKey("revealMs"))
        // The host's custom prompt is one of the rounds, under its own title.
        val custom = got.indexOfFirst { it.kind == "prompt" && it["promptText"]!!.jsonPrimitive.content == "most likely to write the tests" }
        assertTrue(custom >= 0)
        val reveal = got.drop(custom).first { it.kind == "reveal" }
        assertEquals("Group Chat Certified", reveal["title"]!!.jsonPrimitive.content)
        // The last frame to Cy is game_end, sent after the outro.
        assertEquals("game_end", t.frames(cy.id).last()["type"]!!.jsonPrimitive.content)
    }

    @Test
    fun theHostStartsItFromAPhoneAndAPhonesVoteReachesTheTv() {
        // The server is stopped in finally, even when an assertion fails.
        val server = lobby()
        try {
            Phones(server.port).use { phones ->
                val (ann, bo, cy) = listOf("Ann", "Bo", "Cy").map { phones.join(it) }
                // Ann joined first, so she is the host and may start the game with 10 rounds.
                ann.send("""{"type":"host_command","action":"start","gameId":"votefaces","rounds":10}""")
                for (p in listOf(ann, bo, cy)) {
                    assertEquals("votefaces", p.await("game_start")["gameId"]!!.jsonPrimitive.content)
                    assertEquals("status", p.await("game_message").payload.type)
                }
                val (status, page) = fetch(server, "/games/votefaces/index.html")
                assertEquals(200, status)
                // The served page contains the vote message literal the phone page sends.
                assertTrue(page.contains("type: \"vote\""))
                // Up to 8 s for the first prompt, since the game begins with its intro.
                val prompt = bo.await("game_message", 8_000) { it.payload.type == "prompt" }.payload
                assertEquals(10, prompt["totalRounds"]!!.jsonPrimitive.int)
                bo.sendGame("""{"type":"vote","roundNo":1,"targetId":"${cy.id}"}""")
                val vf = server.subgameHost.currentController.value as VoteFacesController
                val end = System.currentTimeMillis() + 5_000
                // Polls every 20 ms for up to 5 s until Bo's vote is counted on the TV state.
                while ((vf.screen.value as? ScreenState.VotingPhase)?.votedCount != 1 && System.currentTimeMillis() < end) Thread.sleep(20)
                assertEquals(1, (vf.screen.value as ScreenState.VotingPhase).votedCount)
            }
        } finally {
            server.stop()
        }
    }

    // ---- rules, driven step by step on virtual time ----

    private class Table(val scope: TestScope, val ctx: TableContext) {
        /**
         * The controller shares the context whose sent list and result the tests inspect.
         */
        val vf = VoteFacesController(ctx)
        val screen get() = vf.screen.value
        suspend fun vote(from: String, roundNo: Int, to: String) = vf.onMessage(from, vote(roundNo, to))
        /** Moves virtual time on until [cond] holds. */
        fun until(cond: () -> Boolean) {
            // At most 2,000 steps of 100 ms, which is 200 s of virtual time. Each step runs
            // everything that has come due before the condition is checked again.
            repeat(2_000) { if (cond()) return; scope.advanceTimeBy(100); scope.runCurrent() }
            throw AssertionError("never got there; screen $screen")
        }
        fun votingRound(n: Int) = until { (screen as? ScreenState.VotingPhase)?.roundNo == n }
    }

    private fun TestScope.table(players: List<Player>, custom: List<String> = emptyList()): Table {
        // backgroundScope cancels the controller's coroutines when the test ends. testScheduler
        // makes its delays follow virtual time.
        val t = Table(this, TableContext(backgroundScope, testScheduler, players, rounds = 5, custom = mapOf("votefaces" to custom)))
        return t
    }

    @Test
    fun onlySeatedVotersForSomeoneElseInTheOpenRoundCountAndTheLastVoteStands() = runTest {
        val players = seat("Ann", "Bo", "Cy", "Dee")
        val (ann, bo, cy, dee) = players.map { it.id }
        val t = table(players)
        t.vf.onStart(players)
        // Runs the start so the game reaches its prompt phase before the first vote.
        runCurrent()
        // A vote during the prompt phase is dropped, so the count below is still 0.
        t.vote(dee, 1, ann) // still the prompt phase
        t.votingRound(1)
        assertEquals(0, (t.screen as ScreenState.VotingPhase).votedCount)
        // Voting for oneself, for an unseated id, from an unseated id, or for another round: each
        // is ignored and the count stays 0.
        t.vote(ann, 1, ann) // self
        t.vote(ann, 1, "zed") // not seated
        t.vote("zed", 1, ann)
        t.vote(ann, 2, bo) // another round
        assertEquals(0, (t.screen as ScreenState.VotingPhase).votedCount)
        t.vote(ann, 1, bo)
        // Ann's second vote replaces her first, so she is still counted once.
        t.vote(ann, 1, cy) // replaces the vote for Bo
        t.vote(bo, 1, cy)
        t.vote(cy, 1, ann)
        assertEquals(3, (t.screen as ScreenState.VotingPhase).votedCount)
        t.vote(dee, 1, cy)
        // Everyone has voted, so voting closes well before its 15 s.
        advanceTimeBy(600); runCurrent()
        assertEquals("votes_locked", t.ctx.sent.last().second.kind)
        t.until { t.ctx.sent.any { it.second.kind == "reveal" } }
        val reveal = t.ctx.sent.single { it.second.kind == "reveal" }.second
        val votes = reveal["votes"]!!.jsonArray.associate { it.jsonObject["voterId"]!!.jsonPrimitive.content to it.jsonObject["targetId"]!!.jsonPrimitive.content }
        // Ann's stored vote is Cy, her last, not Bo.
        assertEquals(mapOf(ann to cy, bo to cy, cy to ann, dee to cy), votes)
        // Cy has 3 votes to Ann's 1, so Cy alone wins. Cy gets one point.
        assertEquals(listOf(cy), reveal["winnerIds"]!!.jsonArray.map { it.jsonPrimitive.content })
        assertEquals(t.vf.roundPrompts[0].title, reveal["title"]!!.jsonPrimitive.content)
        assertEquals(mapOf(ann to 0, bo to 0, cy to 1, dee to 0), t.vf.scores)
    }

    @Test
    fun tiedWinnersAllScoreUnderOneTitleAndMissingVotesGoToSomeoneElse() = runTest {
        val players = seat("Ann", "Bo", "Cy", "Dee")
        val (ann, bo, cy, dee) = players.map { it.id }
        val t = table(players)
        t.vf.onStart(players)
        t.votingRound(1)
        // Each player gets exactly one vote, so all four tie for the round.
        t.vote(ann, 1, bo); t.vote(bo, 1, ann); t.vote(cy, 1, dee); t.vote(dee, 1, cy)
        t.until { t.screen is ScreenState.TallyPhase }
        val tally = t.screen as ScreenState.TallyPhase
        assertEquals(setOf(ann, bo, cy, dee), tally.lastWinners.toSet())
        // A tie shares one title, suffixed with × and the number of winners.
        assertEquals("${t.vf.roundPrompts[0].title} × 4", tally.lastTitle)
        // Every tied winner gets one point.
        assertEquals(mapOf(ann to 1, bo to 1, cy to 1, dee to 1), t.vf.scores)

        // Round 2: only Ann votes; the others get a vote for someone other than themselves.
        t.votingRound(2)
        // Only Ann votes. The reveal still lists four votes, with the missing ones filled in for
        // someone other than the voter.
        t.vote(ann, 2, bo)
        t.until { (t.screen as? ScreenState.RevealPhase)?.crowned == true }
        val order = (t.screen as ScreenState.RevealPhase).order
        assertEquals(4, order.size)
        assertTrue(order.none { it.voterId == it.targetId })
        assertTrue(order.any { it.voterId == ann && it.targetId == bo })
        // The story keeps only the real vote.
        t.until { t.vf.storyRounds.size == 2 }
        // The story round records only Ann's real vote: total 1, one vote for Bo.
        assertEquals(1, t.vf.storyRounds[1].total)
        assertEquals(mapOf(bo to 1), t.vf.storyRounds[1].votes)
    }

    @Test
    fun aLeaverTakesTheirVotesAlongAndWhoPickedThemVotesAgain() = runTest {
        val players = seat("Ann", "Bo", "Cy", "Dee")
        val (ann, bo, cy, dee) = players.map { it.id }
        val t = table(players)
        t.vf.onStart(players)
        t.votingRound(1)
        // Ann and Bo pick Dee, and Cy picks Ann, so Dee holds two votes.
        t.vote(ann, 1, dee); t.vote(bo, 1, dee); t.vote(cy, 1, ann)
        t.ctx.sent.clear()
        // sent is cleared first, so only the payloads caused by the leave are checked.
        t.vf.onPlayerLeft(dee)
        val voting = t.screen as ScreenState.VotingPhase
        // Dee leaves with both votes for her voided. Ann and Bo must vote again, and only Cy's
        // vote remains.
        assertEquals(1, voting.votedCount)
        assertEquals(listOf(ann, bo, cy), voting.voters.map { it.id })
        fun prompt(id: String) = t.ctx.sent.last { it.first == id && it.second.kind == "prompt" }.second
        // Ann and Bo get a fresh prompt marked voteReset. Cy's prompt keeps her selection and has
        // no reset flag.
        assertTrue(prompt(ann)["voteReset"]!!.jsonPrimitive.boolean)
        assertTrue(prompt(bo)["voteReset"]!!.jsonPrimitive.boolean)
        assertFalse(prompt(cy).containsKey("voteReset"))
        assertEquals(ann, prompt(cy)["selectedTargetId"]!!.jsonPrimitive.content)
        assertFalse(t.ctx.sent.any { it.first == dee })
        // A vote for the player who left is refused.
        t.vote(ann, 1, dee) // the leaver can't be picked
        assertEquals(1, (t.screen as ScreenState.VotingPhase).votedCount)

        // Someone who was never seated is told to wait; the leaver coming back mid-vote is seated again.
        t.vf.onPlayerRejoined("zed")
        // An id that was never seated gets a wait message instead of a seat.
        assertEquals("ur in from the next game. watch the tv.", t.ctx.sent.last { it.first == "zed" }.second["text"]!!.jsonPrimitive.content)
        t.vf.onPlayerRejoined(dee)
        // Dee, coming back mid-vote, is a voter again, so there are 4 voters.
        assertEquals(4, (t.screen as ScreenState.VotingPhase).voters.size)
        val back = t.ctx.sent.last { it.first == dee }.second
        assertEquals("prompt", back.kind)
        // secondsLeft is left out at its default, 15.
        assertTrue((back["secondsLeft"]?.jsonPrimitive?.int ?: 15) in 1..15)
    }

    @Test
    fun theOutroGivesEachPhoneItsRevealAndTheResultRanksByScore() = runTest {
        val players = seat("Ann", "Bo", "Cy")
        val (ann, bo, cy) = players.map { it.id }
        val t = table(players, custom = listOf("most likely to test"))
        t.vf.onStart(players)
        for (r in 1..5) {
            t.votingRound(r)
            // Every round Ann and Cy pick Bo and Bo picks Ann, so Bo wins 2–1 each time.
            t.vote(ann, r, bo); t.vote(cy, r, bo); t.vote(bo, r, ann)
        }
        t.until { t.screen is ScreenState.FinalPhase }
        val outros = t.ctx.sent.filter { it.second.kind == "outro" }
        // One outro per player, sent in seat order.
        assertEquals(listOf(ann, bo, cy), outros.map { it.first })
        assertEquals(4_600L, outros.first().second["revealMs"]!!.jsonPrimitive.long)
        assertEquals(listOf(bo), outros.first().second["winners"]!!.jsonArray.map { it.jsonPrimitive.content })
        assertTrue(t.ctx.sent.any { it.second["promptText"]?.jsonPrimitive?.content == "most likely to test" })
        // A phone coming back during the finale gets its outro again.
        t.vf.onPlayerRejoined(cy)
        // A phone rejoining during the finale is sent its outro again.
        assertEquals("outro", t.ctx.sent.last().second.kind)
        t.until { t.ctx.result != null }
        val result = t.ctx.result!!
        assertEquals("votefaces", result.gameId)
        // players[1] is Bo.
        assertEquals(players[1], result.winner)
        // Bo leads with 5. Ann and Cy, tied at 0, follow in seat order.
        assertEquals(listOf(bo to 5, ann to 0, cy to 0), result.leaderboard.map { it.playerId to it.score })
        assertEquals(5, result.titles[bo]!!.size)
        // The custom prompt's round title is among Bo's five titles.
        assertTrue("Group Chat Certified" in result.titles[bo]!!)
    }

    @Test
    fun theStoryHonoursPlayersBesideTheWinners() {
        val (ann, bo, cy, dee) = seat("Ann", "Bo", "Cy", "Dee")
        // The leaderboard rows: Ann 2, Bo 1, Cy 1, Dee 0, so Ann leads Bo by one point.
        val rows = listOf(ann to 2, bo to 1, cy to 1, dee to 0)
        // Votes per player across the rounds: Ann 3+2=5, Bo 1+2=3, Cy 2+1=3, Dee 1. Each round has
        // 4 votes in total.
        val rounds = listOf(
            VfRound("q1", "T1", mapOf(ann.id to 3, bo.id to 1), 4, listOf(ann.id)),
            VfRound("q2", "T2", mapOf(ann.id to 2, cy.id to 2), 4, listOf(ann.id, cy.id)),
            VfRound("q3", "T3", mapOf(bo.id to 2, dee.id to 1, cy.id to 1), 4, listOf(bo.id)),
        )
        val story = voteFacesStory(listOf(ann, bo, cy, dee), rows, emptyList(), rounds, drinking = false)
        // Ann tops the night, so the awards go to the others: Bo drew the most votes (3, tied with
        // Cy, first in the roster wins), no one else had a strict majority in a round, and Cy
        // holds the only other title.
        assertEquals(listOf("most voted for" to bo.id, "most titles" to cy.id), story.awards.map { it.title to it.playerId })
        // Bo's 3 votes are 1 in q1 plus 2 in q3.
        assertEquals("3 votes all night", story.awards[0].detail)
        assertEquals("the biggest vote", story.moment!!.label)
        // Ann's 3 votes in q1 are the largest count in any single round. The title is shown
        // lowercased.
        assertEquals("Ann: 3 votes. q1 / t1", story.moment!!.text)
        // Ann's 2 against Bo's 1 is a one-point margin.
        assertEquals("won by a single point", story.how)
        assertNotEquals(null, story.roast)
        // Fewer than three players: no awards.
        assertTrue(voteFacesStory(listOf(ann, bo), rows.take(2), emptyList(), rounds, false).awards.isEmpty())
    }
}
