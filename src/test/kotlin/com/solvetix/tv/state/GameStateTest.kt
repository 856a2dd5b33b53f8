/*
 * Tests GameState as a room's seating and scoring record. Each test builds a fresh GameState,
 * calls its methods, then reads the snapshot in state.value. The checks cover name cleanup and
 * clashes, host hand-off, seat limits and reused ids. They also cover series totals, shared ranks
 * at the end of the night, the reset to an empty lobby, and games that refuse to start.
 */
package com.solvetix.tv.state

import com.solvetix.tv.game.GameResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class GameStateTest {
    @Test
    fun joiningGivesUniqueNamesAndTheFirstPlayerHosts() {
        val game = GameState()
        // Surrounding spaces are trimmed, so "  Ana  " is stored as "Ana".
        val ana = game.addPlayer("  Ana  ")!!
        // "ANA" clashes with "Ana" regardless of case, so it keeps its own casing and gets the
        // suffix " 2".
        val ana2 = game.addPlayer("ANA")!!
        assertEquals("Ana", ana.name)
        assertEquals("ANA 2", ana2.name)
        assertEquals(ana.id, game.state.value.hostId)
        // The first two players seated receive colour indexes 0 and 1, one each.
        assertEquals(setOf(0, 1), game.state.value.players.map { it.colorIndex }.toSet())
        assertNull("a blank name is refused", game.addPlayer("   "))
        // The host leaving hands the room to the next seated player.
        game.removePlayer(ana.id)
        assertEquals(ana2.id, game.state.value.hostId)
    }

    @Test
    fun theRoomHoldsTenAndARepeatedIdKeepsItsSeat() {
        val game = GameState()
        val first = game.addPlayer("p0", id = "id0")!!
        // Rejoining with the same id returns the existing player unchanged, so the name "renamed"
        // is not applied.
        assertEquals(first, game.addPlayer("renamed", id = "id0"))
        (1 until MAX_PLAYERS).forEach { game.addPlayer("p$it") }
        // Once MAX_PLAYERS seats are taken, a new id gets null.
        assertNull(game.addPlayer("eleventh"))
        assertEquals("a full room still returns a seated id", first, game.addPlayer("p0", id = "id0"))
        assertEquals(MAX_PLAYERS, game.state.value.players.size)
    }

    @Test
    fun uniqueNameStaysWithinTheLimit() {
        // The 16-character base is cut to 14 so that adding " 2" gives 16 characters again.
        assertEquals("abcdefghijklmn 2", uniqueName("abcdefghijklmnop", listOf("abcdefghijklmnop")))
        // "Bo" and "BO 2" both count as taken despite their casing, so the next free suffix is 3.
        assertEquals("bo 3", uniqueName("bo", listOf("Bo", "BO 2")))
    }

    @Test
    fun resultsAddUpAndTheNightEndsWithSharedRanks() {
        val game = GameState()
        val a = game.addPlayer("a")!!
        val b = game.addPlayer("b")!!
        val c = game.addPlayer("c")!!
        assertFalse("no result yet", game.state.value.canEndNight)
        assertTrue(game.startGame("acro"))
        assertFalse("one game at a time", game.startGame("doodle"))
        game.endGameWithResult(GameResult("acro", leaderboard = listOf(GameResult.ScoreLine(a.id, 3), GameResult.ScoreLine(c.id, 5))))
        game.endGameWithResult(GameResult("doodle", leaderboard = listOf(GameResult.ScoreLine(a.id, 2))))
        val s = game.state.value
        // Player a gets 3 + 2 = 5 and c gets 5. Player b has no score line, so b is absent from
        // the map.
        assertEquals(mapOf(a.id to 5, c.id to 5), s.seriesScores)
        assertTrue(s.canEndNight)
        game.endNight()
        val standings = game.state.value.finalStandings
        // Players a and c tie on 5 and share rank 1. Player b, with nothing, is ranked 3, so rank
        // 2 is skipped.
        assertEquals(listOf("a" to 1, "c" to 1, "b" to 3), standings.map { it.player.name to it.rank })
        assertFalse("no games after the night ends", game.startGame("acro"))
        game.resetLobby()
        assertTrue(game.state.value.players.isEmpty())
        assertFalse(game.state.value.endOfNight)
    }

    @Test
    fun heldAndSwitchedOffGamesDoNotStart() {
        val game = GameState()
        // "bigbrain" is refused even though setGamesOff has not been called yet.
        assertFalse(game.startGame("bigbrain"))
        game.setGamesOff(setOf("acro"))
        assertFalse(game.startGame("acro"))
        // Switching off only acro leaves doodle startable.
        assertTrue(game.startGame("doodle"))
    }
}
