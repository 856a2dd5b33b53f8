package com.solvetix.tv.ui

import androidx.compose.ui.text.TextLayoutResult

/**
 * Pairs a text layout with its height and a float drop.
 */
internal class DockText(
    val layout: TextLayoutResult,
    val height: Float,
    val drop: Float,
)
