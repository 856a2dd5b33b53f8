/*
 * Registers Vibe Check with the host: a fixed id matching the "vibecheck" string the controller
 * and screens use, a display name, a player range of 3 to 10, the round choices shared with the
 * controller, and three how-to pages. The host asks createController for a fresh
 * VibeCheckController per match, passing the context that the controller uses for rounds, content,
 * messaging and timing.
 */
package com.solvetix.tv.games.vibecheck

import com.solvetix.tv.game.HowToPage
import com.solvetix.tv.game.Subgame
import com.solvetix.tv.game.SubgameContext
import com.solvetix.tv.game.SubgameController

/** Vibe Check subgame: one player writes a clue for a secret spot on a scale,
 *  everyone else guesses where it lands. */
class VibeCheckGame : Subgame {
    override val id = "vibecheck"
    override val displayName = "Vibe Check"
    override val tagline = "one clue. everyone guesses where it lands."
    override val minPlayers = 3
    override val maxPlayers = 10
    /**
     * The same list the controller checks ctx.rounds against; a value outside it falls back to its
     * first entry.
     */
    override val roundChoices = VIBE_ROUND_CHOICES

    override val howTo = listOf(
        HowToPage(
            "the idea",
            listOf(
                "the tv shows a scale between two opposites, like red flag and green flag.",
                "one of u secretly sees a spot on it and writes one clue to point everyone there.",
                "everyone else slides to where they think the spot is.",
            ),
        ),
        HowToPage(
            "the rules",
            listOf(
                "the clue: 45 seconds, 40 characters, no numbers.",
                "the guess: 30 seconds, and ur first guess is final.",
                "no clue in time and the round is skipped.",
            ),
        ),
        HowToPage(
            "points",
            listOf(
                "within 3 of the spot is 10 points. further off is less, down to nothing.",
                "the clue giver gets the average of what the guessers got.",
                "everyone gives a clue before anyone goes twice. most points wins.",
            ),
        ),
    )

    /**
     * Each call builds a new controller, so no match state carries over between games.
     */
    override fun createController(context: SubgameContext): SubgameController =
        VibeCheckController(context)
}
