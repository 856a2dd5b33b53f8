package com.solvetix.tv.games.arcade

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvetix.tv.games.arcade.party.SoftFx
import com.solvetix.tv.games.arcade.party.partyCream
import com.solvetix.tv.games.arcade.party.partyInk
import com.solvetix.tv.games.arcade.party.plate
import com.solvetix.tv.ui.FitText
import com.solvetix.tv.ui.localDisplay
import com.solvetix.tv.ui.localMotion
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sin

/**
 * Particle burst for moments of impact: [count] sparks spray out from [center] on a fast
 * out-curve and fall under [gravity], fading as [age] (seconds) runs towards 1.8; from
 * 1.8 on (or for a negative [age] or empty [colors]) nothing is drawn. Deterministic in
 * [age], so it never re-seeds mid-animation; colours cycle through [colors].
 *  - `smoke = true` (default) draws a [SoftFx.fireball] with a third as many smaller,
 *    wider-flung embers.
 *  - `smoke = false` draws a plain radial bloom in the first colour under full-size sparks.
 */
fun DrawScope.burst(
    center: Offset,
    age: Float,
    reach: Float,
    colors: List<Color>,
    count: Int = 90,
    gravity: Dp = 260.dp,
    smoke: Boolean = true,
) {
    if (age < 0f || age >= 1.8f || colors.isEmpty()) return
    val t = age / 1.8f
    if (smoke) {
        SoftFx.fireball(drawContext.canvas.nativeCanvas, center.x, center.y, reach, t)
    } else {
        // The bloom's alpha reaches 0 at 0.7 s, well before the burst ends.
        val bloomRadius = reach * 0.9f
        drawCircle(
            brush = Brush.radialGradient(
                listOf(
                    colors.first().copy(alpha = (1f - age / 0.7f).coerceIn(0f, 1f)),
                    Color.Transparent,
                ),
                center = center,
                radius = bloomRadius,
            ),
            radius = bloomRadius,
            center = center,
        )
    }
    // Fast fixed decel curve for the spray, and a quadratic fade over the burst's life.
    val decel = 1f - exp(-3.2f * age)
    // Quadratic fade: age 0.9 gives t = 0.5 and fade 0.75, reaching 0 at 1.8 s.
    val fade = 1f - t * t
    // Integer division: the default 90 gives 30 embers, and a count under 3 gives none.
    val sparks = if (smoke) count / 3 else count
    val sizeScale = if (smoke) 0.55f else 1f
    val spread = if (smoke) 1.25f else 1f
    for (i in 0 until sparks) {
        // The different offsets keep angle, distance, size and fall from reading the same hash
        // input.
        val angle = hash(i) * 2f * PI.toFloat()
        val dist = reach * spread * (hash(i + 100) * 0.9f + 0.3f)
        // The gravity drop grows with age squared and is not scaled by decel, so sparks keep
        // falling after the spray settles.
        val pos = center + Offset(
            cos(angle) * dist * decel,
            sin(angle) * dist * decel + gravity.toPx() * age * age * (hash(i + 300) + 0.4f),
        )
        // Sparks shrink to 40% of their size as fade reaches 0.
        val radius = (hash(i + 200) * 11f + 4f).dp.toPx() * sizeScale * (0.6f * fade + 0.4f)
        drawCircle(
            color = colors[i % colors.size].copy(alpha = fade * 0.9f),
            radius = radius,
            center = pos,
        )
    }
}

/**
 * Live seconds remaining until [deadlineMs], rounded up and never negative.
 */
@Composable
fun secondsUntil(deadlineMs: Long, nowMs: State<Long>): Int {
    // Keyed on the deadline so a new deadline rebuilds the derived state; the clock is read inside
    // it.
    return remember(deadlineMs) {
        // Adding 999 before the integer divide rounds up, so 1001 ms left shows 2 and 1 ms shows
        // 1; once the deadline passes the result would go negative and is clamped to 0. The
        // derived state only changes when the whole second does.
        derivedStateOf { ((deadlineMs - nowMs.value + 999) / 1000).toInt().coerceAtLeast(0) }
    }.value
}

@Composable
private fun Caption(text: String, ink: Color = partyInk, mod: Modifier = Modifier) {
    FitText(
        text, mod,
        ink = ink, maxFont = 40.sp,
        fontFamily = localDisplay.current,
        lineHeight = 50.sp,
        maxLines = 1,
    )
}

@Composable
private fun BigClock(seconds: Int) {
    val landPop = sceneLanding(seconds)
    Box(
        plate(
            Modifier
                .width(160.dp)
                .height(104.dp),
            ink = partyInk,
            fill = partyCream,
        ).padding(12.dp),
        contentAlignment = Alignment.Center,
    ) {
        FitText(
            seconds.toString(),
            Modifier.fillMaxWidth().graphicsLayer { scaleX = landPop; scaleY = landPop },
            ink = partyCream, maxFont = 64.sp,
            fontWeight = FontWeight.ExtraBold, align = TextAlign.Center,
            lineHeight = 80.sp,
            maxLines = 1,
        )
    }
}

/**
 * 1.0 → 0.9 → 1.0 "land" pop replayed whenever [key] changes, so the content commits
 * with a beat instead of snapping in. Reduced-motion safe: stays at 1.0 without animating.
 */
@Composable
private fun sceneLanding(key: Any): Float {
    val motion = localMotion.current
    val scale = remember { Animatable(1f) }
    LaunchedEffect(key, motion) {
        if (!motion) {
            scale.snapTo(1f)
            return@LaunchedEffect
        }
        // A damping ratio under 1 lets the spring overshoot slightly past 1.0 before settling.
        scale.snapTo(0.9f)
        scale.animateTo(
            1f,
            spring(dampingRatio = 0.65f, stiffness = 320f),
        )
    }
    // Reports 1.0 before the effect has snapped when motion is off.
    return if (motion) scale.value else 1f
}
