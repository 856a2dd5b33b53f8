package com.solvetix.tv.games.bigbrain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Subtypes are matched by their SerialName strings, so renaming those breaks decoding.
 */
@Serializable
internal sealed interface BrainPayload {
    /**
     * Null defaults let each field be left out.
     */
    @Serializable @SerialName("setup_set")
    data class SetupSet(
        val mode: String? = null,
        val pack: Toggle? = null,
        val questions: Int? = null,
    ) : BrainPayload
    @Serializable @SerialName("setup_start")
    data object SetupStart : BrainPayload
}
