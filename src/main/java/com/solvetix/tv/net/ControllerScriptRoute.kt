/*
 * Serves a controller script from the server's assets as JavaScript, only when the name is listed
 * in CONTROLLER_SCRIPTS; every other request gets a plain 404.
 */
package com.solvetix.tv.net

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext
import kotlin.io.use

class ControllerScriptRoute(private val server: LobbyServer) {
    suspend fun handle(c: PipelineContext<Unit, ApplicationCall>): Unit = with(c) {
        val name = call.parameters["name"] ?: ""
        // A name query parameter is refused so the name comes only from the path, and any read
        // failure also yields null, so it answers 404.
        val body = if (call.request.queryParameters.contains("name") || name !in CONTROLLER_SCRIPTS) null
            else try { server.openAsset("controller/$name").bufferedReader(Charsets.UTF_8).use { it.readText() } } catch (_: Throwable) { null }
        if (body == null) call.respondText("not found", status = HttpStatusCode.NotFound)
        else call.respondText(body, ContentType.Text.JavaScript)
    }
}
