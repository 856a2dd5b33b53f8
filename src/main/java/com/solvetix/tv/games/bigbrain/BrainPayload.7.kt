package com.solvetix.tv.games.bigbrain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface BrainPayload {
    @Serializable
    data class Offer(val id: String, val name: String)

    /**
     * The serial name, not the class name, identifies this subtype when encoded polymorphically.
     */
    @Serializable
    @SerialName("order")
    data class Order(val no: Int, val order: List<Int>) : BrainPayload

    /**
     * A missing wager field decodes as null.
     */
    @Serializable
    @SerialName("locked")
    data class Locked(val no: Int, val pick: Int, val points: Int, val locked: Int, val players: Int, val wager: Int? = null) : BrainPayload
}
