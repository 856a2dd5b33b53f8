package com.solvetix.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.dp

@Composable
fun WinnerMomentCard(
    label: String,
    text: String,
    modifier: Modifier = Modifier,
    content: (@Composable BoxScope.() -> Unit)? = null,
) {
    val violet = SolvetixColors.violet
    // Stripe width. Its corner radius is half of it (6dp gives 3dp), so both stripe ends are fully
    // rounded. The 20dp start padding keeps the text clear of it.
    val stripe = 6.dp
    val glass = modifier
        .winnerGlass(violet)
        .drawBehind {
            // Coloured stripe along the left edge of the card.
            drawRoundRect(violet, size = Size(stripe.toPx(), size.height), cornerRadius = CornerRadius(stripe.toPx() / 2))
        }
    // With a content slot, an empty text line is skipped; without one, both lines are always laid
    // out, even when text is empty.
    if (content != null) {
        // Card with the message and a content slot to its right, vertically centered.
        Row(
            modifier = glass.padding(start = 20.dp, end = 8.dp, top = 6.dp, bottom = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the message whatever width is left after the square slot.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start) {
                WinnerText(label, Modifier.fillMaxWidth(), 28, violet)
                if (text.isNotEmpty()) {
                    WinnerText(text, Modifier.fillMaxWidth(), 36)
                }
            }
            // Content slot: fills the row's height at a 1:1 aspect ratio.
            Box(Modifier.fillMaxHeight().aspectRatio(1f), contentAlignment = Alignment.TopStart) {
                content()
            }
        }
    } else {
        Column(modifier = glass.padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            WinnerText(label, Modifier.fillMaxWidth(), 28, violet)
            WinnerText(text, Modifier.fillMaxWidth(), 36)
        }
    }
}
