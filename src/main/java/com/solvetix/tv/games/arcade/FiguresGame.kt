/*
 * Declares the Action Figures arcade entry as a Subgame: fixed menu metadata and how-to pages,
 * plus a factory that hands the Figures room to ArcadeController.
 */
package com.solvetix.tv.games.arcade

import com.solvetix.tv.game.HowToPage
import com.solvetix.tv.game.Subgame
import com.solvetix.tv.game.SubgameContext
import com.solvetix.tv.game.SubgameController

// The figures tile: TV-side game id is Figures, phones run the Thumbs pad.
// Launches an ArcadeController on the Figures room.

class FiguresGame : Subgame {
    override val id = ArcadeRoom.Figures.gameId
    /**
     * Differs from id: the TV side uses the Figures room's game id while phones are given the
     * Thumbs room's game id.
     */
    override val phoneId = ArcadeRoom.Thumbs.gameId
    override val displayName = "Action Figures"
    override val tagline = "toy fights on the tv. ur phone is the pad."
    override val minPlayers = 1
    /**
     * The how-to text promises at most 4 players and a solo game; keep it in step if this or
     * minPlayers changes.
     */
    override val maxPlayers = 4
    override val roundChoices = listOf(3, 5, 7)

    override val howTo = listOf(
        HowToPage("the idea", listOf(
            "games played on the tv, with everyone in them at once.",
            "u are one of the toys. ur phone is the pad.",
            "left thumb moves u. right thumb does the dirty work."
        )),
        HowToPage("points", listOf(
            "every round ranks the room: 5 points for 1st, 3 for 2nd, 2 for 3rd.",
            "everyone else who scored anything gets 1. ties share a place.",
            "most points after the last round wins."
        )),
        HowToPage("good to know", listOf(
            "up to 4 players. any more and somebody would have to watch.",
            "all alone? three of the cast join in so u have someone to shove.",
            "with drinking on, last place in each round drinks."
        ))
    )

    /**
     * Builds a new ArcadeController on every call, so each caller gets its own controller
     * instance.
     */
    override fun createController(context: SubgameContext): SubgameController =
        ArcadeController(context, ArcadeRoom.Figures)
}
