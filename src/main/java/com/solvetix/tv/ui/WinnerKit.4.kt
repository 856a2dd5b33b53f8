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
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth
import androidx.compose.ui.unit.dp
import com.solvetix.tv.state.Player

private fun DrawScope.winnerBadgeFill(total: Int, done: Int, color: Color, fraction: () -> Number) {
    // A zero or negative total draws nothing, which also avoids dividing by zero.
    if (total <= 0) return
    // Clamping makes done above total draw a full bar and negative done draw nothing; e.g. done 3
    // of total 4 with fraction() 0.5 fills 0.375 of the width.
    val ratio = (done.toFloat() / total.toFloat()).coerceIn(0f, 1f)
    val radius = 8.dp.toPx()
    // The dark track is drawn first so the coloured fill paints over it.
    drawRoundRect(color = Color(0xFF070410), cornerRadius = CornerRadius(radius))
    drawRoundRect(
        color = color,
        topLeft = Offset.Zero,
        size = Size(size.width * ratio * fraction().toFloat(), size.height),
        cornerRadius = CornerRadius(radius),
    )
}

@Composable
fun WinnerSharedLast(players: List<Player>, score: Int, place: Int, roast: String, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .height(132.dp)
            .winnerGlass(SolvetixColors.orange)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().align(Alignment.TopStart),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Places past third show as the bare number.
            val rank = when (place) {
                1 -> "1st"
                2 -> "2nd"
                3 -> "3rd"
                else -> place.toString()
            }
            WinnerMedallion(rank, SolvetixColors.orange, Modifier.size(64.dp))
            Layout(
                content = { players.forEach { player -> WinnerFace(player, 60.dp) } },
                modifier = Modifier.weight(1f).height(60.dp),
                measurePolicy = WinnerSharedLastMeasurePolicy,
            )
            WinnerText(score.toString(), Modifier.width(112.dp).height(44.dp), 36, SolvetixColors.orange)
        }
        WinnerText(roast, Modifier.fillMaxWidth().height(38.dp).align(Alignment.BottomStart), 28, SolvetixColors.orange)
    }
}

// Lays the player faces out side by side from the start edge.
private val WinnerSharedLastMeasurePolicy = MeasurePolicy { measurables, constraints ->
    val placeables = measurables.map { measurable ->
        measurable.measure(constraints.copy(minWidth = 0, minHeight = 0))
    }
    // Width is the summed face widths clamped to the constraints; three 60dp faces ask for 180dp.
    val width = constraints.constrainWidth(placeables.sumOf { placeable -> placeable.width })
    // An empty player list gives height 0 before clamping.
    val height = constraints.constrainHeight(placeables.maxOfOrNull { placeable -> placeable.height } ?: 0)

    layout(width, height) {
        var x = 0
        placeables.forEach { placeable ->
            placeable.placeRelative(x, 0)
            // Faces abut with no gap, since x advances by each width only.
            x += placeable.width
        }
    }
}
