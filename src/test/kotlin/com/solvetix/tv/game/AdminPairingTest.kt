/*
 * Tests AdminPairing with a seeded Random and a clock that reads the mutable now field, so a test
 * moves time by adding to now instead of waiting.
 */
package com.solvetix.tv.game

import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AdminPairingTest {
    private var now = 1_000L
    private val pairing = AdminPairing(Random(7)) { now }

    @Test
    fun theCodeRunsOutAfterTwoMinutes() {
        val code = pairing.open()
        assertEquals(4, code.length)
        // One millisecond before CODE_LIFE_MS the code is still live with 1 ms left, and the next
        // millisecond ends it, so a code expires exactly CODE_LIFE_MS after open.
        now += AdminPairing.CODE_LIFE_MS - 1
        assertEquals(1L, pairing.millisLeft())
        now += 1
        assertNull(pairing.current())
        assertEquals(0L, pairing.millisLeft())
        assertFalse(pairing.claim(code))
    }

    @Test
    fun fiveWrongTriesSpendTheWindowAndANewWindowStartsAfresh() {
        val code = pairing.open()
        // Picks a guess that cannot equal the code, whatever the seeded Random produced.
        val wrong = if (code == "0000") "1111" else "0000"
        repeat(4) { assertFalse(pairing.claim(wrong)) }
        // A fifth try, padded with spaces, still matches, so four misses leave the window open and
        // claim ignores the surrounding spaces.
        assertTrue(" $code ".let { pairing.claim(it) })
        assertNull("a match closes the window", pairing.current())
        val next = pairing.open()
        repeat(5) { assertFalse(pairing.claim(if (next == "0000") "1111" else "0000")) }
        assertFalse(pairing.claim(next))
        // Opening again replaces the old code.
        val first = pairing.open()
        val second = pairing.open()
        // Two opens can give the same code by chance, so the old code is checked only when the two
        // differ.
        if (first != second) assertFalse(pairing.claim(first))
        assertTrue(pairing.claim(second))
    }
}
