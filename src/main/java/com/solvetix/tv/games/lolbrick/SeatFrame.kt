package com.solvetix.tv.games.lolbrick

import com.solvetix.tv.state.Player

/**
 * The state of one seat at a single frame of play.
 */
class SeatFrame(
    val player: Player,
    val color: Int,
    val fighter: Int,
    val grid: IntArray,
    val powers: IntArray,
    val shape: Int,
    val turn: Int,
    val px: Int,
    val py: Int,
    val landY: Int,
    val piecePower: Int,
    val piecePowerBlock: Int,
    val next: Int,
    val score: Int,
    val rows: Int,
    val place: Int,
    val alive: Boolean,
    val away: Boolean,
    val danger: Boolean,
    val shield: Boolean,
    val stash: IntArray,
    val charge: Int,
    val mods: IntArray,
    val mood: String,
    val ceiling: Int = 0,
    val collapse: Float = 0f,
    val collapseUsed: Boolean = false
)
