/*
 * Callback for the clear-record key, which hands a fresh ClearScoresAction and the back focus
 * requester to performAdminAction.
 */
package com.solvetix.tv.ui

import androidx.compose.ui.focus.FocusRequester
import com.solvetix.tv.game.AdminActions
import com.solvetix.tv.game.Remembered

/** The clear-scores confirm fired: perform the reset. */
internal class ClearScoresRequest(
    private val actions: AdminActions,
    private val person: Remembered,
    private val back: FocusRequester,
) : () -> Unit {
    override fun invoke() {
        // A new action object is built on each invocation.
        performAdminAction(back, ClearScoresAction(actions, person))
    }
}
