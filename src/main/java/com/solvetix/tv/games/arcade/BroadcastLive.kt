/*
 * Extension that sends a Live payload through the controller's broadcast.
 */
package com.solvetix.tv.games.arcade

suspend fun ArcadeController.broadcastLive(live: ArcadePayload.Live) =
    broadcast(live)
