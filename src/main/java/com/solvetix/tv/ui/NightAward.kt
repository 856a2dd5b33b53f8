package com.solvetix.tv.ui

import com.solvetix.tv.state.Player

/** An end-of-night award given to one player. */
data class NightAward(
    val title: String,
    val player: Player,
    val detail: String,
    val number: Int,
    val glyph: String,
    val compactDetail: String = detail,
)
