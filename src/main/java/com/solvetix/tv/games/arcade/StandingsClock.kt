package com.solvetix.tv.games.arcade

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.withFrameMillis

/** Keeps [clock] at the seconds elapsed since the first frame; does nothing when motion is off
 *  or a fixed time is given. */
internal suspend fun standingsClock(
    motion: Boolean,
    fixed: Float?,
    clock: MutableFloatState,
) {
    if (!motion || fixed != null) return
    // The first frame is time zero, so after 1500 ms of frames the clock reads 1.5.
    val start = withFrameMillis { it }
    while (true) withFrameMillis { clock.floatValue = (it - start) / 1000f }
}
