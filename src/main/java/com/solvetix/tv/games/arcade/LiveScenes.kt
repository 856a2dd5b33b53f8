package com.solvetix.tv.games.arcade

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.State
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.graphics.Color
import com.solvetix.tv.ui.LocalMotion
import com.solvetix.tv.ui.SolvetixColors

const val BURST_SECONDS = 1.8f

/** Frozen scene clock (ms) used while motion is off; null leaves scenes on the live clock. */
val LocalStillTime: ProvidableCompositionLocal<Long?> = staticCompositionLocalOf { null }

val FIRE = listOf(SolvetixColors.yellow, SolvetixColors.orange, SolvetixColors.pink, Color.White)

/** Current time, refreshed every frame; pinned to [LocalStillTime] when motion is off and a still time is set. */
@Composable
private fun rememberNow(): State<Long> {
    val motion = LocalMotion.current
    val still = LocalStillTime.current
    // Keyed on motion and still, so changing either restarts the producer; the initial value
    // already matches the branch taken.
    return produceState(if (motion || still == null) System.currentTimeMillis() else still, motion, still) {
        if (!motion && still != null) {
            value = still
        } else {
            while (true) {
                // Suspends until the next frame, so the clock updates once per frame instead of
                // spinning.
                withFrameMillis { }
                value = System.currentTimeMillis()
            }
        }
    }
}
