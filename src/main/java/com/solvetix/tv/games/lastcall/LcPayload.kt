/*
 * Defines the lastcall game's messages as a sealed kotlinx.serialization interface, so each
 * subtype is encoded polymorphically and decoded by its SerialName tag. Option and TabLine do not
 * implement the interface; they are only carried inside Card and Outro.
 */
package com.solvetix.tv.games.lastcall

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface LcPayload {

    /**
     * Fields with defaults may be missing from encoded input and still decode, so only cardNo,
     * cards, kind, title and text are required.
     */
    @Serializable
    @SerialName("card")
    data class Card(
        val cardNo: Int,
        val cards: Int,
        val kind: String,
        val title: String,
        val text: String,
        val options: List<Option> = emptyList(),
        val seconds: Int = 0,
        val picked: String? = null,
        val go: Boolean = false,
        val closed: Boolean = false,
    ) : LcPayload

    @Serializable
    data class Option(val id: String, val label: String)

    @Serializable
    @SerialName("result")
    data class Result(
        val cardNo: Int,
        val title: String,
        val headline: String,
        val sips: Int,
        val total: Int,
    ) : LcPayload

    @Serializable
    @SerialName("picked")
    data class Picked(val cardNo: Int, val choice: String) : LcPayload

    @Serializable
    data class TabLine(
        val playerId: String,
        val sips: Int,
        val score: Int,
    )

    @Serializable
    @SerialName("outro")
    data class Outro(
        val board: List<TabLine>,
        val how: String? = null,
        val award: String? = null,
        val awardDetail: String? = null,
        val drinks: Boolean = false,
        val revealMs: Long? = null,
    ) : LcPayload

    /**
     * Pick has the same fields as Picked, so only the "pick" tag tells the two apart when
     * decoding.
     */
    @Serializable
    @SerialName("pick")
    data class Pick(val cardNo: Int, val choice: String) : LcPayload
}
