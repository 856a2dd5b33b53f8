package com.solvetix.tv.state

import kotlinx.serialization.Serializable

/** A table seat. avatarUrl and faceId are optional and default to null. */
@Serializable
data class Player(
    val id: String,
    val name: String,
    val colorIndex: Int,
    val avatarUrl: String? = null,
    val faceId: Int? = null,
)
