package com.solvetix.tv.net

import io.ktor.websocket.WebSocketSession
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun LobbyServer.retire(farewell: WireMessage?, session: WebSocketSession) {
    // A null farewell closes without sending anything first.
    farewell?.let { send(session, it) }

    // The close gets at most 1.5 seconds.
    val closed = withTimeoutOrNull(CLOSE_TIMEOUT_MS) {
        closeSession(session)
    }

    // The close handshake did not finish in time, so cancel the session outright.
    if (closed == null) {
        runCatching { session.cancel() }
    }
}
