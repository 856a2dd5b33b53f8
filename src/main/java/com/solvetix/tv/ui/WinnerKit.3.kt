package com.solvetix.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.solvetix.tv.state.Player

/** A ranked winner card: a glass panel with a medal, the player's face and name, the score,
 *  and either a detail line or a drawn progress bar with an optional label. */
@Composable
fun WinnerBadge(
    player: Player,
    score: Int,
    rank: Int,
    segments: Int,
    modifier: Modifier = Modifier,
    label: String? = null,
    detail: String? = null,
    progress: () -> Float = { 1f },
) {
    val color = winnerColor(player)
    // Only ranks 2 and 3 get fixed medal colours. Rank 1 and any other rank use the player's
    // colour.
    val medal = when (rank) {
        2 -> Color(0xFFDCE8F4)
        3 -> Color(0xFFDB9B6D)
        else -> color
    }
    // The card is 32dp taller with a detail line, leaving room for its 38dp text row under the
    // 44dp name row.
    Box(
        modifier
            .height(if (detail == null) 100.dp else 132.dp)
            .winnerGlass(color)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Row(
            Modifier.fillMaxWidth().align(Alignment.TopStart),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top,
        ) {
            WinnerMedallion(
                when (rank) {
                    // Ranks 1 to 3 read as ordinals. Anything else shows the bare number, so rank
                    // 4 shows "4".
                    1 -> "1st"; 2 -> "2nd"; 3 -> "3rd"; else -> rank.toString()
                },
                medal,
                Modifier.size(64.dp),
            )
            WinnerFace(player, 60.dp)
            WinnerText(player.name, Modifier.weight(1f).height(44.dp), 36)
            // With a detail line the score sits up here beside the name, because the bottom row
            // holds the detail instead. Without one, the score goes beside the bar at the bottom,
            // so it is shown exactly once.
            if (detail != null) {
                WinnerText(score.toString(), Modifier.width(112.dp).height(44.dp), 36, color)
            }
        }
        if (detail != null) {
            Row(
                Modifier.fillMaxWidth().align(Alignment.BottomStart),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top,
            ) {
                WinnerText(detail, Modifier.weight(1f).height(38.dp), 28, SolvetixColors.orange)
                if (label != null) WinnerText(label, Modifier.width(120.dp).height(38.dp), 28, SolvetixColors.onBgDim)
            }
        } else {
            Row(
                Modifier.fillMaxWidth().height(40.dp).align(Alignment.BottomStart),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                // The bar takes whatever width is left after the label and the 112dp score.
                androidx.compose.foundation.Canvas(Modifier.weight(1f).height(10.dp)) {
                    winnerBadgeDraw(segments, score, color, progress, this)
                }
                if (label != null) {
                    WinnerText(label, Modifier.width(100.dp), 28, SolvetixColors.onBgDim)
                }
                WinnerText(score.toString(), Modifier.width(112.dp), 36, color)
            }
        }
    }
}
