package com.solvetix.tv.net

import io.ktor.websocket.CloseReason
import io.ktor.websocket.WebSocketSession
import io.ktor.websocket.close
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay

// Closes the socket if the client has not joined within the deadline.
internal suspend fun helloDeadline(joined: AtomicBoolean, session: WebSocketSession) {
    delay(HELLO_DEADLINE_MS)

    // Checked only once, so joining after this point never reopens a closed socket.
    if (joined.get()) return

    // Close errors are ignored so the deadline never throws.
    runCatching {
        session.close(
            CloseReason(CloseReason.Codes.VIOLATED_POLICY, "no hello")
        )
    }
}
