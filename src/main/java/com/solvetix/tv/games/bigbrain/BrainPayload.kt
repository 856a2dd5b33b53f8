package com.solvetix.tv.games.bigbrain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface BrainPayload {
    /**
     * Tagged "answers" when encoded as a BrainPayload; fields without defaults must be present
     * when decoding.
     */
    @Serializable @SerialName("answers") data class Answers(
        val no: Int, val of: Int, val q: String, val a: List<String>,
        val seconds: Int = 20, val leftMs: Long, val yours: Int?, val locked: Int, val players: Int,
        val sabotage: Curse? = null,
        val wager: Int? = null,
        val yourPoints: Int? = null,
        val kind: String? = null,
        val img: String? = null,
    ) : BrainPayload

}
