/*
 * Serves a font file named by the route's name parameter. The name must match FONT_NAME; the bytes
 * are then read from the server's fonts asset folder and sent as font/ttf. A name that doesn't
 * match and a failed read both produce the same 404 text reply.
 */
package com.solvetix.tv.net

import com.solvetix.tv.net.FONT_NAME
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

internal class FontRouteHandler(private val server: LobbyServer) {
    suspend operator fun PipelineContext<Unit, ApplicationCall>.invoke(unit: Unit) {
        val call: PipelineContext<Unit, ApplicationCall> = this
        val name = call.call.parameters["name"].orEmpty()
        // runCatching turns a missing or unreadable asset into null, so it ends in the 404 branch
        // instead of throwing.
        val bytes = if (FONT_NAME.matches(name)) runCatching { server.openAsset("fonts/$name").use { it.readBytes() } }.getOrNull() else null
        if (bytes == null) call.call.respondText("not found", status = HttpStatusCode.NotFound)
        else {
            // 604800 seconds is seven days of public caching.
            call.call.response.headers.append(HttpHeaders.CacheControl, "public, max-age=604800")
            call.call.respondBytes(bytes, ContentType("font", "ttf"))
        }
    }
}
