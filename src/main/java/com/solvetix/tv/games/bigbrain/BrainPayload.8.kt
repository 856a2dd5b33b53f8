package com.solvetix.tv.games.bigbrain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface BrainPayload {
    /**
     * "outro" is the wire discriminator, so renaming this class keeps its serialized form.
     */
    @Serializable @SerialName("outro")
    data class Outro(
        val board: List<ScoreLine>,
        val how: String? = null,
        val award: String? = null,
        val awardDetail: String? = null,
        val drinks: Boolean = false,
        val revealMs: Long = 4800
    ) : BrainPayload

    /**
     * Pack does not implement BrainPayload, so it is not a polymorphic subtype.
     */
    @Serializable data class Pack(val id: String, val name: String, val count: Int, val on: Boolean)
}
