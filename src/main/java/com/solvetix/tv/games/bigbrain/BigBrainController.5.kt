package com.solvetix.tv.games.bigbrain

import com.solvetix.tv.game.OutroReveal
import com.solvetix.tv.game.SubgameContext
import com.solvetix.tv.game.SubgameController
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * Big Brain: networked trivia controller.
 */
class BigBrainController(override val ctx: SubgameContext) : SubgameController {
    private var card: BrainShuffled? = null
    internal var stopped = false
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    /**
     * Keeps join order and ignores duplicate ids; the reveal is given this same set.
     */
    private val connected = linkedSetOf<String>()
    private var special: List<BrainQuestion> = emptyList()
    private val reveal = OutroReveal(connected, ctx)

    /** Photo path for the current face question (answer or question variant), or null. */
    private fun faceImage(alt: Boolean): String? =
        card?.question?.takeIf { it.kind == "face" }?.let {
            "/games/bigbrain/photos/${it.special!!.photo}-${if (alt) "a" else "q"}.webp"
        }

    /** Serializes [payload] and sends it to player [id]; send failures are swallowed. */
    private suspend fun send(id: String, payload: BrainPayload) {
        if (stopped) return
        val raw = json.encodeToJsonElement(BrainPayload.serializer(), payload)
        // A Setup without `short` omits the key entirely.
        val outbound = if (payload is BrainPayload.Setup && payload.short == null)
            // The encoder writes null properties as explicit nulls, so the key is removed after
            // encoding.
            JsonObject(raw.jsonObject - "short") else raw
        runCatching {
            // Only Outro payloads go through the reveal, and failures there are swallowed too.
            val stamped = if (payload is BrainPayload.Outro) reveal.message(outbound) else outbound
            ctx.sendTo(id, stamped)
        }
    }

    /**
     * Iterates over a snapshot, so changes to the connected set during the loop do not affect
     * which players are told.
     */
    internal suspend fun tellAll() { connected.toList().forEach { tell(it) } }

}
