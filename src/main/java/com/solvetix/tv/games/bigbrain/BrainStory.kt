/*
 * Builds a finished Big Brain game's finale story from the engine's scores, winners and awards,
 * replacing the shared story's how, awards and night fields.
 */
package com.solvetix.tv.games.bigbrain

import com.solvetix.tv.game.GameResult
import com.solvetix.tv.state.Player
import com.solvetix.tv.ui.FinaleAward
import com.solvetix.tv.ui.FinaleStory
import com.solvetix.tv.ui.finaleHow
import com.solvetix.tv.ui.finaleStory
import com.solvetix.tv.ui.nightLine

/** Builds the finale story for a finished Big Brain game. */
internal fun brainStory(
    engine: BrainEngine,
    roster: List<Player>,
    drinking: Boolean,
    tonight: List<GameResult>,
): FinaleStory {
    // Players with no recorded score count as 0.
    val standings = roster.map { it to (engine.scores[it.id] ?: 0) }
    val winners = engine.winners()
    // A night line is added only when exactly one roster player wins with a score above zero.
    return finaleStory(standings, drinking).copy(
        how = when {
            // For example, two tied winners give "2 share the win".
            winners.size > 1 -> "${winners.size} share the win"
            else -> finaleHow(standings)
        },
        awards = engine.awards().map { FinaleAward(it.playerId, it.title, it.detail) },
        night = roster.singleOrNull { it.id in winners }
            ?.takeIf { (engine.scores[it.id] ?: 0) > 0 }
            ?.let { nightLine(it.id, it.name, tonight) },
    )
}
