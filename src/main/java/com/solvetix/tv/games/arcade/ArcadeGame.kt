/*
 * Describes the thumbs run to the host. It allows 2 to 10 players, builds an ArcadeController with
 * the default room, and offers 3, 5 or 7 rounds. Its how-to pages give the same 5, 3, 2, then 1
 * point scoring that rank applies.
 */
package com.solvetix.tv.games.arcade

import com.solvetix.tv.game.HowToPage
import com.solvetix.tv.game.Subgame
import com.solvetix.tv.game.SubgameContext
import com.solvetix.tv.game.SubgameController

class ArcadeGame : Subgame {
    override val id = "arcade"
    override val displayName = "Thumb Olympics"
    override val tagline = "quick mini games, back to back. best thumbs win."
    /**
     * pickArcadeGames further narrows the dealt games by each game's own player range.
     */
    override val minPlayers = 2
    override val maxPlayers = 10

    override fun createController(context: SubgameContext): SubgameController = ArcadeController(context)

    /**
     * When the context gives no round count, the controller falls back to ARCADE_ROUND_COUNT,
     * which is 3.
     */
    override val roundChoices = listOf(3, 5, 7)

    override val howTo =
        listOf(
            HowToPage(
                "the idea",
                listOf(
                    "a run of mini games. everyone plays the same one at the same time.",
                    "the tv explains each one just before it starts.",
                    "some are solo on ur phone. some are played together, on the tv.",
                ),
            ),
            HowToPage(
                "points",
                listOf(
                    "every mini game ranks the room: 5 points for 1st, 3 for 2nd, 2 for 3rd.",
                    "everyone else who scored anything gets 1. ties share a place.",
                    "most points after the last one wins.",
                ),
            ),
            HowToPage(
                "good to know",
                listOf(
                    "once ur score is in, it's in. no redo.",
                    "beat the best ever on this tv and u hold the house record.",
                    "with drinking on, last place in each mini game drinks.",
                ),
            ),
        )
}
