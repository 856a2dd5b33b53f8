package com.solvetix.tv.games.doodle

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import kotlin.comparisons.minOf

/** Preview content: the round's picture, sized to the smaller side of the box. */
@Composable
private fun BoxWithConstraintsScope.PictureMomentContent(picture: DoodleRoundStory) {
    // Square side from the shorter box edge less 6 dp; an 800×600 dp box gives 594 dp.
    Paper(
        strokes = picture.strokes,
        size = minOf(maxWidth, maxHeight) - 6.dp,
        fat = picture.curse == Curse.FAT,
        flipped = picture.curse == Curse.UPSIDE_DOWN,
        dawdling = true,
    )
}
