package com.solvetix.tv.net

import com.solvetix.tv.game.HallRow
import com.solvetix.tv.game.Profiles
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respondText

/**
 * Responds with the hall row of the profile whose key is the `token` query
 * parameter, or 404 with `{}` when the key is invalid or unknown.
 */
internal suspend fun ApplicationCall.profileRoute(server: LobbyServer) {
    // A missing token becomes an empty string and is checked like any other; only keys passing
    // validKey reach the profile lookup.
    val key = request.queryParameters["token"].orEmpty().let { if (Profiles.validKey(it)) it else null }
    val profile = key?.let { server.profiles.get(it) }
    if (profile == null) {
        // Invalid and unknown keys get the same response.
        respondText("{}", ContentType.Application.Json, HttpStatusCode.NotFound)
    } else {
        // Appended before responding, since headers go out with the body.
        response.headers.append(HttpHeaders.CacheControl, "no-store")
        respondText(
            server.json.encodeToString(
                HallRow.serializer(),
                HallRow(profile.name, profile.wins, profile.points, profile.games),
            ),
            ContentType.Application.Json,
        )
    }
}
