package com.solvetix.tv.net

import com.solvetix.tv.game.Remembered
import com.solvetix.tv.game.UpdateStatus
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each subtype's SerialName is the type tag sent on the wire, so changing one breaks peers while
 * renaming the class does not; fields absent when decoding take their defaults.
 */
@Serializable
sealed interface WireMessage {

    /**
     * Admin details for a companion: whether it is the admin, an optional
     * error, the remembered people, the prompt count, the version and the
     * update status.
     */
    @Serializable
    @SerialName("admin_info")
    data class AdminInfo(
        val admin: Boolean,
        val error: String? = null,
        val people: List<Remembered> = emptyList(),
        val prompts: Int = 0,
        val version: String = "",
        val update: UpdateStatus = UpdateStatus(),
    ) : WireMessage

    /**
     * Avatar data uploaded by a phone, optionally tied to a face id.
     */
    @Serializable
    @SerialName("avatar_upload")
    data class AvatarUpload(val data: String, val faceId: Int? = null) : WireMessage
}
