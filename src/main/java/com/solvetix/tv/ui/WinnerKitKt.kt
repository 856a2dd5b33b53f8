package com.solvetix.tv.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.solvetix.tv.state.Player
import kotlin.math.cos
import kotlin.math.sin

/**
 * The winner stage: a glowing podium lit in the winner's color. Once the result has
 * landed, rings pulse out around it and the winner's face drops in with a springy
 * settle next to a 1st-place medallion. Before that, a teaser line shows instead.
 */
@Composable
fun WinnerHero(
    player: Player?,
    landed: Boolean,
    age: () -> Long,
    modifier: Modifier = Modifier,
) {
    BoxWithConstraints(modifier, contentAlignment = Alignment.Center) {
        val heroSize = minOf(520.dp, maxWidth, maxHeight * 0.94f)
        val density = LocalDensity.current
        val wPx = with(density) { maxWidth.toPx() }
        val hPx = with(density) { maxHeight.toPx() }
        val cx = wPx / 2f
        val bodyCy = hPx * 0.46f
        val base = minOf(wPx, hPx) * 0.36f

        val faceCol = if (player != null) winnerColor(player) else SolvetixColors.pink
        // The brush's center and radius come from the box size, so width and height are keys
        // alongside the color.
        val winnerBgBrush = remember(faceCol, wPx, hPx) {
            Brush.radialGradient(
                listOf(faceCol.copy(alpha = 0.18f), Color.Transparent),
                Offset(cx, bodyCy), base * 1.3f,
            )
        }
        val podiumTopBrush = remember(faceCol) {
            Brush.verticalGradient(listOf(faceCol, SolvetixColors.bgPanel))
        }
        // Stroke widths are in pixels, so they are rebuilt when density changes.
        val ringRunStroke = remember(density) { Stroke(with(density) { 5.dp.toPx() }) }
        val ringGoldStroke = remember(density) { Stroke(with(density) { 3.dp.toPx() }) }
        val ringShockStroke = remember(density) { Stroke(with(density) { 2.dp.toPx() }) }

        Canvas(Modifier.fillMaxSize()) {
            drawCircle(winnerBgBrush, base * 1.3f, Offset(cx, bodyCy))
            drawCircle(faceCol.copy(alpha = 0.3f), base, Offset(cx, bodyCy), style = ringRunStroke)

            // Once the result has landed, three staggered rings pulse out from the
            // center and across the podium.
            if (landed) {
                for (g in 0 until 3) {
                    // Three rings spaced 1600ms apart fill the 4800ms period evenly. A ring stays
                    // hidden until its own start time.
                    val gt = age() - g * 1600L          // staggered ring start
                    if (gt < 0L) continue
                    val gk = (gt % 4800L) / 4800f        // each ring re-pulses every 4.8s
                    // The envelope is zero at gk = 0 and gk = 1, so a ring fades in and out and
                    // never pops when the modulo wraps.
                    val envGk = sin(kotlin.math.PI.toFloat() * gk)
                    val ringCol = faceCol.copy(alpha = 0.22f * envGk)
                    drawCircle(
                        ringCol, base * (0.80f + 0.62f * gk), Offset(cx, bodyCy),
                        style = ringShockStroke,
                    )
                    // Ellipse flattened onto the podium so the rings read as lying on
                    // the stage.
                    drawOval(
                        ringCol,
                        topLeft = Offset(
                            size.width * (0.13f - 0.08f * gk),
                            size.height * 0.94f - 12.dp.toPx() * gk,
                        ),
                        size = Size(size.width * (0.74f + 0.16f * gk),
                            (32.dp.toPx() + 28.dp.toPx() * gk)),
                        style = ringGoldStroke,
                    )
                }
            }

            // These fractions match the pulse oval at gk = 0, so each ring starts on the stage
            // rim. It then widens 8% of the width on each side (0.05 to 0.95).
            val stageC = Offset(size.width * 0.13f, size.height * 0.94f)
            val stageD = Size(size.width * 0.74f, size.height * 0.065f)
            // The slab is drawn first and shifted 12dp down, so the top oval covers it and only a
            // lower rim shows.
            drawOval(Color(0xFF090515), topLeft = stageC + Offset(0f, 12.dp.toPx()), size = stageD) // dark slab = depth
            drawOval(podiumTopBrush, topLeft = stageC, size = stageD)                                // vertical wash
            drawOval(faceCol.copy(alpha = 0.8f), topLeft = stageC, size = stageD, style = ringGoldStroke)
        }

        if (landed && player != null) {
            WinnerFace(
                player,
                heroSize,
                Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = maxHeight * 0.06f)
                    .graphicsLayer {
                        // Drops in from above and settles with a damped springy
                        // overshoot in scale.
                        val tAlive = age().coerceAtLeast(0L)
                        // Age is clamped at zero first, because a negative time would make both
                        // exponentials grow instead of decay.
                        val tS = tAlive / 1000f
                        // At t=0 the scale is 1 − 0.25 = 0.75. The cosine then swings it past 1:
                        // near 0.22s it reaches about 1 + 0.21·0.25 ≈ 1.05. The exponential damps
                        // it to a resting 1.
                        val settle = 1f - kotlin.math.exp(-7f * tS) * 0.25f * cos(14f * tS)
                        scaleX = settle
                        scaleY = settle
                        // Raw pixels, not dp: it starts 160px up, and by 0.3s only about 8px
                        // remain.
                        translationY = -160f * kotlin.math.exp(-10f * tS)
                    },
                true,
            )

            WinnerMedallion(
                "1st", SolvetixColors.yellow,
                Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = maxWidth * 0.10f, bottom = maxHeight * 0.16f)
                    .size(minOf(94.dp, heroSize * 0.23f)),
            )
        } else {
            // No result yet: a teaser line.
            WinnerText(
                "wait for it.",
                Modifier.fillMaxWidth(),
                48,
                SolvetixColors.onBgDim,
                true,
            )
        }
    }
}
