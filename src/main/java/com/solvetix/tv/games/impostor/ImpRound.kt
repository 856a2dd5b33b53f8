/*
 * Summary of one finished round, kept in the controller's story list and passed to the finale
 * story when the game ends.
 */
package com.solvetix.tv.games.impostor

data class ImpRound(
    val impostorId: String,
    val task: String,
    val accusations: Map<String, String>, // accuserId -> targetId
    val caught: Boolean,
    val witnesses: Int
)
