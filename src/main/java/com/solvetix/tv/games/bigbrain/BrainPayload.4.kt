package com.solvetix.tv.games.bigbrain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface BrainPayload {
    /**
     * "count" is the serialized type tag, so renaming the class keeps the wire format.
     */
    @Serializable @SerialName("count")
    data class Count(val no: Int, val locked: Int, val players: Int) : BrainPayload

    /**
     * Nullable fields default to null, so input may omit them.
     */
    @Serializable
    data class Curse(
        val kind: String,
        val byName: String,
        val order: List<Int>? = null,
        val atMs: Long? = null,
        val hide: Int? = null,
        val untilLeftMs: Long? = null,
    )
}
