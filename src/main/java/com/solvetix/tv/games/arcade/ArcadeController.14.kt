package com.solvetix.tv.games.arcade

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvetix.tv.game.SubgameController
import com.solvetix.tv.games.arcade.party.ToyFace
import com.solvetix.tv.games.arcade.party.partyInk
import com.solvetix.tv.games.arcade.party.plate
import com.solvetix.tv.ui.FitText
import com.solvetix.tv.ui.LocalMotion
import com.solvetix.tv.ui.SolvetixColors

// ---- Controller ----------------------------------------------------------

class ArcadeController : SubgameController {

    @Composable
    private fun LiveBar(
        rank: Int,
        row: LiveRow,
        progress: Float,
        giant: Boolean,
        alreadyWon: Boolean,
        done: Boolean,
        liveFraction: () -> Float,
        modifier: Modifier = Modifier,
    ) {
        val motion = LocalMotion.current
        // Bar grows on a spring with a slight overshoot that settles.
        val animatedBar by animateFloatAsState(
            targetValue = progress.coerceIn(0f, 1f),
            animationSpec = spring(dampingRatio = 0.8f, stiffness = 180f),
            label = "bar",
        )
        // Whether the row was already finished when it first appeared.
        val doneAtStart = remember { done }
        val sweep = remember { Animatable(0f) }
        LaunchedEffect(done, motion) {
            // The sweep only plays when the row finishes while on screen;
            // with reduced motion it jumps straight to its end state.
            if (done && !doneAtStart && motion) {
                // Restart from 0 so each finish plays the full sweep, even if an earlier run left
                // the value at 1.
                sweep.snapTo(0f)
                sweep.animateTo(1f)
            } else {
                // Without motion, or for a row already done on arrival, the sweep jumps to its end
                // state. Drawing skips the burst once it reaches 1.
                sweep.snapTo(if (done) 1f else 0f)
            }
        }
        val checkScale = Landing(done)
        val factsAlpha = if (alreadyWon) 0.45f else 1f
        val pop = Landing(row.display to alreadyWon)
        // The top row with a score is lifted slightly.
        val leaderLift by animateFloatAsState(
            targetValue = if (rank == 1 && row.score > 0) 1f else 0f,
            animationSpec = spring(dampingRatio = 0.8f),
            label = "leader",
        )
        // With reduced motion the lift switches straight to 0 or 1.
        val lift = if (motion) leaderLift else if (rank == 1 && row.score > 0) 1f else 0f
        val highlight = SolvetixColors.playerPalette[
            row.player.colorIndex % SolvetixColors.playerPalette.size]
        val trackH: Dp = if (giant) 96.dp else 60.dp
        val barR = if (giant) 24.dp else 18.dp
        Row(
            modifier = modifier
                .graphicsLayer { translationY = -3.dp.toPx() * lift }
                .fillMaxWidth()
                .height(trackH)
                .plate(radius = barR)
                .padding(horizontal = 24.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Facts on a row that already won are dimmed.
            FitText("$rank", Modifier.width(52.dp).graphicsLayer { alpha = factsAlpha },
                color = partyInk, fontSize = 32.sp, fontWeight = FontWeight.ExtraBold,
                maxFontSize = 40.sp, maxLines = 1)
                Box(modifier = Modifier.graphicsLayer { alpha = factsAlpha }, contentAlignment = Alignment.TopStart) {
                ToyFace(row.player, size = if (giant) 64.dp else 44.dp)
            }
            Spacer(Modifier.width(18.dp))
            FitText(row.player.name, Modifier.width(300.dp).graphicsLayer { alpha = factsAlpha }, color = partyInk,
                fontSize = 32.sp, fontWeight = FontWeight.SemiBold, maxFontSize = 40.sp, maxLines = 1)
            Spacer(Modifier.width(16.dp))
            // Rounded track; the bar is only drawn once the row has scored.
            Box(
                modifier = Modifier.weight(1f).height(if (giant) 36.dp else 26.dp)
                    .background(partyInk.copy(alpha = 0.12f), RoundedCornerShape(999.dp))
                    .border(3.dp, partyInk, RoundedCornerShape(999.dp))
                    .padding(4.dp),
            ) {
                if (row.score > 0) {
                    Canvas(Modifier.fillMaxSize()) {
                        // With reduced motion the raw progress is drawn, so the bar skips the
                        // spring and its overshoot.
                        val shown = if (motion) animatedBar else progress.coerceIn(0f, 1f)
                        val shine = size.height * 0.34f
                        val barWidth = size.width * shown
                        // The gradient ends at 34% of the height. The default clamp tile mode
                        // fills the rest with the solid highlight.
                        val brush = Brush.verticalGradient(
                            colors = listOf(highlight, Color.White.copy(alpha = 0.4f), highlight),
                            startY = 0f, endY = shine,
                        )
                        if (motion) {
                            // The shadow is drawn first and shifted 12% down, so the bar covers
                            // all of it except a lower strip.
                            drawRect(Color.Black.copy(alpha = 0.18f),
                                Offset(0f, size.height * 0.12f),
                                Size(barWidth.coerceAtLeast(0f), size.height * 0.88f))
                        }
                        drawRect(brush, size = Size(barWidth.coerceAtLeast(0f), size.height))
                        // While the sweep runs, a white wash covers the right part of the bar and
                        // shrinks toward the end as it fades. At sweep 0.25 the burst is 0.75,
                        // alpha 0.525, and it starts at 25% of the bar width and reaches the bar
                        // end.
                        if (done && motion && sweep.value < 1f) {
                            val burst = 1f - sweep.value
                            val end = barWidth.coerceAtLeast(0f)
                            drawRect(Color.White.copy(alpha = burst * 0.7f),
                                Offset(end * (1f - burst), 0f), Size(end * burst, size.height))
                        }
                        // The live marker is hidden until the shown bar passes 4% of the track, so
                        // it never sits on an empty bar.
                        if (motion && shown > 0.04f) {
                            // liveFraction is called here, during drawing, rather than during
                            // composition.
                            val live = size.width * liveFraction().coerceIn(0f, 1f)
                            // Clamped so the 3dp marker stays inside the canvas. With a 300px
                            // width and 3dp = 6px, a full live fraction puts the edge at 294px,
                            // not 300px.
                            val edge = live.coerceAtMost(size.width - 3.dp.toPx()).coerceAtLeast(0f)
                            drawRect(Color.White.copy(alpha = 0.75f), Offset(edge, 3.dp.toPx()),
                                Size(3.dp.toPx(), size.height * 0.55f))
                        }
                    }
                }
            }
            Spacer(Modifier.width(24.dp))
            // The "—" placeholder is shown as "nothing yet" in dimmed ink instead of a bare dash.
            val scoreShown = if (row.display == "—") "nothing yet" else row.display
            val scoreInk = if (row.display == "—") partyInk.copy(alpha = 0.65f) else partyInk
            FitText(scoreShown, Modifier.width(264.dp).graphicsLayer {
                scaleX = pop; scaleY = pop; alpha = factsAlpha
            }, color = scoreInk, fontSize = if (giant) 38.sp else 32.sp, fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.End, maxFontSize = if (giant) 48.sp else 40.sp, maxLines = 1,
                style = androidx.compose.ui.text.TextStyle(fontFeatureSettings = "tnum"))
            Spacer(Modifier.width(12.dp))
            // Check mark once the row is done.
            Canvas(Modifier.size(24.dp).graphicsLayer { scaleX = checkScale; scaleY = checkScale }) {
                if (done) {
                    val check = Path().apply {
                        // The check points are fractions of the canvas, so the mark scales with
                        // its size.
                        moveTo(size.width * 0.12f, size.height * 0.52f)
                        lineTo(size.width * 0.4f, size.height * 0.8f)
                        lineTo(size.width * 0.9f, size.height * 0.2f)
                    }
                    drawPath(check, partyInk,
                        style = Stroke(width = 4.dp.toPx(), cap = StrokeCap.Round))
                }
            }
        }
    }

}
