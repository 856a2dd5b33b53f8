package com.solvetix.tv.games.arcade

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

/**
 * Only when locked is true, born is false and motion is on does the value jump to 1 and fade to 0
 * over 520 ms. Otherwise it is cleared to 0 at once.
 */
private suspend fun liveBarFlashAnimation(
    flash: Animatable<Float, AnimationVector1D>,
    locked: Boolean,
    born: Boolean,
    motion: Boolean,
) {
    if (!locked || born || !motion) { flash.snapTo(0f); return }
    flash.snapTo(1f)
    flash.animateTo(0f, tween(520))
}
