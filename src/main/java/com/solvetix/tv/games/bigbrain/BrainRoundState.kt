package com.solvetix.tv.games.bigbrain

import com.solvetix.tv.state.Player

/**
 * Runtime state for one round.
 */
data class BrainRoundState(
    val no: Int,
    val of: Int,
    val card: BrainShuffled,
    val players: List<Player>,
    val phase: String,
    val leftMs: Long,
    val responses: Map<String, BrainResponse> = emptyMap(),
    /** Revealed letters per player. */
    val letters: Map<String, Map<Int, String>> = emptyMap(),
    val gains: Map<String, Int> = emptyMap(),
    val clue: Int = 1,
    val here: Set<String>? = null,
)
