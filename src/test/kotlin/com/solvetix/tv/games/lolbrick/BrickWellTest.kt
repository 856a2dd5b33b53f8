package com.solvetix.tv.games.lolbrick

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The well's own rules: hard-drop points, row clears, topping out. */
class BrickWellTest {
    private val longs = PieceSource { PieceSpec(Bricks.LONG) }

    @Test
    fun aHardDropScoresTwoPerRowAndAFullRowClearsForAHundred() {
        val w = BrickWell(longs)
        w.step(1)
        // The bottom row is full but for the four cells the flat long brick lands on (columns 2..5).
        for (x in listOf(0, 1, 6, 7, 8)) w.grid[(WELL_H - 1) * WELL_W + x] = RUBBISH
        val fall = w.landingY() - w.py
        w.input(Move.DROP)
        assertEquals(fall * 2 + BrickWell.ROW_POINTS[1], w.score)
        assertEquals(1, w.rows)
        assertEquals(0, w.grid.count { it != 0 })
    }

    @Test
    fun stackingPastTheRimTopsTheWellOut() {
        val w = BrickWell(longs)
        w.step(1)
        var drops = 0
        while (w.alive && drops < 100) { w.input(Move.DROP); drops++ }
        assertFalse(w.alive)
        assertEquals("one flat long per row; the next has no room to spawn", WELL_H, drops)
        assertTrue(w.events.any { it is WellEvent.KnockedOut })
    }
}
