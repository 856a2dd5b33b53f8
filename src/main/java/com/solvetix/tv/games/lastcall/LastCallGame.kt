/*
 * Plugs Last Call into the subgame framework: fixed identity and blurb, a 3 to 10 player range,
 * the round-length choices, a factory that gives each context its own LastCallController, and
 * three pages of how-to text.
 */
package com.solvetix.tv.games.lastcall

import com.solvetix.tv.game.HowToPage
import com.solvetix.tv.game.Subgame
import com.solvetix.tv.game.SubgameContext
import com.solvetix.tv.game.SubgameController

// ─────────────────────────── Game plug. ───────────────────────────

class LastCallGame : Subgame {
    override val id = "lastcall"
    override val displayName = "Last Call"
    override val tagline = "the drinking game. sips, not shots. water counts."
    override val minPlayers = 3
    override val maxPlayers = 10
    /**
     * Shares LC_ROUND_CHOICES (5, 10, 15); for a count n, lcPlan deals n-1 cards and ends with
     * cheers, so 5 means four dealt cards, then cheers.
     */
    override val roundChoices: List<Int> = LC_ROUND_CHOICES
    override fun createController(context: SubgameContext): SubgameController =
        LastCallController(context)

    /**
     * These pages are plain text: the 15 seconds, 2 sips and 2 points restate LC_ANSWER_MS, LC_BIG
     * and LC_DRY_POINTS, so changing a constant leaves this text as it is.
     */
    override val howTo: List<HowToPage> = listOf(
        HowToPage("the idea", listOf(
            "the tv deals a card. everyone answers on their phone.",
            "the card decides who drinks. a sip is a sip of anything. water counts.",
            "u get 15 seconds a card. no answer means u drink.",
        )),
        HowToPage("the cards", listOf(
            "never have i ever: done it? own up and sip.",
            "most likely to: vote for a friend. most votes takes 2 sips.",
            "higher or lower: call the next number. wrong, sip.",
            "split the room: pick a side. the smaller side sips.",
            "thumbs: wait for go, then tap. early is a sip. last one in takes 2.",
            "pass it on: one of u picks who takes 2.",
        )),
        HowToPage("winning", listOf(
            "every card u stay dry on is 2 points.",
            "the driest player wins.",
            "the last card is always cheers: everybody sips.",
        )),
    )
}
