package com.solvetix.tv.net

import io.ktor.server.plugins.origin
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.websocket.CloseReason
import io.ktor.websocket.close
import java.util.concurrent.atomic.AtomicInteger

class SocketSessionHandler(private val server: LobbyServer) {
    suspend fun handle(sess: DefaultWebSocketServerSession): Unit = with(sess) {
        // Reserve a global slot first, with a cap of MAX_SOCKETS; every refusal below gives the slot back.
        if (server.openSockets.incrementAndGet() > MAX_SOCKETS) {
            server.openSockets.decrementAndGet()
            close(CloseReason(CloseReason.Codes.TRY_AGAIN_LATER, "full")); return
        }
        // Per-IP cap on top of the global one. Loopback and an unknown (empty) address are
        // exempt. The map is purged as sockets close.
        val ip = try { call.request.origin.remoteHost } catch (_: Throwable) { "" }
        val trusted = ip.isEmpty() || ip == "127.0.0.1" || ip == "localhost" || ip == "::1" ||
            ip == "0:0:0:0:0:0:0:1"
        var admitted = trusted
        if (!trusted) {
            // An address already holding MAX_SOCKETS_PER_SOURCE sockets is refused. admitted turns true only when its
            // counter is actually bumped.
            server.socketsFrom.compute(ip) { _, c ->
                val counter = c ?: AtomicInteger()
                if (counter.get() < MAX_SOCKETS_PER_SOURCE) {
                    counter.incrementAndGet(); admitted = true
                }
                counter
            }
        }
        if (!admitted) {
            server.openSockets.decrementAndGet()
            close(CloseReason(CloseReason.Codes.TRY_AGAIN_LATER, "full")); return
        }
        try { server.handleSocket(this) }
        finally {
            server.openSockets.decrementAndGet()
            // Drop the entry at zero so the map keeps only addresses with open sockets.
            if (!trusted) server.socketsFrom.compute(ip) { _, c ->
                if (c == null || c.decrementAndGet() <= 0) null else c
            }
        }
    }
}
