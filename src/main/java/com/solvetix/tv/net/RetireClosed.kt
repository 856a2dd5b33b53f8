/*
 * Closes the session and swallows any failure from close.
 */
package com.solvetix.tv.net

import io.ktor.websocket.WebSocketSession
import io.ktor.websocket.close

internal suspend fun closeSession(session: WebSocketSession) : Boolean {
    runCatching { session.close() }
    // The non-null result lets retire tell completion apart from its timeout.
    return true
}
