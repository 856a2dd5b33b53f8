/*
 * Unit tests for the pure finale helpers, with no Android involved. FinaleTimeline maps elapsed
 * milliseconds to the moments of a frame and the reveal times of rows. finaleStory builds the
 * last-place roast and the drinking flag from rows of player and score. finaleHow picks a phrase
 * for how the winner won, and can also read per-round score maps.
 */
package com.solvetix.tv.ui

import com.solvetix.tv.state.Player
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class FinaleTest {
    private val a = Player("a", "ana", 0)
    private val b = Player("b", "bo", 1)
    private val c = Player("c", "cy", 2)
    private val d = Player("d", "di", 3)

    @Test
    fun theBoardsMomentsFollowTheTimeline() {
        // Five rows, one winner, and five awards asked for.
        val t = FinaleTimeline(5, tied = 1, awards = 5)
        // The title value is 0.5 at 175 ms.
        assertEquals(0.5f, t.frame(175).title, 0.001f)
        // Rows arrive from the bottom up; third and second place last, the winner at 4600.
        assertEquals(emptySet<Int>(), t.frame(499).visibleRows)
        // Index 4 is the bottom row, and it appears first, at 500 ms.
        assertEquals(setOf(4), t.frame(500).visibleRows)
        assertEquals(setOf(3, 4), t.frame(1400).visibleRows)
        assertEquals(setOf(2, 3, 4), t.frame(2500).visibleRows)
        assertEquals(setOf(1, 2, 3, 4), t.frame(4599).visibleRows)
        assertEquals(setOf(0, 1, 2, 3, 4), t.frame(4600).visibleRows)
        // The drum roll holds from 3700 up to the winner.
        assertFalse(t.frame(3699).suspense)
        assertTrue(t.frame(3700).suspense)
        assertFalse(t.frame(4600).suspense)
        assertFalse(t.frame(4599).winner)
        assertTrue(t.frame(4600).winner)
        // The count value is 0.5 at 5150 ms, which is after the winner moment at 4600 ms.
        assertEquals(0.5f, t.frame(5150).count, 0.001f)
        assertFalse(t.frame(5099).how)
        assertTrue(t.frame(5100).how)
        // At most three awards, 450 ms apart from 6000.
        assertEquals(3, t.awardCount)
        // None at 5999 ms, then one more every 450 ms: 6000, 6450 and 6900.
        assertEquals(listOf(0, 1, 2, 3), listOf(5999L, 6000L, 6450L, 6900L).map { t.frame(it).awards })
        assertFalse(t.frame(7649).roast)
        assertTrue(t.frame(7650).roast)
        // Tied winners all wait for the winner moment.
        val tie = FinaleTimeline(4, tied = 2)
        // With two tied winners among four rows, rows 0 and 1 both wait until 4600 ms. Row 2 still
        // appears at 2500 ms, as row 2 does in the five-row timeline.
        assertEquals(listOf(4600L, 4600L, 2500L), (0..2).map { tie.rowAt(it) })
    }

    @Test
    fun theBaseStoryRoastsAClearLastPlace() {
        // The rows are unsorted, and c with 1 point is still picked as the single last place.
        val one = finaleStory(listOf(c to 1, a to 5, b to 3), drinking = false)
        assertEquals("cy came last. there's always next game.", one.roast)
        assertFalse(one.drinks)
        // Two players share the lowest score, so their names are joined with "&". With drinking
        // on, the roast ends with "drink up." and drinks is true.
        val shared = finaleStory(listOf(a to 5, b to 1, c to 1), drinking = true)
        assertEquals("bo & cy share last place. drink up.", shared.roast)
        assertTrue(shared.drinks)
        assertNull("two players have no last place to roast", finaleStory(listOf(a to 5, b to 1), false).roast)
        assertNull("all tied", finaleStory(listOf(a to 2, b to 2, c to 2), false).roast)
    }

    @Test
    fun howTheWinnerWon() {
        // The rows are unsorted. Player a on 7 beats c on 6 by one point.
        val rows = listOf(b to 4, a to 7, c to 6)
        assertEquals("won by a single point", finaleHow(rows))
        assertEquals("won by 3 points", finaleHow(listOf(a to 7, b to 4)))
        assertNull("a shared win has no how", finaleHow(listOf(a to 7, b to 7, c to 1)))
        assertNull("nobody to beat", finaleHow(listOf(a to 7)))
        // Each map holds the totals after one round, and a leads outright in every round.
        val led = listOf(mapOf("a" to 2, "b" to 0, "c" to 1), mapOf("a" to 4, "b" to 2, "c" to 3), mapOf("a" to 7, "b" to 4, "c" to 6))
        assertEquals("led from start to finish", finaleHow(rows, led))
        // Player a is not ahead until the final map. Before that, b leads first, then c with 6.
        val late = listOf(mapOf("a" to 2, "b" to 3, "c" to 0), mapOf("a" to 4, "b" to 4, "c" to 6), mapOf("a" to 7, "b" to 4, "c" to 6))
        assertEquals("took the lead in the very last round", finaleHow(rows, late))
        // Player a leads in round 2 but not in round 1, where b has 3, so the phrase falls back to
        // the winning margin.
        val early = listOf(mapOf("a" to 0, "b" to 3, "c" to 0), mapOf("a" to 5, "b" to 4, "c" to 3), mapOf("a" to 7, "b" to 4, "c" to 6))
        assertEquals("won by a single point", finaleHow(rows, early))
        // Player d on 9 beats a on 7, a margin of 2.
        assertEquals("won by 2 points", finaleHow(listOf(d to 9, a to 7)))
    }
}
