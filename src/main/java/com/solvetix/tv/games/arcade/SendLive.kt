/*
 * Extension that sends a Live payload to one named recipient.
 */
package com.solvetix.tv.games.arcade

suspend fun ArcadeController.sendLive(recipient: String, live: ArcadePayload.Live) =
    send(recipient, live)
