package com.solvetix.tv

import androidx.compose.runtime.MutableState
import com.solvetix.tv.game.SubgameController
import kotlinx.coroutines.delay

/**
 * Disarms the exit: immediately when no subgame is live, otherwise 4 s after it was armed.
 */
internal suspend fun disarmExitAfterDelay(liveController: SubgameController?, exitArmed: MutableState<Boolean>) {
    if (liveController == null) exitArmed.value = false
    else if (exitArmed.value) {
        // Waits 4 s, then clears the flag without checking it again, even if it was re-armed
        // meanwhile.
        delay(4000L)
        exitArmed.value = false
    }
}
