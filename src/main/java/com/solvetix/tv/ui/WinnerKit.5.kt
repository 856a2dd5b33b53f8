package com.solvetix.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.solvetix.tv.state.Player

// Award card: a glyph and title strip on a dark rounded background, then the winner's
// face and name, then a detail line, all inside a glass panel tinted with the winner's colour.
@Composable
fun WinnerAwardCard(
    glyph: String,
    title: String,
    player: Player?,
    detail: String,
    modifier: Modifier = Modifier,
) {
    // With no player the accent falls back to violet; the glass tint, glyph and title colour all
    // follow this one value.
    val accent = if (player != null) winnerColor(player) else SolvetixColors.violet
    // SpaceBetween only spreads the three parts apart when the caller's modifier makes the card
    // taller than its content.
    Column(
        modifier = modifier
            .winnerGlass(accent)
            .padding(10.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0xFF151026), RoundedCornerShape(10.dp)),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The strip's background has no padding of its own, so this spacer keeps the glyph off
            // the rounded left edge.
            Spacer(Modifier.width(4.dp))
            WinnerGlyph(glyph, accent, modifier = Modifier.size(24.dp))
            // The weight gives the title all width left after the glyph; the end padding keeps it
            // off the rounded right edge.
            WinnerText(
                text = title,
                modifier = Modifier
                    .weight(1f)
                    .padding(end = 8.dp),
                size = 30,
                color = accent,
                sizeMargin = 20,
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // With no player the face is skipped, so the name text takes the whole row through its
            // weight and reads "the room".
            if (player != null) {
                WinnerFace(
                    player = player,
                    size = 52.dp,
                )
            }
            WinnerText(
                text = player?.name ?: "the room",
                modifier = Modifier.weight(1f),
                size = 34,
                sizeMargin = 20,
            )
        }
        WinnerText(
            text = detail,
            modifier = Modifier.fillMaxWidth(),
            size = 28,
            color = SolvetixColors.onBgDim,
            sizeMargin = 18,
        )
    }
}
