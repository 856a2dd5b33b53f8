/*
 * One player's accusation of another, serializable for phone payloads and reused to order the TV
 * reveal.
 */
package com.solvetix.tv.games.impostor

import kotlinx.serialization.Serializable

@Serializable
data class Accusation(val accuserId: String, val targetId: String)
