package com.solvetix.tv.games.impostor

import com.solvetix.tv.game.SubgameController
import com.solvetix.tv.state.Player

class ImpostorController : SubgameController {
    enum class Phase { INTRO, OBSERVE, VOTING, REVEAL }

    /**
     * accusations keeps one value per key, so a repeated key replaces the earlier entry.
     */
    private class RoundState(
        val roundNo: Int,
        val impostorId: String,
        val task: Task,
        var phase: Phase = Phase.INTRO,
        var deadlineMs: Long = 0L,
        var voided: Boolean = false,
        var settled: Boolean = false,
        val accusations: MutableMap<String, String> = mutableMapOf(),
    )

    /**
     * Typed as a read-only Set, so callers cannot change it through this property.
     */
    override val dropped: Set<String> = mutableSetOf()

    data class ScoreEntry(val player: Player, val score: Int, val dropped: Boolean)

    private data class RevealOutcome(
        val impostorId: String,
        val accusations: Map<String, String>,
        val caught: Boolean,
        val impostorDropped: Boolean,
        val witnesses: Int,
    )

}
