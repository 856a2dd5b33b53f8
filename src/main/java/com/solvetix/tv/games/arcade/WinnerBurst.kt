package com.solvetix.tv.games.arcade

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween

/**
 * Moves burstAge to 2.3 and suspends until it gets there.
 */
internal suspend fun winnerBurst(
    motion: Boolean,
    burstAge: Animatable<Float, AnimationVector1D>,
) {
    // With motion on, this is a linear 2000ms tween; with motion off, it snaps instantly to the
    // same end value.
    if (motion) burstAge.animateTo(
        2.3f,
        tween(2000, easing = LinearEasing)
    ) else burstAge.snapTo(2.3f)
}
