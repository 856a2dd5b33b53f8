package com.solvetix.tv.games.bigbrain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface BrainPayload {
    /**
     * The wire discriminator is "standings", so renaming this class keeps the format. Nullable
     * fields default to null, so absent keys still decode.
     */
    @Serializable @SerialName("standings")
    data class Standings(
        val no: Int, val of: Int, val board: List<Board>, val ms: Long,
        val sabotage: SabotageState? = null,
        val half: Boolean? = null,
        val awards: List<Award>? = null,
    ) : BrainPayload

    @Serializable
    data class Target(val playerId: String, val name: String, val taken: Boolean)
}
