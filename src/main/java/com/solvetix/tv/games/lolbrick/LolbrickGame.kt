/*
 * Describes the lolbrick subgame to the host: its id, name, tagline, a player range of one to
 * four, and the how-to pages. The only mutable state is calmEffects, which createController reads
 * each time it runs. A change therefore reaches controllers built afterward, but not ones that
 * already exist.
 */
package com.solvetix.tv.games.lolbrick

import com.solvetix.tv.game.HowToPage
import com.solvetix.tv.game.Subgame
import com.solvetix.tv.game.SubgameContext
import com.solvetix.tv.game.SubgameController

class LolbrickGame : Subgame {
    override val id = "lolbrick"
    override val displayName = "lolbrick"
    override val tagline = "stack bricks. ruin ur friends."
    /**
     * A single player is allowed, and the how-to text calls that case a score chase.
     */
    override val minPlayers = 1
    override val maxPlayers = 4
    /**
     * Four pages, each a title with short lines of text, shown in the order given here.
     */
    override val howTo = listOf(
        HowToPage("the idea", listOf(
            "bricks fall into ur well on the tv. ur phone is the handheld.",
            "fill a row and it clears. reach the top and u are out.",
            "last stack standing wins.",
        )),
        HowToPage("power-ups", listOf(
            "some bricks carry a goodie. clear its row and it lands in ur stash.",
            "tap an attack, pick a victim, ruin their evening.",
            "self-helps just happen. no questions asked.",
        )),
        HowToPage("ur signature move", listOf(
            "clear 15 rows and ur fighter's big move is ready.",
            "it hits everyone else at once. shields do not stop it.",
            "once a match u get the collapse: every block drops into the holes under it.",
        )),
        HowToPage("good to know", listOf(
            "up to 4 players. alone it is a score chase.",
            "the bricks speed up slowly. a match runs 5 to 10 minutes.",
            "heads up: this one flashes. calm effects is in settings.",
        )),
    )

    /**
     * The calm effects setting, handed to every controller that
     * [createController] builds.
     */
    @Volatile var calmEffects: Boolean = false

    /**
     * Reads calmEffects at call time, and the volatile field makes a write from another thread
     * visible here.
     */
    override fun createController(context: SubgameContext): SubgameController =
        LolbrickController(context, id, calm = calmEffects)
}
