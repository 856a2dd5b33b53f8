package com.solvetix.tv.games.vibecheck

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Engine -> controller packets.
 */
@Serializable
sealed interface VibePayload {

    /** Setup: open the clue, or wait while someone else gives it. */
    @Serializable @SerialName("clue_open")
    data class ClueOpen(
        val roundNo: Int,
        val rounds: Int,
        val left: String,
        val right: String,
        val target: Int,
        val seconds: Int,
        val maxLen: Int,
    ) : VibePayload

    /**
     * The waiting counterpart of ClueOpen carries giverName but has no target or maxLen field, so
     * a waiting controller never receives the target. The SerialName values are the type tags on
     * the wire, so renaming one changes the format.
     */
    @Serializable @SerialName("clue_wait")
    data class ClueWait(
        val roundNo: Int,
        val rounds: Int,
        val left: String,
        val right: String,
        val giverName: String,
        val seconds: Int,
    ) : VibePayload

    /** The clue text given for this round. */
    @Serializable @SerialName("clue")
    data class Clue(val roundNo: Int, val text: String) : VibePayload

    /**
     * A packet that leaves out giver and yours decodes as a non-giver who has not locked.
     */
    @Serializable @SerialName("guess_open")
    data class GuessOpen(
        val roundNo: Int,
        val rounds: Int,
        val left: String,
        val right: String,
        val clue: String,
        val giverName: String,
        val seconds: Int,
        /** True for the player giving this round. */
        val giver: Boolean = false,
        /** Where this controller has already locked, or null if it has not. */
        val yours: Int? = null,
    ) : VibePayload

    /** A guesser's spot on the scale, 0..100. */
    @Serializable @SerialName("guess")
    data class Guess(val roundNo: Int, val value: Int) : VibePayload

    /** The round was skipped. */
    @Serializable @SerialName("skipped")
    data class Skipped(val roundNo: Int, val giverName: String) : VibePayload

    /** This controller's guess is locked in. */
    @Serializable @SerialName("locked")
    data class Locked(val roundNo: Int, val value: Int) : VibePayload

    /**
     * A packet without roundNo decodes as round 0.
     */
    @Serializable @SerialName("closed")
    data class Closed(val roundNo: Int = 0) : VibePayload

    @Serializable @SerialName("reveal")
    data class Reveal(
        val roundNo: Int,
        val left: String,
        val right: String,
        val clue: String,
        val target: Int,
        /** Where this controller locked, if it did. */
        val yours: Int? = null,
        val points: Int,
        val total: Int,
        val giver: Boolean = false,
    ) : VibePayload

    /**
     * Only board is required; the other fields have defaults and may be left out.
     */
    @Serializable @SerialName("outro")
    data class Outro(
        val board: List<ScoreLine>,
        val how: String? = null,
        val award: String? = null,
        val awardDetail: String? = null,
        val drinks: Boolean = false,
        /** How long the closing reveal stays up, in milliseconds. */
        val revealMs: Long? = null,
    ) : VibePayload

    /**
     * ScoreLine is not a VibePayload subtype, so it is never sent as a packet of its own.
     */
    @Serializable
    data class ScoreLine(val playerId: String, val score: Int)
}
