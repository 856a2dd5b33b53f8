package com.solvetix.tv.games.bigbrain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface BrainPayload {

    /**
     * Wire type tag; renaming it breaks decoding of existing messages.
     */
    @SerialName("pack_pick")
    @Serializable
    data class PackPick(val id: String) : BrainPayload

    @SerialName("pick")
    @Serializable
    data class Pick(val no: Int, val pick: Int) : BrainPayload
}
