package com.solvetix.tv.ui

import com.solvetix.tv.game.GameResult
import com.solvetix.tv.game.GameResult.ScoreLine
import com.solvetix.tv.state.Player
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class NightAwardsTest {
    private val a = Player("a", "ana", 0)
    private val b = Player("b", "bo", 1)
    private val c = Player("c", "cy", 2)

    private fun game(id: String, winner: Player?, vararg scores: Pair<Player, Int>) =
        GameResult(id, winner, leaderboard = scores.map { ScoreLine(it.first.id, it.second) })

    @Test
    fun awardsGoToUnawardedPlayersOnTiesAndRanksAreShared() {
        val night = listOf(
            game("g1", a, a to 10, b to 5, c to 1),
            game("g2", c, c to 10, a to 5, b to 1),
            // a tie at the top: both rank first, and nobody is credited with the win
            game("g3", a, a to 8, b to 8, c to 2),
        )
        val awards = nightAwards(night, listOf(a, b, c), drinking = true)
        assertEquals(listOf("most games won", "always the bridesmaid", "biggest comeback", "the tab"), awards.map { it.title })
        assertEquals(listOf("a", "b", "c", "c"), awards.map { it.player.id })
        assertEquals("1 of 3 games", awards[0].detail)
        // b and c both rose two places; b already holds an award, so c takes it.
        assertEquals("last in g1, first in g2", awards[2].detail)
        assertEquals("last to first", awards[2].compactDetail)
        // c is last twice; the only candidate gets a second slide.
        assertEquals("came last 2 times. hydrate.", awards[3].detail)
        assertEquals("wooden spoon", nightAwards(night, listOf(a, b, c), drinking = false)[3].title)
        assertTrue("one game gives no slides", nightAwards(night.take(1), listOf(a, b, c), false).isEmpty())
        assertEquals(1, nightWins("a", night))
        assertEquals("tonight belongs to ana. 1 game won.", nightChampionLine(a, night))
    }

    @Test
    fun nightLineCountsTheStreakThenTheTotal() {
        val tonight = listOf(game("g1", a, a to 3, b to 1), game("g2", b, b to 4, a to 2), game("g3", b, b to 5, a to 0))
        assertEquals("that's 3 wins in a row for bo", nightLine("b", "bo", tonight))
        assertEquals("that's 2 wins tonight for ana", nightLine("a", "ana", tonight))
        assertNull(nightLine("c", "cy", tonight))
    }

    @Test
    fun theCeremonyRevealsLastPlaceFirstAfterTheAwards() {
        val t = NightTimeline(awardCount = 3, standingsCount = 4)
        assertEquals(listOf(800L, 2600L, 4400L), (0..2).map { t.awardAt(it) })
        assertEquals(6200L, t.standingsAt)
        assertEquals(7200L, t.winnerAt)
        assertEquals(listOf(6650L, 6500L, 6350L, 6200L), (0..3).map { t.rowAt(it) })
        // Without awards the standings come at once and the suspense waits 900 ms.
        assertEquals(1900L, NightTimeline(0, 2).winnerAt)
    }
}
