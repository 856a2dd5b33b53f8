package com.solvetix.tv.games.arcade.party

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * A hovering ghost. It eases toward the stick at up to [SPEED], stays within
 * the bounds it is given, and turns its heading a little each frame, facing
 * one of eight directions.
 */
class Ghost(x: Double, y: Double) {
    var x: Double = x
    var y: Double = y
    var vx = 0.0
    var vy = 0.0

    /** Seconds since it appeared, for the rise and the bob. */
    private var age = 0.0

    /**
     * Runs from 1 down to 0 after each duck call.
     */
    private var duck = 0.0
    private var face = 0
    private var heading = -PI / 2

    fun duck() { duck = 1.0 }

    fun step(stickX: Double, stickY: Double, halfWidth: Double, halfDepth: Double) {
        age += 1.0 / 60
        duck = (duck - 0.04761904761904762).coerceAtLeast(0.0) // a duck wears off over 21 frames

        // A stick shorter than 1 keeps its length, and a longer one is scaled to length 1, so (3,
        // 4) becomes (0.6, 0.8).
        val speed = hypot(stickX, stickY).coerceAtLeast(1.0)
        // With EASE 6, each frame closes about 9.5% of the gap to the target velocity.
        val blend = 1 - exp(-EASE / 60)
        vx += (stickX / speed * SPEED - vx) * blend
        vy += (stickY / speed * SPEED - vy) * blend
        // Clamping moves only the position, so velocity keeps pushing into the edge.
        x = (x + vx * (1.0 / 60)).coerceIn(-halfWidth, halfWidth)
        y = (y + vy * (1.0 / 60)).coerceIn(-halfDepth, halfDepth)

        if (hypot(vx, vy) > 0.3) {
            val want = atan2(vy, vx)
            // The difference is wrapped into -π..π so it turns the short way, at most 14 rad/s.
            heading += atan2(sin(want - heading), cos(want - heading))
                .coerceIn(-14 * (1.0 / 60), 14 * (1.0 / 60))
            val octant = (heading + PI / 2) / (PI / 4)
            // The face changes only once the heading is more than 0.62 of an octant away, so it
            // does not flicker at a boundary.
            if (abs(((octant - face + 12) % 8 + 8) % 8 - 4) > 0.62) face = (octant.roundToInt() % 8 + 8) % 8
        }
    }

    fun pose(settled: Boolean = false): ToyPose {
        if (settled) {
            return ToyPose(frame = "d$face", x = x, y = y, lift = HOVER,
                scaleX = 1.0, scaleY = 1.0, tilt = 0.0, shadowSize = 0.0, shadowStrength = 0.0)
        }
        // It rises in rather than popping
        val rise = 1 - (1 - (age / 0.5).coerceIn(0.0, 1.0)).let { it * it } // quadratic ease-out
        val bob = sin(age * 2.4) * 0.03
        val duckDip = sin(duck * PI) * 0.30 // sinks while ducking
        return ToyPose(
            frame = "d$face", x = x, y = y,
            lift = HOVER * rise + sin(age * 2.4) * 0.06 - duckDip,
            scaleX = (0.3 + 0.7 * rise) * (1 - bob),
            scaleY = (0.3 + 0.7 * rise) * (1 + bob),
            tilt = vx * 3, // lean into where it is headed
            shadowSize = 0.0, shadowStrength = 0.0,
        )
    }

    companion object {
        const val HOVER = 0.5
        const val SPEED = 4.2
        const val EASE = 6.0
    }
}
