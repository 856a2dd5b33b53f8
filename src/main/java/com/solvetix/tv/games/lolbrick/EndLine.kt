/*
 * Bundles a player with colour, fighter, score, rows and place values.
 */
package com.solvetix.tv.games.lolbrick

import com.solvetix.tv.state.Player

data class EndLine(val player: Player, val color: Int, val fighter: Int, val score: Int, val rows: Int, val place: Int)
