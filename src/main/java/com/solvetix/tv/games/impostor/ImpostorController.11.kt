package com.solvetix.tv.games.impostor

import com.solvetix.tv.game.SubgameController
import com.solvetix.tv.state.Player
import com.solvetix.tv.ui.FinaleStory

class ImpostorController : SubgameController {

    /**
     * Sealed, so every exhaustive when over these states fails to compile until a newly added
     * state is handled.
     */
    sealed interface ScreenState {
        data object Intro : ScreenState
        data class Notice(val text: String) : ScreenState
        data class IntroRound(val roundNo: Int, val totalRounds: Int) : ScreenState
        data class VotingPhase(
            val roundNo: Int,
            val totalRounds: Int,
            val voters: List<VoterBrief>,
            val votedCount: Int,
            val secondsLeft: Int,
        ) : ScreenState
        data class ObservePhase(val roundNo: Int, val totalRounds: Int, val secondsLeft: Int) : ScreenState
        data class RevealPhase(
            val players: List<Player>,
            val impostorId: String,
            val tag: String,
            val instruction: String,
            val order: List<Accusation>,
            val shown: Int,
            val unmasked: Boolean,
            val caught: Boolean,
        ) : ScreenState
        /**
         * Story defaults to null, so a final phase can be built from winners and board alone.
         */
        data class FinalPhase(
            val winners: List<Player>,
            val board: List<ScoreEntry>,
            val story: FinaleStory? = null,
        ) : ScreenState
    }
}
