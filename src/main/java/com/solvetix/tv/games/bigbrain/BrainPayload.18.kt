package com.solvetix.tv.games.bigbrain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Polymorphic broadcast payload. Only the wager variant implements this interface
 * and is serialized under the name "wager".
 */
@Serializable
internal sealed interface BrainPayload {

    /**
     * Nested here but not a subtype of BrainPayload, so it is encoded alone, without a
     * discriminator.
     */
    @Serializable
    data class Toggle(val id: String, val on: Boolean)

    /**
     * When the field is absent from incoming JSON, step decodes as 10.
     */
    @Serializable
    @kotlinx.serialization.SerialName("wager")
    data class Wager(
        val no: Int,
        val of: Int,
        val packId: String,
        val packName: String,
        val score: Int,
        val max: Int,
        val step: Int = 10,
        val ms: Long,
        val leftMs: Long,
        val yours: Int?,
        val locked: Int,
        val players: Int,
    ) : BrainPayload
}
