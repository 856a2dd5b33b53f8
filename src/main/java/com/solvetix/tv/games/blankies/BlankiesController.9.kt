package com.solvetix.tv.games.blankies

import com.solvetix.tv.game.SubgameController
import com.solvetix.tv.ui.FinaleStory

class BlankiesController : SubgameController {

    /** What the TV shows. */
    sealed interface ScreenState {
        data object Intro : ScreenState
        data class Submit(
            val roundNo: Int,
            val totalRounds: Int,
            val prompt: String,
            val submittedCount: Int,
            val playerCount: Int,
            val secondsLeft: Int,
        ) : ScreenState
        data class Vote(
            val roundNo: Int,
            val totalRounds: Int,
            val prompt: String,
            /** Author-free ballot lines. */
            val ballot: List<VoteLine>,
            val votedCount: Int,
            val voterCount: Int,
            val secondsLeft: Int,
        ) : ScreenState
        data class Reveal(
            val roundNo: Int,
            val totalRounds: Int,
            val prompt: String,
            /** Authors and vote counts. */
            val lines: List<RevealLine>,
            val shown: Int,
        ) : ScreenState
        data class Outro(
            val board: List<OutroLine>,
            val story: FinaleStory? = null,
        ) : ScreenState
    }

    /** One ballot line, without its author. */
    data class VoteLine(val entryId: String, val text: String)

    /** One reveal line, with its author and vote count. */
    data class RevealLine(
        val authorId: String,
        val authorName: String,
        val authorColorIndex: Int,
        val text: String,
        val votes: Int,
    )

    /**
     * Mutable state for one round. Every round starts in SUBMIT with empty maps and a zero
     * deadline until one is set.
     */
    private class RoundState(val roundNo: Int, val prompt: String) {
        var deadlineMs: Long = 0L
        var lastSecondsLeft: Int = 0
        var phase: Phase = Phase.SUBMIT
        val submissions = mutableMapOf<String, String>()
        val ballot = mutableMapOf<String, BallotLine>()
        val votes = mutableMapOf<String, String>()
        /**
         * A set of (phase, id) pairs, so each id is recorded at most once per phase, yet the same
         * id can appear again under another phase.
         */
        val opened = mutableSetOf<Pair<Phase, String>>()
    }

    private enum class Phase { SUBMIT, FROZEN, VOTE, REVEAL }

}
