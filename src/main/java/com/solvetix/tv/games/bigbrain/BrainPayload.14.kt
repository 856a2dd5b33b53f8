package com.solvetix.tv.games.bigbrain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface BrainPayload {

    /**
     * These SerialName strings are the JSON type discriminators; renaming one breaks decoding on
     * the other side.
     */
    @Serializable @SerialName("sabotage_state")
    data class SabotageState(
        val open: Boolean,
        val used: Boolean,
        val targets: List<Target>,
    ) : BrainPayload

    @Serializable @SerialName("sabotaged")
    data class Sabotaged(
        val no: Int,
        val of: Int,
        val lines: List<Line>,
        val ms: Long,
    ) : BrainPayload

    /**
     * ScoreLine does not implement BrainPayload, so it is not a polymorphic payload variant.
     */
    @Serializable data class ScoreLine(val playerId: String, val score: Int)
}
