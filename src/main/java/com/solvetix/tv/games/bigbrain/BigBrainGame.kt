/*
 * Describes the trivia subgame to the host app: a fixed id and display text, a 1 to 10 player
 * range, five static how-to pages, and a factory for the controller. The class keeps no mutable
 * state, so all game progress lives in the controller it creates.
 */
package com.solvetix.tv.games.bigbrain

import com.solvetix.tv.game.HowToPage
import com.solvetix.tv.game.Subgame
import com.solvetix.tv.game.SubgameContext
import com.solvetix.tv.game.SubgameController

class BigBrainGame : Subgame {
    override val id = "bigbrain"
    override val displayName = "big brain time"
    override val tagline = "trivia night. ur friends are confidently wrong."
    override val minPlayers = 1
    override val maxPlayers = 10
    /**
     * These pages are plain text only; changing a rule here does not change how the controller
     * scores or times anything, so the two must be kept in step by hand.
     */
    override val howTo = listOf(
        HowToPage("the idea", listOf("pick ur packs. find out who knows things.", "the host picks 20, 30, 40 or 50 questions on their phone.")),
        HowToPage("the rules", listOf("read for 3 seconds. then four answers and 20 seconds.", "ur first answer is final. everyone locked? straight to the answer.", "standings every 5 questions. ties share the win.")),
        HowToPage("the twists", listOf("one sabotage. choose ur victim between questions.", "last place picks a pack. half-time hands out receipts.", "three wrong? take a sip when drinking is on. water counts.", "last question: lock a bet. right adds it. wrong loses it.")),
        HowToPage("the special rounds", listOf("photos, faces, pins, numbers, orders and five little letters.", "closer pays more. right spots pay 250. right letters pay 200.", "real or made up? ten seconds. half the pay.", "every photo and who made it is listed at trivia-hub.example/credits")),
        HowToPage("points", listOf("right pays 1000 down to 500. the first second pays 1000.", "wrong or no answer pays nothing. confidently wrong is still wrong.")),
    )

    /**
     * Each call wraps the given session context in a new BigBrainController instead of reusing
     * one.
     */
    override fun createController(context: SubgameContext): SubgameController = BigBrainController(context)
}
