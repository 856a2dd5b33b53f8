package com.solvetix.tv.games.arcade

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import com.solvetix.tv.ui.LocalMotion
import com.solvetix.tv.ui.SolvetixColors
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

@Composable
private fun PotatoStage(potato: Scene.Potato) {
    val now = rememberNow()
    val seatsById = potato.seats.associateBy { it.player.id }
    val boom = potato.phase == Scene.Potato.Phase.BOOM
    val motion = LocalMotion.current
    // True while the current hold starts later than the clock reads (only with motion on).
    val beforeHold = remember(potato.holdSince, motion) {
        // The derived value only signals a change when the comparison flips, not on every clock
        // tick.
        derivedStateOf { motion && now.value < potato.holdSince }
    }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        Canvas(Modifier.fillMaxSize()) {
            // Nothing is drawn during BOOM, before the hold starts or with no seats, so secs below
            // is never negative.
            if (boom || beforeHold.value || seatsById.isEmpty()) return@Canvas
            // Milliseconds since the hold began, in seconds: 2500 ms gives 2.5.
            val secs = (now.value - potato.holdSince) / 1000f
            // Wobble of ±10 degrees with a period of about 1.57 s; held at 0 when motion is off.
            val spin = if (motion) sin(secs * 4f) * 10f else 0f
            // Bomb radius is 10% of the canvas's shorter side.
            bomb(center, size.minDimension * 0.1f, secs, spin)
        }
    }
}

/** Draws a round bomb centered at [c] with radius [r]: a lit, sparking fuse, the whole body turned by [spin] degrees. */
private fun DrawScope.bomb(c: Offset, r: Float, secs: Float, spin: Float) {
    // drop shadow
    drawCircle(Color(0x66000000), radius = r * 1.05f, center = c + Offset(0.12f * r, 0.2f * r))
    rotate(spin, c) {
        drawCircle(
            Brush.radialGradient(
                listOf(Color(0xFF6B6B80), Color(0xFF26262F), Color(0xFF0B0B10)),
                center = c - Offset(0.35f * r, 0.4f * r),
                radius = r * 1.5f,
            ),
            radius = r,
            center = c,
        )
        // highlight
        drawOval(
            Color.White.copy(alpha = 0.35f),
            topLeft = c + Offset(-r * 0.6f, -r * 0.72f),
            size = Size(0.5f * r, r * 0.3f),
        )
        // Cap, fuse, glow and sparks tilt 28° from the body, inside the spin rotation, so they
        // wobble with it.
        rotate(28f, c) {
            val capTop = -r * 1.22f
            drawRoundRect(
                Color(0xFFC9A227),
                topLeft = c + Offset(-r * 0.24f, capTop),
                size = Size(0.48f * r, 0.34f * r),
                cornerRadius = CornerRadius(0.08f * r),
            )
            val fuseBase = c + Offset(0f, capTop)
            val tip = fuseBase + Offset(r * 0.55f, -r * 0.62f)
            val fuse = Path().apply {
                moveTo(fuseBase.x, fuseBase.y)
                quadraticBezierTo(fuseBase.x - r * 0.1f, fuseBase.y - 0.6f * r, tip.x, tip.y)
            }
            drawPath(fuse, Color(0xFFE8DCC0), style = Stroke(width = r * 0.1f, cap = StrokeCap.Round))

            // flickering glow at the fuse tip
            val flicker = sin(61f * secs) * 0.3f + 0.7f
            // flicker stays within 0.4–1.0, so the glow radius ranges from 0.248r to 0.62r.
            val glow = r * 0.62f * flicker
            drawCircle(
                Brush.radialGradient(
                    listOf(Color.White, SolvetixColors.yellow, SolvetixColors.orange.copy(alpha = 0f)),
                    center = tip,
                    radius = glow,
                ),
                radius = glow,
                center = tip,
            )

            // sparks, re-rolled 24 times a second
            for (i in 0 until 7) {
                // The frame number advances 24 times a second: at secs = 0.5 it is 12, so sparks
                // stay fixed within each frame.
                val frame = (24f * secs).toInt()
                val angle = hash(frame * 7 + i) * 2f * PI.toFloat()
                val len = (hash(i * 3 + frame) * 0.55f + 0.3f) * r
                drawLine(
                    SolvetixColors.yellow,
                    tip,
                    tip + Offset(cos(angle) * len, sin(angle) * len),
                    strokeWidth = r * 0.06f,
                    cap = StrokeCap.Round,
                )
            }
        }
    }
}
