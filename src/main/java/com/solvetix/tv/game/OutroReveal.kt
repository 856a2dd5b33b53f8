package com.solvetix.tv.game

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/** Stamps the milliseconds until the outro reveal onto outro messages.
 *
 *  Holds the deadline from the latest [begin].
 */
class OutroReveal(private val now: () -> Long) {
    private var revealAt = 0L

    /** Start a beat: the reveal is [delayMs] from now. */
    fun begin(delayMs: Long) { revealAt = now() + delayMs }

    /** [payload] with the remaining milliseconds added as "revealMs" (0 if already elapsed). */
    fun message(payload: JsonElement): JsonElement {
        // Clamped so a late call never reports a negative delay: a reveal at 5000 read at 5200
        // gives 0.
        val remaining = (revealAt - now()).coerceAtLeast(0L)
        // The payload must be a JSON object or this throws, and an existing "revealMs" key is
        // replaced.
        return JsonObject(payload.jsonObject + ("revealMs" to JsonPrimitive(remaining)))
    }
}
