package com.solvetix.tv.games.bigbrain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Sealed and serializable, so each payload is encoded with a class discriminator carrying its
 * SerialName, such as "setup".
 */
@Serializable
sealed interface BrainPayload {
    /** Setup state of a game. */
    @Serializable @SerialName("setup")
    data class Setup(
        val host: Boolean,
        val hostName: String,
        val mode: String,
        val packs: List<Pack>,
        val questions: Int,
        val choices: List<Int> = BRAIN_LENGTHS,
        val drinking: Boolean,
        val canStart: Boolean,
        val short: Int? = null,
    ) : BrainPayload

}
