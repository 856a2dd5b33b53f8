/*
 * Replies with a fixed plain-text body whatever the path, parameters or headers, so it needs no
 * server reference or state.
 */
package com.solvetix.tv.net

import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

// Liveness probe: answers "ok".
class OkRoute {
    suspend fun handle(c: PipelineContext<Unit, ApplicationCall>): Unit = with(c) {
        call.respondText("ok")
    }
}
