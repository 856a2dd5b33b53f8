package com.solvetix.tv.ui

import androidx.compose.runtime.DisposableEffectResult
import com.solvetix.tv.audio.Sfx

/** Stops the drum roll on dispose when this board runs its own clock. */
internal class FinalBoardDisposable(private val ownClock: Boolean) : DisposableEffectResult {
    /**
     * Without its own clock, the drum roll is left untouched here.
     */
    override fun dispose() { if (ownClock) Sfx.drumroll(false) }
}
