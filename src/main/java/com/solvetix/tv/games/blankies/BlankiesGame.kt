/*
 * describes the blankies fill-in-the-blank game: its id and name, a 3 to 10 player range,
 * round-count choices and three pages of how-to text. each session gets its own
 * BlankiesController, built from the context passed in.
 */
package com.solvetix.tv.games.blankies

import com.solvetix.tv.game.HowToPage
import com.solvetix.tv.game.Subgame
import com.solvetix.tv.game.SubgameContext
import com.solvetix.tv.game.SubgameController

class BlankiesGame : Subgame {

    override val id = "blankies"
    override val displayName = "Blankies"
    override val tagline = "fill the blank. roast the table."
    override val minPlayers = 3
    override val maxPlayers = 10
    /**
     * the round counts offered to choose from. only 3, 5 or 10.
     */
    override val roundChoices = listOf(3, 5, 10)

    /**
     * these pages are plain text. nothing here ties the 25 and 20 second timers, 80 characters or
     * 2 points per vote to the game's real timings and scoring.
     */
    override val howTo = listOf(
        HowToPage(
            "the idea",
            listOf(
                "the tv shows a sentence with a blank in it.",
                "type the funniest thing that fills it. 25 seconds, 80 characters.",
                "u can resend to replace ur answer until time's up.",
            ),
        ),
        HowToPage(
            "the vote",
            listOf(
                "the answers go up with no names on.",
                "vote for ur favourite. not ur own. 20 seconds.",
                "then the names come out, best answer last.",
            ),
        ),
        HowToPage(
            "points",
            listOf(
                "every vote ur answer gets is 2 points.",
                "no answer means no votes and no points.",
                "most points at the end wins.",
            ),
        ),
    )

    /**
     * returns a new controller on every call. this class holds no per-session state.
     */
    override fun createController(context: SubgameContext): SubgameController =
        BlankiesController(context)
}
