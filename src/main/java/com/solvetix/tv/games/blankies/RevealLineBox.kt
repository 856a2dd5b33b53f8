/*
 * Draws one revealed line inside a box: the line's text on top, then a row beneath it. The faceUp
 * flag only changes that row, which shows either the author's avatar, name and vote count or a
 * dimmed prompt; the text is shown either way.
 */
package com.solvetix.tv.games.blankies

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solvetix.tv.state.Player
import com.solvetix.tv.ui.AvatarChip
import com.solvetix.tv.ui.FitText
import com.solvetix.tv.ui.LocalAvatars
import com.solvetix.tv.ui.SolvetixColors

// Key content for a revealed line: its text, then the author and vote count once face up.
@Composable
internal fun BoxScope.RevealLineBox(line: BlankiesController.RevealLine, faceUp: Boolean) {
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        FitText(
            line.text,
            color = SolvetixColors.onBg,
            fontSize = 32.sp,
            lineHeight = 36.sp,
            maxLines = 2,
            minScale = 1f
        )
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // While face down, the author and vote count stay hidden and only the prompt shows.
            if (faceUp) {
                // A Player is built from the line's author fields so AvatarChip can draw that
                // author.
                AvatarChip(Player(line.authorId, line.authorName, line.authorColorIndex), LocalAvatars.current, size = 32.dp)
                // weight(1f) gives the name the width left after the 32dp chip and the 64dp vote
                // column, so a long name cannot push the count off the row.
                FitText(line.authorName, modifier = Modifier.weight(1f), color = SolvetixColors.onBg, fontSize = 32.sp, maxLines = 1)
                // A fixed width with end alignment keeps the vote count right-aligned.
                FitText(line.votes.toString(), modifier = Modifier.width(64.dp), color = SolvetixColors.onBg, fontSize = 32.sp, maxLines = 1, textAlign = TextAlign.End)
            } else {
                FitText("who wrote this?", color = SolvetixColors.onBgDim, fontSize = 32.sp, maxLines = 1)
            }
        }
    }
}
