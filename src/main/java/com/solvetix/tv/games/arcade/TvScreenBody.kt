package com.solvetix.tv.games.arcade

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

/** The screen content drawn inside the party sky backdrop. */
@Composable
internal fun BoxScope.TvScreenBody(shell: @Composable () -> Unit) {
    // Draws shell as given, adding nothing of its own.
    shell()
}
