package com.solvetix.tv.games.doodle

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solvetix.tv.ui.FitText
import com.solvetix.tv.ui.SolvetixColors

/** One line in the guess feed: <name> <text> (or "got it!"/"is so close"). */
private @Composable
fun FeedLineRow(line: DoodleScreen.FeedLine) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
        // Fixed name column so every guess starts at the same x, however long or short the name.
        FitText(line.player.name, Modifier.width(280.dp), SolvetixColors.onBg, fontSize = 32.sp, maxLines = 1)
        // A null text marks a status line; close picks "is so close", otherwise "got it!".
        val text = line.text ?: if (line.close) "is so close" else "got it!"
        // 38.4 sp is 1.2 × 32 sp.
        FitText(text, Modifier.weight(1f), SolvetixColors.onBg, fontSize = 32.sp, lineHeight = 38.4.sp, maxLines = 2)
    }
}
