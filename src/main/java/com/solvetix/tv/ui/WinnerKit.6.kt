package com.solvetix.tv.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.dp
import kotlin.math.sin
import kotlin.random.Random

@Composable
fun WinnerConfetti(
    age: () -> Long,
    seed: Int,
    fallbackColor: Color,
    modifier: Modifier = Modifier,
) {
    // New particles are generated only when seed changes.
    val particles = remember(seed) {
        val random = Random(seed)
        List(96) {
            floatArrayOf(
                random.nextFloat(),
                random.nextFloat(),
                random.nextFloat(),
                random.nextFloat(),
            )
        }
    }
    Canvas(modifier) {
        val elapsedMillis = age()
        // Negative ages and ages past 3.2s draw nothing.
        if (elapsedMillis !in 0..3200) return@Canvas
        val elapsed = elapsedMillis / 1000f
        // Fully opaque until 2.0s, then fades to zero at 3.2s; at 2.6s alpha is 0.6 / 1.2 = 0.5.
        val alpha = ((3.2f - elapsed) / 1.2f).coerceIn(0f, 1f)
        particles.forEachIndexed { index, particle ->
            // Even particles burst out from the centre, odd ones fall from the top edge.
            val isBurst = index % 2 == 0
            val x: Float
            val y: Float
            if (isBurst) {
                // Spread grows fast then levels off: 0.625 at 1s, 1.0 at 2.5s.
                val spread = elapsed / (0.6f * elapsed + 1f)
                x = size.width * 0.5f + (particle[0] - 0.5f) * size.width * 1.5f * spread
                // Launched upward at 520 to 1140 dp/s, then pulled back down by the 620 dp per
                // second squared term.
                y = size.height * 0.42f - (520f + particle[1] * 620f).dp.toPx() * elapsed +
                    620.dp.toPx() * elapsed * elapsed
            } else {
                // Falling particles start up to 0.9s late and are skipped until then.
                val localElapsed = elapsed - particle[1] * 0.9f
                if (localElapsed < 0f) return@forEachIndexed
                x = size.width * particle[0] +
                        sin(localElapsed * 3f + particle[2] * 6.28f) * 14.dp.toPx()
                y = -20.dp.toPx() + (240f + particle[2] * 220f).dp.toPx() * localElapsed
            }
            // Indices 4 and 5 use fallbackColor.
            val color = when (index % 6) {
                0 -> SolvetixColors.lime
                1 -> SolvetixColors.yellow
                2 -> Color.White
                3 -> SolvetixColors.cyan
                else -> fallbackColor
            }
            // This local shadows the canvas size; every later `size` in this loop means the
            // particle's size in pixels, not the canvas.
            val size = (10f + particle[2] * 8f).dp.toPx()
            val rotation = particle[3] * 720f * elapsed
            withTransform({ rotate(rotation, pivot = Offset(x, y)) }) {
                if (index % 3 == 0) {
                    drawCircle(color.copy(alpha = alpha), radius = size / 2, center = Offset(x, y))
                } else {
                    drawRect(
                        color = color.copy(alpha = alpha),
                        topLeft = Offset(x - size / 2, y - size * 0.32f),
                        size = Size(size, size * 0.65f),
                    )
                }
            }
        }
    }
}

@Composable
fun WinnerGlyph(
    kind: String,
    color: Color,
    modifier: Modifier = Modifier,
) {
    // Glyph outlines are laid out on a 32x32 grid and scaled to the canvas size.
    val path = remember(kind) {
        Path().apply {
            when (kind) {
                "crown" -> {
                    moveTo(5f, 10f); lineTo(10f, 15f); lineTo(16f, 5f); lineTo(22f, 15f); lineTo(27f, 10f)
                    lineTo(24f, 26f); lineTo(8f, 26f); close()
                }
                "bolt" -> {
                    moveTo(19f, 2f); lineTo(6f, 19f); lineTo(15f, 19f); lineTo(12f, 30f); lineTo(27f, 12f); lineTo(18f, 12f); close()
                }
                else -> {
                    // Any unrecognised kind draws this star.
                    moveTo(16f, 3f); lineTo(20f, 12f); lineTo(30f, 13f); lineTo(22f, 20f); lineTo(24f, 30f)
                    lineTo(16f, 25f); lineTo(8f, 30f); lineTo(10f, 20f); lineTo(2f, 13f); lineTo(12f, 12f); close()
                }
            }
        }
    }
    val stroke = remember { Stroke(width = 2.5f) }
    Canvas(modifier) {
        // The 2.5 stroke width is in grid units and scales too: a 64px canvas gives a 5px stroke.
        withTransform({ scale(size.width / 32f, size.height / 32f, pivot = Offset.Zero) }) {
            drawPath(path, color, style = stroke)
        }
    }
}

fun Modifier.winnerGlass(color: Color): Modifier {
    return clip(RoundedCornerShape(28.dp)).drawWithCache {
        val corner = CornerRadius(28.dp.toPx(), 28.dp.toPx())
        val washColor = lerp(Color(0xFF1B1533), color, 0.07f).copy(alpha = 0.92f)
        val sheen = Brush.verticalGradient(listOf(Color.White.copy(alpha = 0.07f), Color.Transparent))
        val border = Stroke(width = 1.dp.toPx())
        onDrawBehind {
            drawRoundRect(Color(0xFF090515), cornerRadius = corner)
            // Drawn 3dp lower than the body that covers it, so a 3dp strip of `color` shows along
            // the bottom edge. The body must be drawn after it.
            drawRoundRect(color, topLeft = Offset(0f, 3.dp.toPx()), cornerRadius = corner)
            // Kept non-negative when the element is shorter than 3dp.
            val bodyHeight = (size.height - 3.dp.toPx()).coerceAtLeast(0f)
            drawRoundRect(
                Color(0xFF1B1533),
                size = Size(size.width, bodyHeight),
                cornerRadius = corner,
            )
            drawRoundRect(
                washColor,
                size = Size(size.width, bodyHeight),
                cornerRadius = corner,
            )
            drawRoundRect(
                sheen,
                size = Size(size.width, bodyHeight),
                cornerRadius = corner,
            )
            drawRoundRect(
                Color.White.copy(alpha = 0.24f),
                cornerRadius = corner,
                style = border,
            )
        }
    }
}
