package com.solvetix.tv.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.structuralEqualityPolicy
import androidx.compose.ui.Modifier
import kotlin.math.roundToInt

// Points counter that fills in proportion to the elapsed share of the duration.
@Composable
fun WinnerCount(
    max: Int,
    time: () -> Long,
    start: Long,
    duration: Long,
    modifier: Modifier,
    px: Int,
    color: Long,
    bold: Boolean = false
) {
    val counted = remember(max, time, start, duration) {
        // Only a change in the rounded count triggers recomposition, not every tick. Time before
        // start shows 0, and max 100 at half the duration shows 50.
        derivedStateOf(structuralEqualityPolicy()) {
            (max * ((time() - start) / duration.toFloat()).coerceIn(0f, 1f)).roundToInt()
        }
    }
    WinnerText("${counted.value} pts", modifier, px, color, bold)
}
