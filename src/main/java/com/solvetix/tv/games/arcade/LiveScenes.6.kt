package com.solvetix.tv.games.arcade

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.solvetix.tv.games.arcade.party.ToyFace
import com.solvetix.tv.games.arcade.party.partyCream
import com.solvetix.tv.games.arcade.party.partyInk
import com.solvetix.tv.games.arcade.party.plate
import com.solvetix.tv.state.Player
import com.solvetix.tv.ui.FitText
import com.solvetix.tv.ui.LocalMotion
import com.solvetix.tv.ui.SolvetixColors

@Composable
private fun NumberTile(number: Int,
                       locked: Boolean,
                       players: List<Player>,
                       lowestUnique: Boolean,
                       modifier: Modifier) {
    val clash = players.size >= 2
    // Order matters here: a lowest-unique tile takes lime before the clash check is reached. An
    // empty tile gets no accent and so no border.
    val accent: Color? = when {
        lowestUnique -> SolvetixColors.lime
        clash -> SolvetixColors.pink
        players.size == 1 -> SolvetixColors.cyan
        else -> null
    }

    // Locked and nobody on it: fade the tile to half opacity.
    val alphaAnim by animateFloatAsState(
        targetValue = if (locked && players.isEmpty()) 0.5f else 1f,
        animationSpec = tween(250), label = "fade"
    )
    val motionEnabled = LocalMotion.current
    val landing = sceneLanding(locked to lowestUnique)

    Box(
        modifier = modifier
            // With motion on the fade is animated; the landing value scales the tile.
            .graphicsLayer {
                // Without motion the alpha jumps straight to the same target the animation would
                // reach.
                this.alpha = if (motionEnabled) alphaAnim else if (locked && players.isEmpty()) 0.5f else 1f
                scaleX = landing
                scaleY = landing
            }
            .plate()
            .then(
                if (accent != null) Modifier.border(
                    if (lowestUnique) 6.dp else 3.dp, accent, RoundedCornerShape(24.dp)
                ) else Modifier
            )
            .padding(18.dp)
    ) {
        // The number: large and centred while nobody picked it, tucked top-left once chosen.
        FitText(
            number.toString(),
            if (players.isEmpty()) {
                Modifier.align(Alignment.Center)
            } else {
                Modifier
                    .align(Alignment.TopStart)
                    .fillMaxWidth(0.25f)
            },
            partyInk,
            if (players.isEmpty()) 150.sp else 64.sp,
            FontWeight.ExtraBold,
            letterSpacing = (-0.04).em,
            maxLines = 1,
            maxFontSize = if (players.isEmpty()) 188.sp else 80.sp,
        )

        if (players.isNotEmpty()) {
            // Verdict tag in the top-right corner.
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .fillMaxWidth(0.72f),
                contentAlignment = Alignment.CenterEnd
            ) {
                // Players is non-empty here, so the else branch means exactly one player whose
                // number is not the lowest unique.
                val tag = when {
                    lowestUnique -> "lowest unique"
                    clash -> "clash"
                    else -> "alone, too high"
                }
                FitText(
                    tag,
                    Modifier
                        .background(partyInk, RoundedCornerShape(999.dp))
                        .padding(horizontal = 14.dp, vertical = 4.dp),
                    partyCream, 32.sp, FontWeight.ExtraBold, maxLines = 1, maxFontSize = 40.sp
                )
            }

            // Avatars along the bottom-left, sharing the row width, each between 20 and 84 dp.
            Row(
                Modifier.align(Alignment.BottomStart),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Splits the 280 dp row among players after 8 dp gaps, then clamps. 3 players give
                // 88, clamped to 84; 5 give 49.6; 20 give 6.4, raised to 20. This never divides by
                // zero because it runs only with at least one player.
                val avSize = ((280f - 8f * (players.size - 1)) / players.size)
                    .coerceIn(20f, 84f)
                    .dp
                // Keying by player id keeps each face's state with its player if the list order
                // changes.
                players.forEach { p -> key(p.id) { ToyFace(p, avSize) } }
            }
        }
    }
}
