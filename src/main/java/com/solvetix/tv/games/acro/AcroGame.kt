/*
 * Registers the Acro game with the host: it gives a fixed id, display text, a player range of
 * three to ten, the round choices and three how-to pages, and it builds a controller for each
 * session from the given context.
 */
package com.solvetix.tv.games.acro

import com.solvetix.tv.game.HowToPage
import com.solvetix.tv.game.Subgame
import com.solvetix.tv.game.SubgameContext
import com.solvetix.tv.game.SubgameController

class AcroGame : Subgame {

    override val id = "acro"
    override val displayName = "Acro"
    override val tagline = "random letters. make a sentence. funniest wins."
    override val minPlayers = 3
    override val maxPlayers = 10
    /**
     * This is the same list whose first entry sets the default plan in AcroEnv.
     */
    override val roundChoices = ACRO_ROUND_CHOICES

    override val howTo = listOf(
        HowToPage(
            title = "the idea",
            lines = listOf(
                "u get random letters, like t f g.",
                "write a sentence with one word per letter, in that order. 60 seconds.",
                "it starts at 3 letters and grows to 5.",
                "a sentence that doesn't fit gets bounced. once one is accepted it's locked in.",
            ),
        ),
        HowToPage(
            title = "the vote",
            lines = listOf(
                "the sentences go up with no names on.",
                "vote for the funniest. not ur own.",
                "30 seconds, and ur vote is final.",
            ),
        ),
        HowToPage(
            title = "points",
            lines = listOf(
                "2 points for every vote.",
                "3 more for the top answer. ties all get it.",
                "most points at the end wins.",
            ),
        ),
    )

    /**
     * Each call returns a new AcroController, so sessions share no controller state through this
     * object.
     */
    override fun createController(context: SubgameContext): SubgameController =
        AcroController(context)
}
