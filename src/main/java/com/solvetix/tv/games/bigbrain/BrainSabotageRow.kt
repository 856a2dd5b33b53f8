package com.solvetix.tv.games.bigbrain

import com.solvetix.tv.state.Player

/**
 * A sabotage: [by] used [kind] on [victim].
 */
data class BrainSabotageRow(
    val by: Player,
    val victim: Player,
    val kind: String,
)
