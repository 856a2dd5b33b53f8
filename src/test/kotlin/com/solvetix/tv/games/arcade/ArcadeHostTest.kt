/*
 * Runs two arcade rooms end to end through HostTable: a three-player tap round in "arcade" and a
 * solo floor game in "figures". arcadeLineupForTests is set under a player's id before the start,
 * so the intro shows the chosen game. Each phone is a coroutine that polls its captured payloads
 * for go and then answers through HostTable. The test then waits, with a cap, for GameState's
 * recentResult, cancels the phones and checks what each phone got and what reached the night.
 */
package com.solvetix.tv.games.arcade

import com.solvetix.tv.games.HostTable
import com.solvetix.tv.games.kind
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Whole runs of both rooms through the real SubgameHost, joined as LobbyServer joins it. */
@RunWith(RobolectricTestRunner::class)
class ArcadeHostTest {
    /**
     * Returns null when the key is absent, so callers can supply a default.
     */
    private fun JsonObject.int(key: String) = this[key]?.jsonPrimitive?.int
    private fun HostTable.got(id: String, type: String) = payloads(id).filter { it.kind == type }

    @Test
    fun threePhonesPlayATapRoundAndTheTotalsReachTheNight() = runBlocking {
        val t = HostTable("ann", "bob", "cy")
        val (ann, bob, cy) = t.players
        arcadeLineupForTests[ann.id] = listOf("tap")
        val taps = mapOf(ann.id to 50, bob.id to 50, cy.id to 30)
        assertTrue(t.host.startGame("arcade"))

        // Each phone taps away once it gets go: first an impossible score, then its real one, done.
        val phones = t.players.map { p ->
            launch {
                while (t.got(p.id, "go").isEmpty()) delay(50)
                // The ranks below expect only the middle score of each phone to stand, not 9999 or
                // the later 600.
                t.answer(p.id, Json.parseToJsonElement("""{"type":"score","roundNo":1,"score":9999,"done":true}"""))
                t.answer(p.id, Json.parseToJsonElement("""{"type":"score","roundNo":1,"score":${taps[p.id]},"done":true}"""))
                t.answer(p.id, Json.parseToJsonElement("""{"type":"score","roundNo":1,"score":600,"done":true}"""))
            }
        }
        var waited = 0
        // Waits at most 900 × 100 ms = 90 s for the round's result.
        while (t.gameState.state.value.recentResult == null && waited++ < 900) delay(100)
        // Cancelled so that runBlocking does not wait on any phone still running.
        phones.forEach { it.cancel() }

        val intro = t.got(cy.id, "intro").single()
        assertEquals("tap", intro["gameKey"]!!.jsonPrimitive.content)
        assertEquals(10_000L, t.got(cy.id, "go").single()["durationMs"]!!.jsonPrimitive.long)
        // Ties share a place: 50, 50, 30 rank 1, 1, 3 and earn 5, 5, 2.
        val results = t.players.associate { p -> p.id to t.got(p.id, "results").single() }
        // 50, 50 and 30 rank 1, 1 and 3 and earn 5, 5 and 2.
        assertEquals(listOf(1, 1, 3), t.players.map { results[it.id]!!.int("yourRank") })
        assertEquals(listOf(5, 5, 2), t.players.map { results[it.id]!!.int("yourPoints") })
        // Cy's result carries its score as "30 taps" and is flagged last.
        assertEquals("30 taps", results[cy.id]!!["yourDisplay"]!!.jsonPrimitive.content)
        assertEquals("true", results[cy.id]!!["last"]!!.jsonPrimitive.content)

        val finals = t.players.associate { p -> p.id to t.got(p.id, "final").single() }
        assertEquals(5, finals[bob.id]!!.int("yourTotal"))
        // Bob's final is flagged tied, and the final counts two winners.
        assertEquals("true", finals[bob.id]!!["tied"]!!.jsonPrimitive.content)
        assertEquals(2, finals[cy.id]!!.int("winners"))

        val night = t.gameState.state.value
        assertEquals("arcade", night.recentResult!!.gameId)
        assertNull(night.recentResult!!.winner) // a tie for first names no winner
        assertEquals(mapOf(ann.id to 5, bob.id to 5, cy.id to 2), night.seriesScores)
    }

    @Test
    fun aSoloFigurePlaysTheFloorAgainstThreeStandInsAndOnlyTheHumanReachesTheNight() = runBlocking {
        val t = HostTable("ann")
        val ann = t.players.single()
        arcadeLineupForTests[ann.id] = listOf("floor")
        assertTrue(t.host.startGame("figures"))

        // The pad pushes the stick right now and then; standing still makes the floor drop anyway.
        val pad = launch {
            while (t.got(ann.id, "go").isEmpty()) delay(50)
            while (true) {
                // n packs (127 + 127) = 254 above the low 8 bits and 127 in them, which is 65151.
                t.answer(ann.id, Json.parseToJsonElement("""{"type":"act","roundNo":1,"kind":"stick","n":${((127 + 127) shl 8) or 127}}"""))
                delay(300)
            }
        }
        var waited = 0
        // Waits at most 1200 × 100 ms = 120 s.
        while (t.gameState.state.value.recentResult == null && waited++ < 1200) delay(100)
        // The pad loops forever, so it must be cancelled before runBlocking can return.
        pad.cancel()

        val toy = t.got(ann.id, "intro").single()["toys"]!!.jsonObject[ann.id]!!.jsonPrimitive.int
        val live = t.got(ann.id, "live")
        val first = live.first { it["kind"]!!.jsonPrimitive.content == "pad" }
        // The intro maps each player id to a toy number. The first pad frame's n must be Ann's
        // toy, with an absent n read as 0.
        assertEquals(toy, first.int("n") ?: 0) // a default 0 is left out of the JSON
        assertEquals("shove", first["text"]!!.jsonPrimitive.content)
        assertTrue(live.any { it["kind"]!!.jsonPrimitive.content == "end" })
        assertNotNull(t.got(ann.id, "results").single().int("yourRank"))
        val final = t.got(ann.id, "final").single()
        assertEquals("action figures", final["room"]!!.jsonPrimitive.content)
        // The final counts four players, yet only Ann reaches the leaderboard below.
        assertEquals(4, final.int("players")) // ann and the three stand-ins

        val result = t.gameState.state.value.recentResult!!
        assertEquals("figures", result.gameId)
        assertEquals(listOf(ann.id), result.leaderboard.map { it.playerId })
        assertEquals(final.int("yourTotal"), result.leaderboard.single().score)
    }
}
