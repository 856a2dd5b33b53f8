/*
 * Models each state the game's screen can be in as a sealed set of immutable cases, so a `when`
 * over AcroScreen must handle every case. Each case carries only the data its stage displays.
 */
package com.solvetix.tv.games.acro

import com.solvetix.tv.state.Player
import com.solvetix.tv.ui.FinaleStory

sealed interface AcroScreen {
    data object Intro : AcroScreen

    data class Write(
        val roundNo: Int,
        val rounds: Int,
        val letters: String,
        val writers: List<Player>,
        val done: Set<String>,
        val secondsLeft: Int,
    ) : AcroScreen

    data class Vote(
        val roundNo: Int,
        val rounds: Int,
        val letters: String,
        val entries: List<String>,
        val voted: Int,
        val voters: Int,
        val secondsLeft: Int,
    ) : AcroScreen

    /**
     * Line is a nested row type, not an AcroScreen case; Reveal holds a list of them.
     */
    data class Line(
        val author: Player,
        val text: String,
        val votes: Int,
        val points: Int,
        val winner: Boolean,
    )

    data class Reveal(
        val roundNo: Int,
        val rounds: Int,
        val letters: String,
        val lines: List<Line>,
        val shown: Int,
    ) : AcroScreen

    data class Empty(
        val roundNo: Int,
        val rounds: Int,
        val letters: String,
    ) : AcroScreen

    /**
     * BoardLine is likewise not a screen case; Outro's board is a list of them.
     */
    data class BoardLine(val player: Player, val score: Int)

    /**
     * Because story defaults to null, an Outro can be built from the board alone.
     */
    data class Outro(
        val board: List<BoardLine>,
        val story: FinaleStory? = null,
    ) : AcroScreen
}
