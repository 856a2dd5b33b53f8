package com.solvetix.tv.games.arcade

/**
 * An award given to one player, with a title, a detail line and a value
 * shown with its unit.
 */
data class ToyAward(
    val title: String,
    val detail: String,
    val value: String,
    val unit: String,
    val playerId: String,
    val dark: Boolean = false,
)
