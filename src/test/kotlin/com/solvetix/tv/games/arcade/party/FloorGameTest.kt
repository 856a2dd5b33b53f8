package com.solvetix.tv.games.arcade.party

import com.solvetix.tv.state.Player
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The floor's rules: worn tiles drop, a fall ends the round, the sole survivor's bonus and the shove reload. */
@RunWith(RobolectricTestRunner::class)
class FloorGameTest {
    private val ann = Player("ann", "ann", 0)
    private val bob = Player("bob", "bob", 1)

    private fun game() = FloorGame().also { it.start(listOf(ann, bob), 1) }
    private fun FloorGame.seat(p: Player) = snapshot().seats.single { it.player.id == p.id }

    @Test
    fun toysStandingStillOnDarkSpawnsFallTogetherAndNobodyGetsTheBonus() {
        val g = game()
        var frames = 0
        while (!g.over && frames++ < 60 * 60) g.step()
        // A Dark tile holds for its 3 s fuse, then shakes for 2 s before it drops.
        val a = g.seat(ann)
        assertTrue(a.out && g.seat(bob).out)
        assertEquals(a.fellAt!!, g.seat(bob).fellAt!!, 1e-9)
        assertEquals(5.0, a.fellAt!!, 0.1)
        assertEquals((a.fellAt!! * 10 + 1e-5).toInt(), a.score)
        assertNull(g.snapshot().winner)
    }

    @Test
    fun theLastToyUpTakesTheFiftyPointBonus() {
        val g = game()
        repeat(60) { g.step() }
        g.presence(bob.id, away = true, gone = true)
        g.step()
        assertEquals(ann.id, g.snapshot().winner)
        assertEquals(10 + 50, g.seat(ann).score) // one second up, plus the bonus
        assertEquals("still up", g.seat(ann).status)
    }

    @Test
    fun aShoveFiresOnAFreshPressOnlyAndReloadsIn1200Ms() {
        val g = game()
        g.input(ann.id, "btn", 1, "a")
        assertEquals(1.2, g.seat(ann).cooldown, 1e-9)
        repeat(30) { g.step() }
        g.input(ann.id, "btn", 1, "a") // still held: no repeat
        g.input(ann.id, "btn", 0, "a")
        g.input(ann.id, "btn", 1, "a") // a fresh press, but still reloading
        assertEquals(0.7, g.seat(ann).cooldown, 1e-6)
        g.input(ann.id, "btn", 0, "a")
        repeat(42) { g.step() }
        assertEquals(0.0, g.seat(ann).cooldown, 0.0)
        g.input(ann.id, "btn", 1, "a")
        assertEquals(1.2, g.seat(ann).cooldown, 1e-9)
        // A stick byte of 255 is out of range and ignored; a button other than a does nothing.
        g.input(bob.id, "stick", (255 shl 8) or 127, null)
        g.input(bob.id, "btn", 1, "b")
        repeat(30) { g.step() }
        assertEquals(0.0, g.seat(bob).vx, 1e-9)
        assertEquals(0.0, g.seat(bob).cooldown, 0.0)
    }
}
