package com.solvetix.tv.games.bigbrain

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

/**
 * Draws a "?" label in the dim colour.
 */
@Composable
private fun BoxScope.BrainRoundUnknownLabel() { Label("?", 80, 66, 105, 64, dim, true) }
