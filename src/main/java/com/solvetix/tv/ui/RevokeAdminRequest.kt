/*
 * Callback for the unpair key, which hands a fresh RevokeAdminAction and the back focus requester
 * to performAdminAction.
 */
package com.solvetix.tv.ui

import androidx.compose.ui.focus.FocusRequester
import com.solvetix.tv.game.AdminActions
import com.solvetix.tv.game.Remembered

/** The un-pair confirm fired: perform the revoke. */
internal class RevokeAdminRequest(
    private val actions: AdminActions,
    private val person: Remembered,
    private val back: FocusRequester,
) : () -> Unit {
    override fun invoke() {
        // A new action object is built on each invocation.
        performAdminAction(back, RevokeAdminAction(actions, person))
    }
}
