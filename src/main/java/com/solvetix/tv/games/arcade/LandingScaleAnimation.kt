package com.solvetix.tv.games.arcade

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

/**
 * With motion on, the scale drops to 0.88 and springs back to 1 with a slight bounce. With motion
 * off, it jumps straight to 1.
 */
private suspend fun landingScaleAnimation(scale: Animatable<Float, AnimationVector1D>, motion: Boolean) {
    if (!motion) { scale.snapTo(1f); return }
    scale.snapTo(0.88f)
    scale.animateTo(1f, spring(dampingRatio = 0.6f, stiffness = 380f))
}
