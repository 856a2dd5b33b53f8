package com.solvetix.tv.net

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText

/**
 * Serves a game's WebP artwork from `party/{key}/{name}` in the app assets.
 * Both `key` and `name` must come from the route path (query parameters of
 * those names are refused) and match a strict lowercase pattern, so no path
 * separators or traversal can reach the asset lookup; anything else, or a
 * missing asset, gets a 404.
 */
internal suspend fun ApplicationCall.partyAssetRoute(server: LobbyServer) {
    val key = parameters["key"].orEmpty()
    val name = parameters["name"].orEmpty()
    // Refusing query parameters ensures both values come from the path, because parameters merges
    // path and query values. Whole-string matches allow a key of 1–32 characters and a name of
    // 1–64 before ".webp", both starting with a letter, so no '/' or '..' can appear.
    val allowed = !request.queryParameters.contains("key") &&
        !request.queryParameters.contains("name") &&
        Regex("[a-z][a-z0-9_-]{0,31}").matches(key) &&
        Regex("[a-z][a-z0-9_-]{0,63}\\.webp").matches(name)
    val bytes = if (allowed) {
        // Any failure opening or reading the asset becomes null and a 404; use closes the stream.
        runCatching { server.openAsset("party/$key/$name").use { it.readBytes() } }.getOrNull()
    } else {
        null
    }
    if (bytes == null) {
        respondText("not found", status = HttpStatusCode.NotFound)
    } else {
        respondBytes(bytes, ContentType.parse("image/webp"))
    }
}
