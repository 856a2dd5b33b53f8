package com.solvetix.tv.games.bigbrain

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

/**
 * Emits no UI, for places where a screen must render nothing.
 */
@Composable
private fun BoxScope.BrainScreensEmpty() {
    // Draws nothing.
}
