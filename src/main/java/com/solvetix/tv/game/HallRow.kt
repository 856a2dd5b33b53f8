package com.solvetix.tv.game

import kotlinx.serialization.Serializable

/** A row of the Hall of Fame leaderboard: wins plus points and games. */
@Serializable data class HallRow(val name: String, val wins: Int, val points: Int, val games: Int)
