package com.solvetix.tv.games.doodle

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.solvetix.tv.ui.KeyFace
import com.solvetix.tv.ui.SolvetixColors

/** One letter tile of the word blanks: a yellow key face holding the letter. */
@Composable
private fun WordBlankTile(tile: Dp, c: Char, type: Float) {
    // Square tile drawn as a static key: pressed and focused are always false.
    KeyFace(
        modifier = Modifier.size(tile),
        tint = SolvetixColors.yellow,
        shade = Color(0xFF77541B),
        btnKey = SolvetixColors.yellow,
        shadowOffset = 10.dp,
        padH = 4.dp,
        pressed = false,
        focused = false,
    ) {
        // The letter spans the tile width inside the 4 dp side padding.
        WordBlankLetter(c, type)
    }
}
