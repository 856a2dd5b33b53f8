package com.solvetix.tv.games.arcade

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.withFrameMillis

/**
 * While the clock is running this never returns; only cancelling the caller stops it.
 */
private suspend fun playScreenClockAnimation(motion: Boolean, clock: Animatable<Float, AnimationVector1D>, s: ArcadeController.ScreenState.Play) {
    if (ArcadeController.clockNow(motion, s) >= 1f) {
        // Already at the end: settle at full.
        if (motion) clock.animateTo(1f, tween(350))
        else clock.snapTo(1f)
    } else {
        // Wait for the first frame before tracking.
        withFrameMillis { }
        // Follow the current clock value once per frame.
        while (true) {
            // Snapping keeps the value exactly on the clock each frame with no easing lag.
            clock.snapTo(ArcadeController.clockNow(motion, s))
            withFrameMillis { }
        }
    }
}
