package com.solvetix.tv.games.votefaces

import com.solvetix.tv.game.SubgameController
import com.solvetix.tv.state.Player
import com.solvetix.tv.ui.FinaleStory

/**
 * Vote Faces subgame controller. Holds the nested round, score and screen
 * state types used to track each voting round and what the screen shows.
 */
class VoteFacesController : SubgameController {

    // ── Mutable state ───────────────────────────────

    private val titles = mutableMapOf<String, MutableList<String>>()
    private val dropped = mutableSetOf<String>()

    data class ScoreEntry(val player: Player, val score: Int, val titles: List<String>, val dropped: Boolean)

    /**
     * Sealed, so a when over ScreenState must cover all six cases or use else, and adding a case
     * breaks exhaustive whens.
     */
    sealed interface ScreenState {
        data object Intro : ScreenState

    data class PromptPhase(val roundNo: Int, val totalRounds: Int, val prompt: String) : ScreenState

    data class VotingPhase(
        val roundNo: Int, val totalRounds: Int, val prompt: String,
        val voters: List<VoterBrief>, val votedCount: Int, val secondsLeft: Int
    ) : ScreenState

        data class RevealPhase(
            val prompt: String, val order: List<VoteReveal>, val shown: Int,
            val crowned: Boolean, val winners: List<String>, val title: String,
            val players: List<Player>
        ) : ScreenState

    data class TallyPhase(
        val roundNo: Int, val totalRounds: Int, val board: List<ScoreEntry>,
        val lastWinners: List<String>, val lastTitle: String
    ) : ScreenState

    // story defaults to null, so this screen can be built without a finale story.
    data class FinalPhase(val winners: List<Player>, val board: List<ScoreEntry>, val story: FinaleStory? = null) : ScreenState
    }

    /**
     * Each round starts in PROMPT with a zero deadline and no votes. votes is edited in place,
     * while realVotes is a read-only map that starts empty and can only change by reassignment.
     */
    private class RoundState(
        val roundNo: Int,
        val prompt: Prompt,
        var phase: Phase = Phase.PROMPT,
        var deadlineMs: Long = 0L,
        val votes: MutableMap<String, String> = mutableMapOf(),
        var realVotes: Map<String, String> = emptyMap()
    )

    enum class Phase { PROMPT, VOTING, LOCKING, REVEAL, TALLY }
}
