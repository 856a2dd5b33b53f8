/*
 * Holds a voting subgame controller's per-round record and the screens it can show, from intro
 * through prompt, voting, reveal and round results to conclusion.
 */
package com.solvetix.tv.games.votefaces

import com.solvetix.tv.game.SubgameContext
import com.solvetix.tv.game.SubgameController
import com.solvetix.tv.state.Player

// What of VoteFacesController is left here belongs to another design (story analytics, cell-based screens); the class stands in VoteFacesController.kt.
class VoteFacesController(private val ctx: SubgameContext) : SubgameController {
    /**
     * Recomputed on every call from storyRounds and titles, since nothing is cached here.
     */
    fun getStoryAnalytics(): VoteFacesStoryAnalytics = calculateStoryAnalytics(storyRounds, titles)

    /**
     * Round number, prompt and candidates are fixed, while votes, phase, team and the flags are
     * changed in place as the round runs.
     */
    data class RoundState(
        val roundNo: Int,
        val prompt: Prompt,
        val candidates: List<Player>,
        val votes: MutableMap<String, String> = mutableMapOf(),
        var phase: Phase,
        var team: List<String> = emptyList(),
        var pointsPlusPlus: Int = 0,
        var magicTrick: Boolean = false
    )

    sealed interface ScreenState {
        object Intro : ScreenState
        data class Prompt(val roundNo: Int, val totalRounds: Int, val question: String) : ScreenState
        data class Voting(val roundNo: Int, val voted: Int, val total: Int) : ScreenState
        data class Reveal(val roundNo: Int, val cells: List<VoteFacesCell>) : ScreenState
        data class RoundResults(val rows: List<Results.ScoreRow>) : ScreenState {
            /**
             * Rebuilt on each read; if two rows share a name, associate keeps the later row's
             * score.
             */
            val scores: Map<String, Int> get() = rows.associate { it.name to it.score }
        }
        // Reads through to the wrapped results.
        data class Conclusion(val results: Results) : ScreenState { val rows get() = results.rows }
    }
}
