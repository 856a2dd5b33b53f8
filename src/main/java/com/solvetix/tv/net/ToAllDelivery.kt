package com.solvetix.tv.net

import io.ktor.websocket.WebSocketSession

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ToAllDelivery(
    private val to: List<WebSocketSession>,
    private val server: LobbyServer,
    private val text: String,
) {
    // Delivers the text to every session in its own child coroutine.
    suspend fun CoroutineScope.invoke() {
        // Returns once every delivery is launched, not finished; deliveries run concurrently in
        // the receiver scope.
        to.forEach { session ->
            launch {
                server.deliver(session, text)
            }
        }
    }
}
