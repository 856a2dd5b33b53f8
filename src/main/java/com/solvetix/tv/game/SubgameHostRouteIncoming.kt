package com.solvetix.tv.game

import com.solvetix.tv.net.WireMessage

/**
 * Forwards one envelope's payload to the game, but only if [stillTheirs]
 * still holds for its sender.
 */
internal suspend fun SubgameController.routeIncoming(
    stillTheirs: suspend () -> Boolean,
    playerId: String,
    envelope: WireMessage.GameMessage,
) {
    // Checked just before delivery; when it is false, the payload is dropped silently.
    if (stillTheirs()) onMessage(playerId, envelope.payload)
}
