/*
 * Registers Impostor Minute with the game host: its id, name, player limits, round choices and
 * how-to pages, plus a factory that builds an ImpostorController for each game.
 */
package com.solvetix.tv.games.impostor

import com.solvetix.tv.game.HowToPage
import com.solvetix.tv.game.Subgame
import com.solvetix.tv.game.SubgameContext
import com.solvetix.tv.game.SubgameController

// =====================================================================
//  Impostor Minute
// =====================================================================

class ImpostorGame : Subgame {
    override val id = "impostor"
    override val displayName = "Impostor Minute"
    override val tagline = "one of u has a job to do"
    /**
     * Matches the controller, which picks an impostor only with at least 3 active voters and voids
     * a round below that.
     */
    override val minPlayers = 3
    override val maxPlayers = 10
    override val roundChoices = listOf(3, 5, 10)
    /**
     * The 45 and 20 seconds match the controller's default observe time and its voting length; the
     * controller also counts a tie at the top as caught.
     */
    override val howTo = listOf(
        HowToPage("the idea", listOf(
            "each round one of u secretly gets a job on their phone.",
            "they have 45 seconds to do it in normal conversation without getting spotted.",
            "everyone else: be normal, and watch the room."
        )),
        HowToPage("the accusation", listOf(
            "when time's up, everyone taps who they think had the job. 20 seconds.",
            "the impostor votes too, to blend in.",
            "accusations go up on the tv with names on."
        )),
        HowToPage("points", listOf(
            "if the impostor gets the most votes they're caught: 1 point to everyone who picked them.",
            "get away with it and the impostor takes 2.",
            "most points at the end wins."
        ))
    )

    /**
     * Each call builds a new controller with the default observe time.
     */
    override fun createController(context: SubgameContext): SubgameController =
        ImpostorController(context)
}
