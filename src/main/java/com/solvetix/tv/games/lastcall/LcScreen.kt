/*
 * Models each presenter state as a case of a sealed interface, so code matching on a screen can
 * cover every case.
 */
package com.solvetix.tv.games.lastcall

import com.solvetix.tv.state.Player
import com.solvetix.tv.ui.FinaleStory

/** What the TV shows — the game's presenter state. */
sealed interface LcScreen {
    data object Intro : LcScreen
    /**
     * Optional fields default to null or false, so a card only sets what it uses.
     */
    data class Card(
        val cardNo: Int, val cards: Int, val kind: LcKind, val text: String,
        val players: List<Player>, val done: Set<String>,
        val secondsLeft: Int? = null, val left: String? = null, val right: String? = null,
        val number: Int? = null,
        val go: Boolean = false,
    ) : LcScreen

    /**
     * Repeats the card's position, kind and text next to a headline and drinks.
     */
    data class Result(
        val cardNo: Int, val cards: Int, val kind: LcKind, val text: String,
        val headline: String,
        val drinks: List<Drink>,
        val number: Int? = null,
        val next: Int? = null,
    ) : LcScreen

    /**
     * A row type used by Result, not a screen itself.
     */
    data class Drink(val player: Player, val sips: Int)
    data class TabLine(val player: Player, val sips: Int, val score: Int)
    /**
     * The board is built from TabLine rows; story defaults to null.
     */
    data class Outro(val board: List<TabLine>, val story: FinaleStory? = null) : LcScreen
}
