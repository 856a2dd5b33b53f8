package com.solvetix.tv.net

import com.solvetix.tv.game.Remembered
import com.solvetix.tv.game.UpdateStatus

/**
 * Stateless: every call returns Unit at once, whatever arguments are passed.
 */
internal object RememberedStatusHandler {
    // Only signals that one of the inputs changed; the values themselves are ignored.
    suspend operator fun invoke(@Suppress("UNUSED_PARAMETER") list: List<Remembered>, @Suppress("UNUSED_PARAMETER") status: UpdateStatus, @Suppress("UNUSED_PARAMETER") week: Int) {}
}
