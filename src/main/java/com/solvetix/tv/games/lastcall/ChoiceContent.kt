/*
 * Shows one choice's text across the full width, sized by how many choices there are in total.
 */
package com.solvetix.tv.games.lastcall

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.solvetix.tv.ui.FitText
import com.solvetix.tv.ui.SolvetixColors

internal class ChoiceContent(private val choices: List<String>, private val choice: String) {
    // More than four choices get smaller, single-line text.
    @Composable
    fun BoxScope.invoke() {
        // Line height stays at 1.2 times the font size in both cases, so 32 sp gives 38.4 and 48
        // sp gives 57.6. Exactly four choices still get the large two-line style.
        FitText(
            choice,
            Modifier.fillMaxWidth(),
            SolvetixColors.onBg,
            if (choices.size > 4) 32.sp else 48.sp,
            FontWeight.ExtraBold,
            maxLines = if (choices.size > 4) 1 else 2,
            textAlign = TextAlign.Center,
            lineHeight = if (choices.size > 4) 38.4.sp else 57.6.sp,
        )
    }
}
