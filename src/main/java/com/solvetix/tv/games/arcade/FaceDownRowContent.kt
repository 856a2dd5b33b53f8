/*
 * Renders a face-down marker for use inside a Row, where one constructor height sizes the square
 * box and, through a 100.dp threshold, also picks the font bounds given to FitText.
 */
package com.solvetix.tv.games.arcade

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solvetix.tv.games.arcade.party.partyCream
import com.solvetix.tv.games.arcade.party.partyInk
import com.solvetix.tv.ui.FitText
import com.solvetix.tv.ui.localDisplay

/** Face-down badge: a single-line `?` centred on an ink circle, with text sizes picked from the height. */
private class FaceDownRowContent(private val height: Dp) {
    @Composable
    operator fun RowScope.invoke(badgeHeight: Dp) {
        // With default arguments, drawCircle is centred and its radius is half the smaller side,
        // so in this square box the circle fills it edge to edge behind the text.
        Box(
            Modifier
                .size(height)
                .drawBehind { drawCircle(partyInk) },
            contentAlignment = Alignment.Center,
        ) {
            // The font bounds switch at 100.dp: a height of 120.dp gives 64 to 80 sp, while 72.dp
            // gives 36 to 45 sp.
            FitText(
                text = "?", maxFontSize = if (height >= 100.dp) 80.sp else 45.sp,
                color = partyCream, fontWeight = FontWeight.ExtraBold,
                fontFamily = localDisplay.current, minFontSize = if (height >= 100.dp) 64.sp else 36.sp,
                maxLines = 1,
            )
        }
    }
}
