package com.solvetix.tv.games.bigbrain

import kotlinx.serialization.Serializable

/**
 * Serialized with a class discriminator identifying the subtype.
 */
@Serializable
sealed interface BrainPayload {

    /**
     * A missing playerId decodes as null.
     */
    @Serializable
    data class Award(val title: String, val name: String, val detail: String, val playerId: String? = null)

    @Serializable
    data class Bet(val name: String, val bet: Int, val delta: Int)
}
