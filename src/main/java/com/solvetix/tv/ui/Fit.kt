package com.solvetix.tv.ui

import androidx.compose.ui.text.TextLayoutResult

/** One candidate text size and its layout metrics. */
private class Fit(
    val layout: TextLayoutResult,
    val scale: Float,
    val height: Int,
    val drop: Float,
)
