package com.solvetix.tv.games.bigbrain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Subtypes are encoded polymorphically, tagged with a type discriminator.
 */
@Serializable
interface BrainPayload {
    /**
     * "reveal" is this subtype's discriminator; changing it breaks decoding, renaming the class
     * does not. Fields with defaults may be omitted.
     */
    @SerialName("reveal")
    @Serializable
    data class Reveal(
        val no: Int,
        val of: Int,
        val q: String,
        val a: List<String>,
        val right: Int,
        val yours: Int?,
        val points: Int,
        val total: Int,
        val rank: Int,
        val was: Int,
        val players: Int,
        val fact: String,
        val missed: List<String>,
        val sabotage: SabotageState? = null,
        val wager: Int? = null,
        val bets: List<BrainPayload.Bet>? = null,
        val kind: String? = null,
        val img: String? = null,
        val credit: String? = null,
    ) : BrainPayload
}
