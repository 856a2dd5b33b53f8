package com.solvetix.tv.games.bigbrain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface BrainPayload {

    /**
     * The type tag on the wire stays "category" even if this class is renamed or moved.
     */
    @SerialName("category") @Serializable
    data class Category(val no: Int, val of: Int, val packId: String, val packName: String, val ms: Long) : BrainPayload

    // One player's row on the standings board; not a payload by itself.
    @Serializable
    data class Board(val playerId: String, val name: String, val score: Int, val rank: Int, val was: Int)

}
