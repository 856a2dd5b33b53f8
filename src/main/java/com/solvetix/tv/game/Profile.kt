/*
 * Serializable record of a name, counters, a timestamp and a flag; every field but name defaults
 * to zero or false.
 */
package com.solvetix.tv.game

import kotlinx.serialization.Serializable

@Serializable
data class Profile(
    val name: String,
    val games: Int = 0,
    val wins: Int = 0,
    val points: Int = 0,
    val lastSeen: Long = 0,
    val admin: Boolean = false,
)
