package com.solvetix.tv.net

import com.solvetix.tv.game.SubgameRegistry
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext
import kotlin.io.use

/** Serves subgame bundle files for a registered game id from the server's assets.
 *  Locked down to the two known segments: the id is checked against the registry and the
 *  path is sanitized; a `gameId` or `path` query param is rejected outright.
 *  Cacheable file types get a 1-day cache header. */
class GameAssetRoute(private val server: LobbyServer) {
    suspend fun handle(c: PipelineContext<Unit, ApplicationCall>): Unit = with(c) {
        // Reject any `path` or `gameId` query param so only the path segments are used.
        if (call.request.queryParameters.contains("gameId") ||
            call.request.queryParameters.contains("path")) {
            call.respondText("bad request", status = HttpStatusCode.BadRequest); return@with
        }
        val gameId = call.parameters["gameId"]
            ?: return@with call.respondText("missing game id", status = HttpStatusCode.BadRequest)
        if (SubgameRegistry.byId(gameId) == null) {
            call.respondText("no such game", status = HttpStatusCode.NotFound); return@with
        }
        val joined = (call.parameters.getAll("path") ?: emptyList()).joinToString("/")
        // With no path segments the game's index.html is served without passing through the
        // sanitizer; any other path that the sanitizer rejects with null answers 400.
        val safe = if (joined.isEmpty()) "index.html" else server.sanitizeGameAssetPath(joined)
            ?: return@with call.respondText("bad path", status = HttpStatusCode.BadRequest)
        // Any failure to open or read this asset, not only a missing file, answers 404 rather than
        // 500.
        val logical = "games/$gameId/$safe"
        // Per-request open, never cached as a stream: the .use closes it as soon as its bytes are read.
        val bytes = try { server.openAsset(logical).use { it.readBytes() } } catch (_: Throwable) { null }
            ?: return@with call.respondText("not found", status = HttpStatusCode.NotFound)
        // A name without a dot yields the whole lowercased name, so "README" gives "readme".
        val ext = safe.substringAfterLast('.').lowercase()
        // Cacheable file types get a one-day public cache.
        if (ext in server.CACHED_GAME_FILES) {
            // 86400 seconds is 24 × 60 × 60, one day.
            call.response.headers.append(HttpHeaders.CacheControl, "public, max-age=86400")
        }
        call.respondBytes(bytes, server.contentTypeFor(safe))
    }
}
