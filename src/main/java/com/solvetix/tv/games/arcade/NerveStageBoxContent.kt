package com.solvetix.tv.games.arcade

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.solvetix.tv.games.arcade.party.ToyFace
import com.solvetix.tv.games.arcade.party.partyInk
import com.solvetix.tv.ui.FitText
import com.solvetix.tv.ui.SolvetixColors
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.min
import kotlin.math.sin
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

internal class NerveStageBoxContent(
    private val now: State<Long>,
    private val motion: Boolean,
    private val s: Scene.Nerve,
) : @Composable BoxWithConstraintsScope.() -> Unit {

    @Composable
    override fun invoke(scope: BoxWithConstraintsScope) {
    val w = scope.constraints.maxWidth.toFloat()
    val h = scope.constraints.maxHeight.toFloat()
    // Seat size is the shorter side in dp divided by 5.6, floored at 60; a 960x540 dp frame gives
    // about 96.4. It also caps the orb radius.
    val seatPx = with(scope) { (min(maxWidth.value, maxHeight.value) / 5.6f).coerceAtLeast(60f) }
    Canvas(Modifier.fillMaxSize()) { nerveFrame(now.value, motion, w, h, s, seatPx) }
    s.seats.filter { it.status == Scene.Nerve.Status.IN }.forEachIndexed { idx, seat ->
        key(seat.player.id) {
            // idx and n count only seats still IN, so the remaining faces spread evenly around the
            // full circle.
            Box(Modifier.offset { seatOffset(now.value, idx, s.seats.filter { it.status == Scene.Nerve.Status.IN }.size, w, h, s, seatPx, this) }) {
                ToyFace(seat.player, 84.dp)
            }
        }
    }
    Column(with(scope) { Modifier.align(Alignment.Center) }, horizontalAlignment = Alignment.CenterHorizontally) {
        val (label, ink) = when (s.phase) {
            // Keyed on s.at, so a new climb gets fresh derived state instead of reusing the
            // previous climb's.
            Scene.Nerve.Phase.CLIMB -> remember(s.at) { derivedStateOf{ nerveValue(now.value - s.at) } }.value.toString() to SolvetixColors.bgDeep
            Scene.Nerve.Phase.BUST -> "bust" to SolvetixColors.pink
            Scene.Nerve.Phase.SAFE -> s.value.toString() to SolvetixColors.bgDeep
            Scene.Nerve.Phase.ARM -> secondsUntil(s.at, now).toString() to partyInk
            Scene.Nerve.Phase.NOBODY -> "?" to partyInk
        }
        FitText(label, color = ink, fontSize = 132.sp, fontWeight = FontWeight.ExtraBold,
            letterSpacing = (-0.04).em, lineHeight = 165.sp, maxLines = 1)
    }
    }
}

/** Counter value at [now]; the climb is computed from the scene clock. */
private fun valueAt(s: Scene.Nerve, now: Long) = when (s.phase) {
    Scene.Nerve.Phase.CLIMB -> nerveValue(now - s.at)
    Scene.Nerve.Phase.SAFE, Scene.Nerve.Phase.BUST -> s.value
    else -> 0
}

/** Heat 0..1, log-eased against the counter. */
private fun heatAt(s: Scene.Nerve, now: Long) =
    (ln(valueAt(s, now) + 1f) / ln(900f)).coerceIn(0f, 1f)

/** Orb radius in dp: grows with heat, fixed while arming or empty, never above [cap]. */
private fun radiusDp(s: Scene.Nerve, cap: Float, now: Long): Float {
    if (s.phase == Scene.Nerve.Phase.ARM || s.phase == Scene.Nerve.Phase.NOBODY) return 132f.coerceAtMost(cap)
    // Heat 0 gives 140 dp and full heat 290 dp. Counter 29 gives heat ln 30 / ln 900 = 0.5, so 215
    // dp before the cap.
    return (140f + heatAt(s, now) * 150f).coerceAtMost(cap)
}

private fun DrawScope.nerveFrame(
    now: Long,
    motion: Boolean,
    w: Float,
    h: Float,
    s: Scene.Nerve,
    seatPx: Float,
) {
    // Wrapping every 100 s keeps the seconds value small for sin and cos. With motion off the
    // phase is frozen at 0.65.
    val t = if (motion) (now % 100_000L) / 1000f else 0.65f
    val heat = heatAt(s, now)
    val ctr = Offset(w / 2f, h / 2f)
    when (s.phase) {
        Scene.Nerve.Phase.BUST -> burst(
            ctr, if (motion) (now - s.at) / 1000f else 0.56f, minOf(w, h) * 0.30f, FIRE, 130, 12.dp)
        Scene.Nerve.Phase.ARM, Scene.Nerve.Phase.NOBODY -> orb(ctr,
            radiusDp(s, seatPx, now).dp.toPx(), SolvetixColors.violet, t, 0f)
        else -> {
            // The orb shakes with heat while climbing; with motion off it stays still.
            val jitter = if (motion && s.phase == Scene.Nerve.Phase.CLIMB)
                // Squaring heat keeps the shake slight until late in the climb, reaching 11 dp at
                // full heat.
                heat * heat * 11.dp.toPx() else 0f
            orb(ctr + Offset(sin(t * 47f) * jitter, cos(t * 53f) * jitter),
                radiusDp(s, seatPx, now).dp.toPx(), heatColor(heat), t, heat)
        }
    }
}

private fun seatOffset(
    now: Long,
    idx: Int,
    n: Int,
    w: Float,
    h: Float,
    s: Scene.Nerve,
    seatPx: Float,
    d: Density,
) = with(d) {
    // Seats are evenly spaced and turn at 0.35 rad per second.
    val a = 2 * PI * idx / n + (now % 100_000L) / 1000.0 * 0.35
    // Seats circle the orb on an ellipse (height 0.86 of width), kept inside the frame.
    val r = minOf((radiusDp(s, seatPx, now) + 86f).dp.toPx(),
        w / 2 - 54.dp.toPx(), (h / 2 - 54.dp.toPx()) / 0.86f)
    // Subtracting 42 dp, half the 84 dp face, centres each face on its ellipse point.
    IntOffset((w / 2 + cos(a) * r - 42.dp.toPx()).toInt(),
        (h / 2 + sin(a) * r * 0.86 - 42.dp.toPx()).toInt())
}
