/*
 * Tests the impostor game three ways. The first is a whole game through a HostTable host, where
 * onFrame plays every phone. The second is a lobby server with real phone sockets that starts the
 * game from a host command. The third is step-by-step rounds on a TestScope, where Table advances
 * virtual time until a condition holds. Table reads the controller's screen and the ctx.sent log
 * to find each round's impostor and what went out, then drives the game with accuse, onPlayerLeft
 * and onPlayerRejoined. The story test checks awards and highlights built from hand-made rounds.
 */
package com.solvetix.tv.games.impostor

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
import com.solvetix.tv.games.impostor.ImpostorController.ScreenState
import com.solvetix.tv.state.Player
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The accuse message a phone sends. Both HostTable replies and Table.accuse use it.
 */
private fun accuse(roundNo: Int, targetId: String) = buildJsonObject {
    put("type", "accuse"); put("roundNo", roundNo); put("targetId", targetId)
}

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class ImpostorTest {

    // ---- the whole game, through the SubgameHost as the lobby joins it ----

    @Test
    fun aWholeGameRunsFromTheHostAndItsResultReachesTheNight() = runBlocking {
        val t = HostTable("Ann", "Bo", "Cy")
        val ids = t.players.map { it.id }
        // Round number mapped to the player who got that round's task, filled in by onFrame.
        val impostorOf = ConcurrentHashMap<Int, String>()
        // The impostor learns the task; at the vote the others name them and the impostor names someone.
        t.onFrame = { to, f ->
            val p = f["payload"]?.jsonObject
            if (to != null && p?.kind == "task") impostorOf[p["roundNo"]!!.jsonPrimitive.int] = to
            if (to == null && p?.kind == "vote_start") {
                val r = p["roundNo"]!!.jsonPrimitive.int
                val imp = impostorOf.getValue(r)
                for (id in ids) t.answer(id, accuse(r, if (id == imp) ids.first { it != imp } else imp))
            }
        }
        // 3 rounds, which matches the three task entries and the three of each vote payload
        // checked later.
        assertTrue(t.host.startGameFor(fast(ImpostorGame()), 3))
        val controller = t.host.currentController.value as ImpostorController
        val end = System.currentTimeMillis() + 60_000
        while (t.gameState.state.value.activeGameId != null && System.currentTimeMillis() < end) delay(50)

        val night = t.gameState.state.value
        assertEquals(null, night.activeGameId)
        assertEquals(3, impostorOf.size)
        // The same player is never impostor two rounds running.
        assertNotEquals(impostorOf[1], impostorOf[2])
        assertNotEquals(impostorOf[2], impostorOf[3])
        // Caught every round: one point to each who named the impostor.
        assertEquals(ids.associateWith { id -> impostorOf.values.count { it != id } }.filterValues { it > 0 }, night.seriesScores)
        assertEquals("impostor", night.nightResults.single().gameId)
        assertTrue(controller.screen.value is ScreenState.FinalPhase)

        val got = t.payloads(ids[0])
        // The first payload a phone gets is its status.
        assertEquals("status", got.first().kind)
        assertEquals(3, got.count { it.kind == "task" || it.kind == "watch" })
        for (type in listOf("vote_start", "votes_locked", "reveal")) assertEquals(type, 3, got.count { it.kind == type })
        assertTrue(got.any { it.kind == "observe_tick" })
        assertTrue(got.filter { it.kind == "reveal" }.all { it["caught"]!!.jsonPrimitive.boolean })
        // The outro payload carries a revealMs field.
        assertTrue(got.single { it.kind == "outro" }.containsKey("revealMs"))
        // After the outro, the last frame to a phone is game_end.
        assertEquals("game_end", t.frames(ids[0]).last()["type"]!!.jsonPrimitive.content)
    }

    @Test
    fun theHostStartsItFromAPhoneAndOnePhoneGetsTheTask() {
        // The server is stopped in finally, so a failed assertion does not leave its port open.
        val server = lobby()
        try {
            Phones(server.port).use { phones ->
                val all = listOf("Ann", "Bo", "Cy").map { phones.join(it) }
                // Only the first phone sends the start command, asking for 5 rounds.
                all[0].send("""{"type":"host_command","action":"start","gameId":"impostor","rounds":5}""")
                for (p in all) {
                    assertEquals("impostor", p.await("game_start")["gameId"]!!.jsonPrimitive.content)
                    assertEquals("status", p.await("game_message").payload.type)
                }
                val (status, page) = fetch(server, "/games/impostor/index.html")
                assertEquals(200, status)
                // The page served for the game must contain the accuse message type its phones
                // send.
                assertTrue(page.contains("type: \"accuse\""))
                // Waits up to 8000 ms on each phone for a brief of either kind.
                val briefs = all.map { p -> p.await("game_message", 8_000) { it.payload.type in setOf("task", "watch") }.payload }
                // Among the three phones, only one gets the task.
                assertEquals(listOf("task"), briefs.map { it.type }.filter { it == "task" })
                assertTrue(briefs.all { it["totalRounds"]!!.jsonPrimitive.int == 5 })
                assertTrue(server.subgameHost.currentController.value is ImpostorController)
            }
        } finally {
            server.stop()
        }
    }

    // ---- rules, driven step by step on virtual time ----

    private class Table(val scope: TestScope, val ctx: TableContext) {
        /**
         * The controller under test sends through ctx, which records every payload in ctx.sent as
         * (recipient, payload).
         */
        val imp = ImpostorController(ctx)
        val screen get() = imp.screen.value
        suspend fun accuse(from: String, roundNo: Int, to: String) = imp.onMessage(from, accuse(roundNo, to))
        /**
         * Advances virtual time in 100 ms steps, at most 3000 times (300 s), and fails with the
         * current screen if the condition never holds.
         */
        fun until(cond: () -> Boolean) {
            repeat(3_000) { if (cond()) return; scope.advanceTimeBy(100); scope.runCurrent() }
            throw AssertionError("never got there; screen $screen")
        }
        /** The impostor of [roundNo], once their task went out. */
        fun impostor(roundNo: Int): String {
            // The recipient of the first task sent for this round is taken as its impostor.
            until { ctx.sent.any { it.second.kind == "task" && it.second["roundNo"]!!.jsonPrimitive.int == roundNo } }
            return ctx.sent.first { it.second.kind == "task" && it.second["roundNo"]!!.jsonPrimitive.int == roundNo }.first!!
        }
        fun voting(roundNo: Int) = until { (screen as? ScreenState.VotingPhase)?.roundNo == roundNo }
    }

    /**
     * backgroundScope ends the controller's coroutines when runTest finishes, and the game is set
     * to 3 rounds.
     */
    private fun TestScope.table(players: List<Player>) =
        Table(this, TableContext(backgroundScope, testScheduler, players, rounds = 3))

    @Test
    fun onlySeatedAccusersOfSomeoneElseInTheOpenVoteCountAndTheLastOneStands() = runTest {
        val players = seat("Ann", "Bo", "Cy", "Dee")
        val t = table(players)
        t.imp.onStart(players)
        val imp = t.impostor(1)
        val others = players.map { it.id } - imp
        t.accuse(others[0], 1, imp) // still observing
        // The accusation made during observing is not carried into the vote.
        t.voting(1)
        assertEquals(0, (t.screen as ScreenState.VotingPhase).votedCount)
        t.accuse(others[0], 1, others[0]) // self
        t.accuse(others[0], 1, "zed") // not seated
        t.accuse("zed", 1, imp)
        t.accuse(others[0], 2, imp) // another round
        // A self-accusation, an unseated target, an unseated accuser and the wrong round number
        // all leave the count at zero.
        assertEquals(0, (t.screen as ScreenState.VotingPhase).votedCount)
        t.accuse(others[0], 1, others[1])
        t.accuse(others[0], 1, imp) // replaces the first
        t.accuse(others[1], 1, imp)
        t.accuse(others[2], 1, others[0])
        // Three distinct accusers are counted. Changing a pick replaces the earlier one rather
        // than adding another.
        assertEquals(3, (t.screen as ScreenState.VotingPhase).votedCount)
        t.accuse(imp, 1, others[0])
        // Everyone has accused, so the vote closes well before its 20 s.
        advanceTimeBy(600); runCurrent()
        assertTrue(t.ctx.sent.any { it.second.kind == "votes_locked" })
        t.until { t.ctx.sent.any { it.second.kind == "reveal" } }
        val reveal = t.ctx.sent.single { it.second.kind == "reveal" }.second
        val named = reveal["accusations"]!!.jsonArray.associate { it.jsonObject["accuserId"]!!.jsonPrimitive.content to it.jsonObject["targetId"]!!.jsonPrimitive.content }
        // Each accuser's last pick is reported, keyed by accuser.
        assertEquals(mapOf(others[0] to imp, others[1] to imp, others[2] to others[0], imp to others[0]), named)
        // Two each for the impostor and others[0]: a tie at the top still catches the impostor.
        assertTrue(reveal["caught"]!!.jsonPrimitive.boolean)
        t.until { t.imp.scoreHistory.size == 1 }
        // A point goes to each player who named the impostor: others[0] and others[1]. The
        // impostor and others[2] get nothing.
        assertEquals(mapOf(imp to 0, others[0] to 1, others[1] to 1, others[2] to 0), t.imp.scores)
    }

    @Test
    fun anImpostorOutsideTheTopEscapesWithTwoPointsAndIsNotPickedAgainNextRound() = runTest {
        val players = seat("Ann", "Bo", "Cy", "Dee")
        val t = table(players)
        t.imp.onStart(players)
        val imp = t.impostor(1)
        val others = players.map { it.id } - imp
        t.voting(1)
        t.accuse(others[0], 1, others[1]); t.accuse(others[1], 1, others[0])
        // others[0] draws three accusations and the impostor none, so the impostor is outside the
        // top.
        t.accuse(others[2], 1, others[0]); t.accuse(imp, 1, others[0])
        // Waits until the reveal screen has unmasked the impostor before reading it.
        t.until { (t.screen as? ScreenState.RevealPhase)?.unmasked == true }
        val reveal = t.screen as ScreenState.RevealPhase
        assertFalse(reveal.caught)
        assertEquals(imp, reveal.impostorId)
        assertEquals(4, reveal.shown)
        t.until { t.imp.scoreHistory.size == 1 }
        // An escape gives the impostor 2 and everyone else 0, even though others[1] named
        // others[0].
        assertEquals(mapOf(imp to 2, others[0] to 0, others[1] to 0, others[2] to 0), t.imp.scores)
        // Round 2's impostor must be someone else.
        assertNotEquals(imp, t.impostor(2))
    }

    @Test
    fun leaversVoidTheRoundWhenItIsTheImpostorOrTooFewAreLeft() = runTest {
        val players = seat("Ann", "Bo", "Cy", "Dee")
        val t = table(players)
        t.imp.onStart(players)
        val first = t.impostor(1)
        // The impostor leaves during round 1's observing.
        t.imp.onPlayerLeft(first)
        t.until { t.screen is ScreenState.Notice }
        // The notice is shown on the TV and sent as the last payload.
        assertEquals("impostor left. round void.", (t.screen as ScreenState.Notice).text)
        assertEquals("impostor left. round void.", t.ctx.sent.last().second["text"]!!.jsonPrimitive.content)

        // Round 2 goes on with three; one more leaving voids it too, and with two left the game ends.
        val second = t.impostor(2)
        // The leaver is neither of the two impostors.
        val leaver = players.map { it.id }.first { it != first && it != second }
        t.voting(2)
        // The accusation comes just before the accuser's target leaves. With two players left, the
        // round is voided.
        t.accuse(second, 2, leaver)
        t.imp.onPlayerLeft(leaver)
        t.until { t.screen is ScreenState.Notice }
        assertEquals("too few faces. round void.", (t.screen as ScreenState.Notice).text)
        // An unseated player rejoining gets a wait message instead of a role.
        t.imp.onPlayerRejoined("zed")
        assertEquals("ur in from the next game. watch the tv.", t.ctx.sent.last { it.first == "zed" }.second["text"]!!.jsonPrimitive.content)
        // With too few players the game ends without round 3. No round was scored, so every
        // leaderboard score is 0.
        t.until { t.ctx.result != null }
        assertTrue(t.imp.scoreHistory.isEmpty())
        assertTrue(t.ctx.result!!.leaderboard.all { it.score == 0 })
        assertFalse(t.ctx.sent.any { it.second.kind == "task" && it.second["roundNo"]!!.jsonPrimitive.int == 3 })
    }

    @Test
    fun phonesGetTheScreenOfTheMomentAndAPickThatLeftIsReset() = runTest {
        val players = seat("Ann", "Bo", "Cy", "Dee")
        val t = table(players)
        t.imp.onStart(players)
        val imp = t.impostor(1)
        val others = players.map { it.id } - imp
        // 10 s of virtual time into observing, the impostor's phone reconnects.
        advanceTimeBy(10_000); runCurrent()
        t.imp.onPlayerRejoined(imp)
        // The task is sent again, with the same first instruction from the pool and between 30 and
        // 36 seconds left.
        val task = t.ctx.sent.last().second
        assertEquals("task", task.kind)
        assertEquals(Tasks.pool(false).first().instruction, task["instruction"]!!.jsonPrimitive.content)
        assertTrue(task["secondsLeft"]!!.jsonPrimitive.int in 30..36)
        t.imp.onPlayerRejoined(others[0])
        // A non-impostor reconnecting gets the watch payload.
        assertEquals("watch", t.ctx.sent.last().second.kind)

        t.voting(1)
        t.accuse(others[0], 1, others[2]); t.accuse(imp, 1, others[2]); t.accuse(others[1], 1, imp)
        // Clears the log so only payloads sent after the departure are checked.
        t.ctx.sent.clear()
        // The player who leaves was the target of two picks, so only others[1]'s pick of the
        // impostor still counts.
        t.imp.onPlayerLeft(others[2])
        assertEquals(1, (t.screen as ScreenState.VotingPhase).votedCount)
        fun start(id: String) = t.ctx.sent.last { it.first == id && it.second.kind == "vote_start" }.second
        // Voters whose target left get a vote_start flagged voteReset.
        assertTrue(start(others[0])["voteReset"]!!.jsonPrimitive.boolean)
        assertTrue(start(imp)["voteReset"]!!.jsonPrimitive.boolean)
        // A voter whose pick still stands gets no reset flag but keeps the selected target, with
        // three voters left.
        assertFalse(start(others[1]).containsKey("voteReset"))
        assertEquals(imp, start(others[1])["selectedTargetId"]!!.jsonPrimitive.content)
        assertEquals(3, start(others[1])["voters"]!!.jsonArray.size)
    }

    @Test
    fun theStoryHonoursDetectivesCriminalsAndTheWronglyAccused() {
        val (ann, bo, cy, dee) = seat("Ann", "Bo", "Cy", "Dee")
        // Night totals of 3, 2, 1 and 0, so Ann leads Bo by one point.
        val rows = listOf(ann to 3, bo to 2, cy to 1, dee to 0)
        // Round 1: Cy is the impostor and is caught by three accusers. Round 2: Dee escapes while
        // Bo and Ann name Cy.
        val rounds = listOf(
            ImpRound(cy.id, "hum", mapOf(bo.id to cy.id, ann.id to cy.id, dee.id to cy.id, cy.id to dee.id), caught = true, witnesses = 3),
            ImpRound(dee.id, "blink", mapOf(bo.id to cy.id, ann.id to cy.id, cy.id to bo.id), caught = false, witnesses = 3),
        )
        // The rounds passed here give Bo two right accusations, Dee one escape, and Cy two
        // accusations as the wrong person.
        val story = impostorStory(listOf(ann, bo, cy, dee), rows, emptyList(), rounds, drinking = false)
        // Ann tops the night and takes none; Bo caught one, Dee escaped once, Cy drew the wrong accusations.
        assertEquals(
            listOf("room detective" to bo.id, "smooth criminal" to dee.id, "wrongly accused" to cy.id),
            story.awards.map { it.title to it.playerId },
        )
        // Cy's two accusations come from round 2, when Dee was the impostor.
        assertEquals("2 accusations. wrong person.", story.awards[2].detail)
        // A failed catch comes before a unanimous one.
        assertEquals("the cleanest escape", story.moment!!.label)
        assertEquals("Dee: blink", story.moment!!.text)
        // The 3-to-2 margin at the top gives the single-point line.
        assertEquals("won by a single point", story.how)
    }
}
