/*
 * DoodleGame implements Subgame with constant metadata and help text only. It keeps no mutable
 * state and hands all play to DoodleController.
 */
package com.solvetix.tv.games.doodle

import com.solvetix.tv.game.HowToPage
import com.solvetix.tv.game.Subgame
import com.solvetix.tv.game.SubgameContext
import com.solvetix.tv.game.SubgameController

class DoodleGame : Subgame {
    override val id = "doodle"
    override val displayName = "Cursed Doodles"
    override val tagline = "draw on ur phone. every drawing is cursed."
    /**
     * At the minimum of three players, each turn has one artist and two guessers.
     */
    override val minPlayers = 3
    override val maxPlayers = 10
    /**
     * Round options come from the shared DOODLE_ROUND_CHOICES constant, so edit them there rather
     * than here.
     */
    override val roundChoices: List<Int> = DOODLE_ROUND_CHOICES

    /**
     * These pages quote rules such as the 60-second draw and guess points from 10 down to 4. With
     * four correct guessers, the artist earns 12 at the stated 3 each.
     */
    override val howTo = listOf(
        HowToPage(
            "the idea",
            listOf(
                "one of u draws on their phone with a finger. it shows up on the tv.",
                "everyone else types guesses on their own phone.",
                "every drawing is cursed: one line only, a fat marker, ink that fades, eyes shut...",
            ),
        ),
        HowToPage(
            "drawing",
            listOf(
                "pick 1 of 2 words, then u get 60 seconds.",
                "wipe clears the page. it doesn't refill the ink.",
                "writing the word is cheating. we can't stop u. the room can.",
            ),
        ),
        HowToPage(
            "guessing",
            listOf(
                "type what u think it is. guess as often as u like.",
                "letters get given away as the time runs down.",
                "wrong guesses go up on the tv. 'close' means ur nearly there.",
            ),
        ),
        HowToPage(
            "points",
            listOf(
                "the faster u get it, the more it's worth: 10 down to 4.",
                "the artist gets 3 for everyone who gets it.",
                "most points after the last drawing wins.",
            ),
        ),
    )

    /**
     * Each call constructs a fresh DoodleController around the given context.
     */
    override fun createController(context: SubgameContext): SubgameController = DoodleController(context)
}
