package com.solvetix.tv.games.bigbrain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface BrainPayload {


    /** Request to sabotage the player [victimId] with the given [kind]. */
    @Serializable @SerialName("sabotage")
    data class Sabotage(val victimId: String, val kind: String) : BrainPayload

    /** Sabotage was refused, with a [reason]. */
    @Serializable @SerialName("sabotage_no")
    data class SabotageNo(val reason: String) : BrainPayload

    /** Sabotage was accepted. */
    @Serializable @SerialName("sabotage_ok")
    data class SabotageOk(val victimId: String, val victimName: String, val kind: String) : BrainPayload

}
