/*
 * Encodes the profile store's current hall rows with the server's JSON instance and sends them
 * marked as not cacheable.
 */
package com.solvetix.tv.net

import com.solvetix.tv.game.HallRow
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respondText
import kotlinx.serialization.builtins.ListSerializer

/** Responds with the current hall rows as uncached JSON. */
internal suspend fun ApplicationCall.hallRoute(server: LobbyServer) {
    // The header is added before responding, so that each poll fetches fresh rows.
    response.headers.append(HttpHeaders.CacheControl, "no-store")
    // `hall.value` is read once, so the response reflects the rows at that moment.
    respondText(
        server.json.encodeToString(ListSerializer(HallRow.serializer()), server.profiles.hall.value),
        ContentType.Application.Json,
    )
}
