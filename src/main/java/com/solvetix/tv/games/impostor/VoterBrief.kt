package com.solvetix.tv.games.impostor

import kotlinx.serialization.Serializable

/**
 * Minimal player info the phone needs to render the vote grid.
 *
 * @property id stable player id.
 * @property name display name shown on the button.
 * @property colorIndex index into the shared palette.
 * @property avatarUrl optional profile photo path; null when the player has none.
 */
@Serializable
data class VoterBrief(
    val id: String,
    val name: String,
    val colorIndex: Int,
    val avatarUrl: String? = null,
)
