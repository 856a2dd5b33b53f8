/*
 * Simulates one character on the ground plane in fixed steps of 1/60 s. Calls to feel, impulse,
 * lunge, jump and fall change its state between steps. step then steers velocity toward the stick,
 * moves the toy, and runs hopping, jumping, falling and a damped squash spring. pose turns that
 * state into a ToyPose for drawing. push separates two overlapping toys and trades impulses
 * between them.
 */
package com.solvetix.tv.games.arcade.party

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

class Toy(
    var x: Double,
    var y: Double,
    val tuning: ToyTuning = ToyTuning(),
) {
    companion object {
        /**
         * All integration assumes this fixed step, so step must be called once per 1/60 s tick.
         */
        const val STEP = 1.0 / 60

        /**
         * Returns the closing speed along the contact line, or 0 when there is no contact.
         * Example: a is at (0,0) and b is at (0.5,0), so range is 0.84 and overlap is 0.17; a
         * moves to x = -0.17 and b moves to x = 0.67.
         */
        fun push(a: Toy, b: Toy): Double {
            if (a.falling || b.falling || abs(a.z - b.z) > 0.8) return 0.0
            var dx = b.x - a.x
            var dy = b.y - a.y
            var distance = hypot(dx, dy)
            val range = a.radius + b.radius
            if (distance >= range) return 0.0
            // For coincident centres the +x axis is used, so the normalisation below never divides
            // by zero.
            if (distance < 0.00001) {
                dx = 1.0
                dy = 0.0
                distance = 1.0
            }
            dx /= distance
            dy /= distance
            // The distance is measured again from the real positions, so coincident toys are each
            // pushed range/2 = 0.42 apart.
            val overlap = (range - hypot(b.x - a.x, b.y - a.y)) / 2
            a.x -= dx * overlap; a.y -= dy * overlap; b.x += dx * overlap; b.y += dy * overlap
            val incoming = (a.vx - b.vx) * dx + (a.vy - b.vy) * dy
            // A positive value means the toys are approaching. Each toy gets 0.65 of the closing
            // speed as an impulse away from the other, and impulse also starts the shock timer.
            if (incoming > 0) {
                a.impulse(-dx * incoming * 0.65, -dy * incoming * 0.65)
                b.impulse(dx * incoming * 0.65, dy * incoming * 0.65)
            }
            return incoming.coerceAtLeast(0.0)
        }
    }

    val radius = 0.42
    var vx = 0.0
    var vy = 0.0
    var z = 0.0
    private var vz = 0.0
    var heading = -PI / 2
    var feeling = ""
        private set
    var falling = false
        private set
    var landings = 0
        private set
    private var hop = 0.0
    var hopSide = 1
        private set
    private var face = 0
    private var age = 0.0
    private var airborne = false
    private var spring = 0.0
    private var springV = 0.0
    private var fallAge = 0.0
    private var shock = 0.0
    fun feel(value: String) {
        feeling = value
        // When the toy is on the ground, shock also pops it upward at vz 2.
        if (value == "shock") {
            shock = 0.4; if (!airborne) vz = 2.0; airborne = true
        }
    }

    fun impulse(dx: Double, dy: Double) {
        vx += dx; vy += dy; shock = 0.4
    }

    fun lunge(speed: Double) {
        vx = cos(heading) * speed; vy = sin(heading) * speed; shock = 0.4
    }

    fun fall() {
        if (!falling) {
            falling = true; fallAge = 0.0; feeling = "shock"
        }
    }

    fun stop() {
        vx = 0.0; vy = 0.0
    }

    fun jump(): Boolean {
        // Returns false without changing state when jumping is off in the tuning, or when the toy
        // is already in the air or falling.
        if (!tuning.jump || airborne || falling) return false
        airborne = true; vz = 6.55; z = 0.0; springV = -3.0; return true
    }

    fun step(stickX: Double = 0.0, stickY: Double = 0.0) {
        age += STEP
        shock = (shock - STEP).coerceAtLeast(0.0)
        // While falling, stick input is ignored. The toy sinks ever faster and keeps drifting with
        // its last velocity. Nothing in this class clears falling.
        if (falling) {
            fallAge += STEP; z -= fallAge * 9 * STEP; x += vx * STEP; y += vy * STEP; return
        }
        // Clamping the length at 1 keeps partial tilts proportional and normalises larger ones.
        // Example: a stick of (0.5, 0) aims at 0.5 × speed.
        val length = hypot(stickX, stickY).coerceAtLeast(1.0)
        val goalX = stickX / length * tuning.speed
        val goalY = stickY / length * tuning.speed
        val wantedX = goalX - vx
        val wantedY = goalY - vy
        val wanted = hypot(wantedX, wantedY)
        val rate = if (goalX == 0.0 && goalY == 0.0) tuning.friction else tuning.acceleration
        // The velocity moves at most rate × STEP per step toward the goal, cut to 22% while
        // shocked. The min(1.0) stops it from overshooting the goal.
        val pull = min(1.0, rate * STEP * (if (shock > 0) 0.22 else 1.0) / wanted.coerceAtLeast(0.00001))
        vx += wantedX * pull; vy += wantedY * pull
        x += vx * STEP; y += vy * STEP
        val speed = hypot(vx, vy)
        if (speed > 0.08) {
            val wanted = atan2(vy, vx)
            val turn = atan2(sin(wanted - heading), cos(wanted - heading))
            heading += turn.coerceIn(-14 * STEP, 14 * STEP)
            // Snap the heading to one of eight facing frames, with some hysteresis.
            val snapped = (heading + PI / 2) / (PI / 4)
            // This is the offset of the heading from the current face, in eighths of a turn,
            // wrapped to 0..4. Example: with face 2 and snapped 2.5 the offset is 0.5, which is
            // not above 0.62, so the frame stays.
            val distance = abs((((snapped - face + 12) % 8 + 8) % 8) - 4)
            if (distance > 0.62) face = ((snapped.roundToInt() % 8) + 8) % 8
        }
        // A cheering toy relaunches every time it touches the ground, so it keeps bouncing.
        if (feeling == "cheer" && !airborne) {
            airborne = true; vz = 5.0
        }
        if (airborne) {
            // Gravity applied per fixed step.
            z += vz * STEP - 0.0033055555555555555; vz -= 0.39666666666666667; if (z <= 0) {
                // Landing clamps z to 0, counts a landing and kicks the spring so the pose
                // squashes.
                z = 0.0; airborne = false; springV = 4.0; landings++
            }
        } else if (speed > 0.12) {
            // A hop cycle lasts 0.34 s near standstill and shortens to 0.26 s at full speed. Each
            // finished cycle flips hopSide and counts as a landing.
            hop += STEP / (0.26 + 0.08 * (1 - min(1.0, speed / tuning.speed))); if (hop >= 1) {
                hop -= 1.0; hopSide = -hopSide; landings++; springV = 2.8
            }
        } else hop = 0.0
        // Damped spring driving the squash and stretch.
        springV += (-180 * spring - 18 * springV) * STEP; spring += springV * STEP
    }

    /**
     * When settled, lift, bounce, tilt, spring and idle wobble are all zeroed. Shock or falling
     * overrides any feeling, and otherwise the frame is "d" plus the face index 0..7.
     */
    fun pose(settled: Boolean = false): ToyPose {
        val speed = min(1.0, hypot(vx, vy) / tuning.speed)
        val bounce = if (settled || airborne || falling) 0.0 else sin(hop * PI) * 0.16 * speed
        val idle = 0.02 * sin(age * 2.0)
        var expression = if (feeling == "sad") 0.14 else 0.0
        if (!settled) expression += spring + idle
        val scaleX = 1 + expression
        val scaleY = 1 - expression
        // Falling shrinks the toy to nothing over 1.2 s.
        val vanish = if (falling) (1 - fallAge / 1.2).coerceIn(0.0, 1.0) else 1.0
        val lift = if (settled) 0.0 else z + bounce
        val shown = when {
            shock > 0 || falling -> "shock"; feeling.isNotEmpty() -> feeling; else -> "d$face"
        }
        return ToyPose(
            shown, x, y, lift, scaleX * vanish, scaleY * vanish,
            if (settled) 0.0 else if (falling) fallAge * 400 else 7 * hopSide * sin(hop * PI) * speed + vx * 2,
            (1 - lift.coerceAtLeast(0.0) * 0.3).coerceIn(0.25, 1.0), if (falling) 0.0 else 0.22
        )
    }
}
