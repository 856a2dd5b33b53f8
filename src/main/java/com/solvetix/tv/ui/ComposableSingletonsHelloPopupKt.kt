/*
 * Holds one shared composable lambda for content inside a Box that draws the label "ok" in
 * extra-bold 22 sp text coloured SolvetixColors.bgDeep.
 */
package com.solvetix.tv.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

internal object ComposableSingletonsHelloPopupKt {
    val lambda1: @Composable BoxScope.() -> Unit = {
        Text(
            text = "ok",
            color = SolvetixColors.bgDeep,
            fontSize = 22.sp,
            fontWeight = FontWeight.ExtraBold,
        )
    }
}
