package com.solvetix.tv.games.bigbrain

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

/**
 * Draws the fixed "big brain time" title in cyan.
 */
@Composable
private fun BoxScope.BigBrainTimeLabel() { Label("big brain time", 16, 10, 212, 32, cyan, true) }
