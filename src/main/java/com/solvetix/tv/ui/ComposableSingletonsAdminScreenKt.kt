/*
 * Holds one shared lazy-list item lambda that shows the placeholder "nobody yet" through AdminText
 * at size 32 with 16 dp padding.
 */
package com.solvetix.tv.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsAdminScreenKt {
    val lambda1: @Composable LazyItemScope.() -> Unit = {
        AdminText(
            text = "nobody yet",
            modifier = Modifier.padding(16.dp),
            size = 32,
        )
    }
}
