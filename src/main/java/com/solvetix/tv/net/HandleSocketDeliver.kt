/*
 * Passes a socket's text on to the server's deliver for that session.
 */
package com.solvetix.tv.net

import io.ktor.websocket.WebSocketSession

internal suspend fun LobbyServer.handleSocketDeliver(session: WebSocketSession, s: String) {
    deliver(session, s)
}
