package com.solvetix.tv.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsEndOfNightScreenKt {
    /**
     * Bold "new game night" label, held once at object level and reused.
     */
    val lambda1: @Composable BoxScope.() -> Unit = {
        KeyLabel(
            text = "new game night",
            color = SolvetixColors.onBg,
            bold = true,
        )
    }
}
