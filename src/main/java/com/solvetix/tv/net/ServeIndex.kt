/*
 * Reads the bundled controller HTML asset as UTF-8 text and returns it as an HTML response.
 */
package com.solvetix.tv.net

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext
import kotlin.text.Charsets

internal suspend fun PipelineContext<Unit, ApplicationCall>.serveIndex(server: LobbyServer) {
    // use closes the reader even if reading fails.
    val bytes = server.openAsset("controller/index.html").bufferedReader(Charsets.UTF_8).use { it.readText() }
    call.respondText(bytes, ContentType.Text.Html)
}
