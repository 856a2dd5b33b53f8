package com.solvetix.tv.games.doodle

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Wire payloads for the Doodle game. */
@Serializable
sealed interface DoodlePayload {
    /** Word choices offered to the drawer, with the time to choose. */
    @Serializable @SerialName("choose") data class Choose(val turnNo: Int, val turns: Int, val words: List<String>, val seconds: Int) : DoodlePayload
    /** Verdict on a guess, with its text and points. */
    @Serializable @SerialName("verdict") data class Verdict(val turnNo: Int, val verdict: String, val text: String, val points: Int = 0) : DoodlePayload
    /** Drawing opens on the drawer side: word, curse and current stroke state. */
    @Serializable @SerialName("draw_open") data class DrawOpen(
        val turnNo: Int, val turns: Int, val word: String, val curse: String, val curseName: String,
        val curseRule: String, val seconds: Int, val strokes: List<List<Int>> = emptyList(),
        val nextStroke: Int = 1, val inkLeft: Int? = null, val full: Boolean = false,
        val strokeLifeMs: List<Long>? = null, val wipes: Int = 0,
    ) : DoodlePayload
    /** Ink points for one stroke. */
    @Serializable @SerialName("ink") data class Ink(val turnNo: Int, val stroke: Int, val p: List<Int>) : DoodlePayload
    /** A guess line. */
    @Serializable @SerialName("guess") data class Guess(val turnNo: Int, val text: String) : DoodlePayload
    /** Guessing opens on the guesser side: drawer, curse name and hint. */
    @Serializable @SerialName("guess_open") data class GuessOpen(
        val turnNo: Int, val turns: Int, val drawerId: String, val curseName: String, val seconds: Int,
        val hint: String, val got: Boolean = false, val points: Int = 0,
    ) : DoodlePayload
    /** Updated hint for the current turn. */
    @Serializable @SerialName("hint") data class Hint(val turnNo: Int, val hint: String) : DoodlePayload
    /** Turn result and scoring. */
    @Serializable @SerialName("turn_end") data class TurnEnd(
        val turnNo: Int, val word: String, val drawerId: String, val guessed: Int, val guessers: Int, val points: Int, val total: Int,
    ) : DoodlePayload
    /** Final score board with the optional award and reveal timing. */
    @Serializable @SerialName("outro") data class Outro(val board: List<ScoreLine>, val how: String? = null, val award: String? = null, val awardDetail: String? = null, val drinks: Boolean = false, val revealMs: Long? = null) : DoodlePayload

    /** Drawer picks one of the offered words by index. */
    @Serializable @SerialName("pick") data class Pick(val turnNo: Int, val index: Int) : DoodlePayload
    /** Canvas clear. */
    @Serializable @SerialName("clear") data class Clear(val turnNo: Int) : DoodlePayload
    /** Canvas is full. */
    @Serializable @SerialName("full") data class Full(val turnNo: Int) : DoodlePayload

    /** Waiting on the drawer. */
    @Serializable @SerialName("wait") data class Wait(val turnNo: Int, val turns: Int, val drawerId: String) : DoodlePayload
    /** Per-player line on the outro board. */
    @Serializable data class ScoreLine(val playerId: String, val score: Int)
    /** Drawer skipped the turn. */
    @Serializable @SerialName("skipped") data class Skipped(val turnNo: Int) : DoodlePayload
}
