package com.solvetix.tv.games.doodle

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

import com.solvetix.tv.ui.FitText

import java.util.Locale

/**
 * The letter on a word tile: upper-cased, centred, ExtraBold, with a line height of 1.2× the
 * type size.
 */
@Composable
private fun BoxScope.WordBlankLetter(c: Char, type: Float) {
    // String.uppercase can return more than one letter for a single Char, so fit-to-width on one
    // line still applies.
    FitText(
        c.toString().uppercase(),
        Modifier.fillMaxWidth(),
        /* color = */ Color(0xFF140E2B),
        fontSize = type.sp,
        weight = FontWeight.ExtraBold,
        textAlign = TextAlign.Center,
        lineHeight = (type * 1.2f).sp,
        maxLines = 1,
    )
}
