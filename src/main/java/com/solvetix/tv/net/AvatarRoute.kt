package com.solvetix.tv.net

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText

/**
 * Serves the stored JPEG avatar for the `playerId` parameter, or an empty 404.
 */
internal suspend fun ApplicationCall.avatarRoute(server: LobbyServer) {
    // A missing playerId and an unknown one both give null and the same empty 404.
    val photo = parameters["playerId"]?.let { server.avatarStore.get(it) }
    if (photo == null) {
        respondText("", status = HttpStatusCode.NotFound)
    } else {
        respondBytes(photo, ContentType.Image.JPEG)
    }
}
