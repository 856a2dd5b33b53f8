package com.solvetix.tv.games.doodle

import com.solvetix.tv.state.Player
import com.solvetix.tv.ui.FinaleStory

/**
 * The screens a Doodle match can show.
 */
sealed interface DoodleScreen {
    /**
     * Carries no data, so every Intro is the same single instance and compares equal.
     */
    data object Intro : DoodleScreen

    /** A turn about to start: who's drawing and under which curse. */
    data class Choosing(
        val turnNo: Int,
        val turns: Int,
        val drawer: Player,
        val curse: Curse,
        val secondsLeft: Int,
    ) : DoodleScreen

    /** Live drawing. [strokes] is the drawer's canvas; [feed] is the guess log;
     *  [guessers] are the players guessing. */
    data class Draw(
        val turnNo: Int,
        val turns: Int,
        val drawer: Player,
        val curse: Curse,
        val hint: String,
        val strokes: List<List<Int>>,
        val feed: List<FeedLine>,
        val guessers: List<Player>,
        /** Players who already got the word this turn. */
        val got: List<String>,
        val secondsLeft: Int,
    ) : DoodleScreen

    /** A turn that was skipped. */
    data class Skipped(
        val turnNo: Int,
        val turns: Int,
        val drawer: Player,
    ) : DoodleScreen

    /** The end of a turn: the word, the final drawing, and who scored what. */
    data class TurnEnd(
        val turnNo: Int,
        val turns: Int,
        val drawer: Player,
        val curse: Curse,
        val word: String,
        val strokes: List<List<Int>>,
        /** Points earned this turn, the drawer's included. */
        val gains: List<Gain>,
    ) : DoodleScreen

    /** One guess in the feed. [close] flags a close guess. */
    data class FeedLine(val player: Player, val text: String?, val close: Boolean = false)

    /**
     * One player's points for a single turn. The flag defaults to false, so only the drawer's own
     * entry needs to set it; this lets the drawer's points sit in the same list as the guessers'
     * points.
     */
    data class Gain(val player: Player, val points: Int, val drawer: Boolean = false)

    /** The end of the match: the final board, plus an optional [story] and [picture]. */
    data class Outro(
        val board: List<BoardLine>,
        val story: FinaleStory? = null,
        val picture: DoodleRoundStory? = null,
    ) : DoodleScreen

    /**
     * One player's row on the final board in Outro.
     */
    data class BoardLine(val player: Player, val score: Int)
}
