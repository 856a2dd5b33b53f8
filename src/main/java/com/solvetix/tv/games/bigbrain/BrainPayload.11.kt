package com.solvetix.tv.games.bigbrain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface BrainPayload {

    /**
     * Trailing fields default to null so payloads lacking them still decode.
     */
    @Serializable
    @SerialName("question")
    data class Question(
        val no: Int,
        val of: Int,
        val packName: String,
        val q: String,
        val readMs: Long,
        val sabotage: Curse? = null,
        val wager: Int? = null,
        val kind: String? = null,
        val img: String? = null,
    ) : BrainPayload

    @Serializable
    @SerialName("reveal")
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
        val bets: List<Bet>? = null,
        val kind: String? = null,
        val img: String? = null,
        val credit: String? = null,
    ) : BrainPayload

}
