package com.solvetix.tv.games.bigbrain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface BrainPayload {
    /**
     * "of" defaults to 0, so input without that field still decodes.
     */
    @Serializable @SerialName("drink")
    data class Drink(val no: Int, val names: List<String>, val you: Boolean, val ms: Long,
                     val of: Int = 0) : BrainPayload
    @Serializable @SerialName("guess")
    data class Guess(val no: Int, val value: Int) : BrainPayload
    @Serializable @SerialName("full")
    data class Full(val over: Boolean = false) : BrainPayload
}
