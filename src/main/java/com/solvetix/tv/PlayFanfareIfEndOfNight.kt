package com.solvetix.tv

import androidx.compose.runtime.State
import com.solvetix.tv.audio.Sfx
import com.solvetix.tv.state.GameState

/** Plays the fanfare when the lobby state marks the end of the night. */
internal fun playFanfareIfEndOfNight(state: State<GameState.LobbyState>) {
    // Plays on every call while endOfNight is true, not just once.
    if (state.value.endOfNight) Sfx.play(Sfx.Sound.FANFARE)
}
