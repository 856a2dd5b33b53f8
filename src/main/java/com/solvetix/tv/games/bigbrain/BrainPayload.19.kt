package com.solvetix.tv.games.bigbrain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Tagged union of game messages; each variant is told apart by its `@SerialName`.
 */
@Serializable
sealed interface BrainPayload {
    // ---- Wagering ----
    @Serializable
    @SerialName("wager_set")
    data class WagerSet(val no: Int, val bet: Int) : BrainPayload

    /**
     * The "wager_count" tag is the wire discriminator, so renaming it stops messages carrying the
     * old tag from decoding.
     */
    @Serializable
    @SerialName("wager_count")
    data class WagerCount(val locked: Int, val players: Int) : BrainPayload

    /**
     * Carries the same counts as WagerCount, plus the bet.
     */
    @Serializable
    @SerialName("wager_locked")
    data class WagerLocked(val bet: Int, val locked: Int, val players: Int) : BrainPayload

}
