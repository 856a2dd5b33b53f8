package com.solvetix.tv.games.vibecheck

import com.solvetix.tv.state.Player
import com.solvetix.tv.ui.FinaleStory

/** What the TV shows; the engine pushes a new one for every change. */
sealed interface VibeScreen {
    data object Intro : VibeScreen

    data class Clue(
        val roundNo: Int,
        val rounds: Int,
        val card: VibeCard,
        val giver: Player,
        val secondsLeft: Int,
    ) : VibeScreen

    data class Guess(
        val roundNo: Int,
        val rounds: Int,
        val card: VibeCard,
        val giver: Player,
        val clue: String,
        val guessers: List<Player>,
        val locked: Set<String>,
        val secondsLeft: Int,
    ) : VibeScreen

    /** [shown] marks are on the scale so far; [target] is null until the verdict. */
    data class Reveal(
        val roundNo: Int,
        val rounds: Int,
        val card: VibeCard,
        val giver: Player,
        val clue: String,
        val marks: List<Mark>,
        val shown: Int,
        val target: Int?,
        val giverPoints: Int,
    ) : VibeScreen

    data class Skipped(val roundNo: Int, val rounds: Int, val giver: Player) : VibeScreen

    data class Outro(val board: List<BoardLine>, val story: FinaleStory?) : VibeScreen

    data class Mark(val player: Player, val value: Int, val points: Int)

    data class BoardLine(val player: Player, val score: Int)
}
