package com.solvetix.tv.games.bigbrain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface BrainPayload {
    /**
     * Serialized with class discriminator "letter" when encoded polymorphically as BrainPayload.
     */
    @Serializable @SerialName("letter")
    data class Letter(val no: Int, val clue: Int, val letter: String) : BrainPayload

    /**
     * Not a BrainPayload variant; a missing victimId decodes as null.
     */
    @Serializable
    data class Line(val byName: String, val victimName: String, val kind: String, val victimId: String? = null)
}
