package com.solvetix.tv.games.arcade.party

/**
 * One layer of the sky, drawn from [image].
 */
data class SkyLayer(
    val image: String,
    val drift: Float = 0f,
    val follow: Float = 0f,
    val bob: Float = 0f,
    val wraps: Boolean = true,
    val sample: Int = 1,
    val onCard: Boolean = true,
)
