/*
 * Wraps the revoke-admin call for one player as a no-argument function value.
 */
package com.solvetix.tv.ui

import com.solvetix.tv.game.AdminActions
import com.solvetix.tv.game.Remembered

/** Revokes admin for this person. */
internal class RevokeAdminAction(
    private val actions: AdminActions,
    private val person: Remembered,
) : () -> Unit {
    override fun invoke() {
        // Only the player's ref is passed to revokeAdmin.
        actions.revokeAdmin(person.ref)
    }
}
