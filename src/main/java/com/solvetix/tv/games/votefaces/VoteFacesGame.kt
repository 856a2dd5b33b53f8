/*
 * Describes votefaces to the host app: its id, name, tagline, player range, round choices and
 * how-to pages. createController returns a new VoteFacesController for each context, and that
 * controller takes its round count from ctx.rounds, falling back to 5.
 */
package com.solvetix.tv.games.votefaces

import com.solvetix.tv.game.HowToPage
import com.solvetix.tv.game.Subgame
import com.solvetix.tv.game.SubgameContext
import com.solvetix.tv.game.SubgameController

class VoteFacesGame : Subgame {
    override val id: String = "votefaces"
    override val displayName: String = "votefaces"
    override val tagline: String = "cursed 'most likely to ___' voting"
    override val minPlayers: Int = 3
    override val maxPlayers: Int = 10
    override val roundChoices: List<Int> = listOf<Int>(5, 10, 15)
    /**
     * The 15 seconds promised here match PHASE_MS_VOTING, and the rule that everyone tied gets the
     * point matches runRevealPhase.
     */
    override val howTo: List<HowToPage> = listOf<HowToPage>(HowToPage(title = "the idea", lines = listOf<String>("the tv asks who's most likely to do something cursed.", "tap the face of the friend who fits. u get 15 seconds.", "u can't vote for urself. u can change ur mind until time's up.")), HowToPage(title = "the catch", lines = listOf<String>("every vote goes up on the tv with who cast it. no hiding.", "don't vote and the game picks someone for u.")), HowToPage(title = "points", lines = listOf<String>("most votes wins the round: 1 point and a cursed title to keep.", "ties all get the point.", "most points at the end wins.")))
    override fun createController(context: SubgameContext): SubgameController = VoteFacesController(context)
}
