package com.solvetix.tv.games.arcade

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.solvetix.tv.game.SubgameController

class ArcadeController : SubgameController {

    // Paints the live race bar: its fill, a highlight strip and the end-game pulse.
    private fun DrawScope.drawLiveBarSegments(
        useLiveCounts: Boolean,
        myCountState: State<Float>,
        rivalCount: () -> Float,
        fallbackShare: Float,
        myColor: Color,
        isEndGame: Boolean,
        endGamePulse: Animatable<Float, AnimationVector1D>,
    ) {
        val targetFraction = if (useLiveCounts) {
            raceShare(myCountState.value, rivalCount())
        } else {
            raceShare(fallbackShare, 1f)
        }
        // The fill is never narrower than the bar is tall, so its rounded ends always form a full
        // half-circle each. On a 400×20 bar, a 0.02 share gives 8, raised to 20.
        val filledWidth = (size.width * targetFraction).coerceAtLeast(size.height)
        val corner = CornerRadius(size.height / 2f)

        drawRoundRect(
            color = myColor.copy(alpha = if (isEndGame) 1f else 0.82f),
            topLeft = Offset.Zero,
            size = Size(filledWidth, size.height),
            cornerRadius = corner,
        )
        // The highlight is inset 0.3 × height from each end of the fill, so a 20-tall bar with a
        // 100-wide fill gets an 88-wide strip.
        drawRoundRect(
            color = Color.White.copy(alpha = 0.28f),
            topLeft = Offset(size.height * 0.3f, size.height * 0.16f),
            size = Size((filledWidth - size.height * 0.6f).coerceAtLeast(0f), size.height * 0.24f),
            cornerRadius = CornerRadius(size.height * 0.12f),
        )
        // The overlay is skipped at zero pulse. Its white alpha peaks at 0.75 when the pulse
        // reaches 1.
        if (endGamePulse.value > 0f) {
            drawRoundRect(
                color = Color.White.copy(alpha = endGamePulse.value * 0.75f),
                topLeft = Offset.Zero,
                size = Size(filledWidth, size.height),
                cornerRadius = corner,
            )
        }
    }
}
