/*
 * Defines every message shape exchanged with Blankies phones as one sealed, polymorphic
 * kotlinx.serialization hierarchy, where each variant's SerialName becomes its type discriminator
 * in the encoded form. Round-scoped messages carry roundNo so each side can tie them to a specific
 * round.
 */
package com.solvetix.tv.games.blankies

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Payloads exchanged with Blankies phones.
 */
@Serializable
sealed interface BlankiesPayload {

    @Serializable @SerialName("status")
    data class Status(val text: String = "eyes on the tv.") : BlankiesPayload

    @Serializable @SerialName("submit_open")
    data class SubmitOpen(
        val roundNo: Int,
        val prompt: String,
        val seconds: Int,
        val maxLen: Int,
        val submittedText: String? = null,
    ) : BlankiesPayload

    /**
     * yourEntryId is nullable but has no default, so the field must still appear in decoded input,
     * even as null.
     */
    @Serializable @SerialName("vote_open")
    data class VoteOpen(
        val roundNo: Int,
        val prompt: String,
        val seconds: Int,
        val entries: List<BallotEntry>,
        val yourEntryId: String?,
        val selectedEntryId: String? = null,
    ) : BlankiesPayload

    @Serializable @SerialName("round_reveal")
    data class RoundReveal(
        val roundNo: Int,
        val prompt: String,
        val lines: List<RevealLine>,
    ) : BlankiesPayload

    /**
     * Not a BlankiesPayload and has no SerialName, so it only travels nested inside
     * RoundReveal.lines.
     */
    @Serializable
    data class RevealLine(val authorId: String, val text: String, val votes: Int)

    /**
     * Only board is required; every other field falls back to its default when absent on decode.
     */
    @Serializable @SerialName("outro")
    data class Outro(
        val board: List<ScoreLine>,
        val how: String? = null,
        val award: String? = null,
        val awardDetail: String? = null,
        val drinks: Boolean = false,
    ) : BlankiesPayload

    @Serializable @SerialName("submit")
    data class Submit(val roundNo: Int, val text: String) : BlankiesPayload

    @Serializable @SerialName("vote")
    data class Vote(val roundNo: Int, val entryId: String) : BlankiesPayload

    @Serializable @SerialName("submit_tick")
    data class SubmitTick(val roundNo: Int, val secondsLeft: Int, val youLocked: Boolean) : BlankiesPayload

    @Serializable @SerialName("vote_tick")
    data class VoteTick(val roundNo: Int, val secondsLeft: Int, val youVoted: Boolean) : BlankiesPayload

    @Serializable @SerialName("votes_locked")
    data class VotesLocked(val text: String = "votes locked. eyes on the tv.") : BlankiesPayload

    // ── Shared sub-types (not payloads themselves) ──────────────────────

    @Serializable
    data class BallotEntry(val entryId: String, val text: String)

    /**
     * Like BallotEntry, a nested value type used inside Outro.board rather than a standalone
     * message.
     */
    @Serializable
    data class ScoreLine(val playerId: String, val score: Int)
}
