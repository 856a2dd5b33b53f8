package com.solvetix.tv.games.arcade

import com.solvetix.tv.games.arcade.party.toyNumber
import com.solvetix.tv.state.Player

/**
 * Per-player toy numbers keyed by player id for games flagged
 * [MiniGame.pad]; null for all other games.
 */
fun MiniGame.toys(players: List<Player>): Map<String, Int>? =
    if (pad) players.associate { it.id to toyNumber(it) } else null
