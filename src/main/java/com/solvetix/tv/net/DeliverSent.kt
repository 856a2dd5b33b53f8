/*
 * Sends the text to the session as one WebSocket text frame.
 */
package com.solvetix.tv.net

import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketSession

internal suspend fun LobbyServer.deliverSent(session: WebSocketSession, text: String) : Boolean {
    return session.let { s ->
        s.send(Frame.Text(text))
        // Reached only after send returns.
        true
    }
}
