package com.solvetix.tv.net

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText

/**
 * Serves a cast asset from `cast/` in the app assets. The `name` must come from
 * the route path (a query parameter of that name is refused) and must be either
 * `cast.json` or one of the `h00.webp`..`h23.webp` artworks; anything else, or a
 * missing asset, gets a 404.
 */
internal suspend fun ApplicationCall.castAssetRoute(server: LobbyServer) {
    val name = parameters["name"].orEmpty()
    // Ktor's parameters merges path and query values, so a query "name" is refused to be sure the
    // value came from the path. matches needs the whole string to fit, allowing only h00 to h23.
    val allowed = !request.queryParameters.contains("name") &&
        (name == "cast.json" || Regex("h(?:0[0-9]|1[0-9]|2[0-3])\\.webp").matches(name))
    val bytes = if (allowed) {
        // Any failure opening or reading the asset, such as a missing file, becomes null and thus
        // a 404.
        runCatching { server.openAsset("cast/$name").use { it.readBytes() } }.getOrNull()
    } else {
        null
    }
    if (bytes == null) {
        respondText("not found", status = HttpStatusCode.NotFound)
    } else {
        val type = if (name == "cast.json") ContentType.Application.Json else ContentType.parse("image/webp")
        respondBytes(bytes, type)
    }
}
