/*
 * Declares the typed messages of the vote-faces game as one sealed interface, so
 * kotlinx.serialization can encode and decode each subtype polymorphically, picking the class from
 * its SerialName tag. Defaulted fields let shorter frames still decode.
 */
package com.solvetix.tv.games.votefaces

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Phone payloads, serialized polymorphically with each subtype tagged by its [SerialName]. */
@Serializable
sealed interface VoteFacesPayload {

    /**
     * A frame carrying only roundNo, totalRounds, promptText and voters decodes with secondsLeft
     * 15, selectedTargetId null and voteReset false.
     */
    @Serializable @SerialName("prompt")
    data class PromptRound(
        val roundNo: Int,
        val totalRounds: Int,
        val promptText: String,
        val voters: List<VoterBrief>,
        // Defaulted so frames without these fields still decode.
        val secondsLeft: Int = 15,
        val selectedTargetId: String? = null,
        val voteReset: Boolean = false,
    ) : VoteFacesPayload

    /**
     * winnerIds is a list, so more than one id can win a round; names falls back to an empty map
     * when absent.
     */
    @Serializable @SerialName("reveal")
    data class Reveal(
        val votes: List<VoteReveal>,
        val winnerIds: List<String>,
        val title: String,
        val names: Map<String, String> = emptyMap(),
    ) : VoteFacesPayload

    @Serializable @SerialName("tally")
    data class Tally(val entries: List<TallyEntry>) : VoteFacesPayload

    @Serializable @SerialName("locking")
    data class Locking(val secondsLeft: Int) : VoteFacesPayload

    @Serializable @SerialName("vote_tick")
    data class VoteTick(val secondsLeft: Int = 0) : VoteFacesPayload

    /**
     * Only winners and titles are required; each titles value is a list of strings.
     */
    @Serializable @SerialName("outro")
    data class Outro(
        val winners: List<String>,
        val titles: Map<String, List<String>>,
        val names: Map<String, String> = emptyMap(),
        val how: String? = null,
        val award: String? = null,
        // Optional on the wire; omitted when left at their defaults.
        val awardDetail: String? = null,
        val drinks: Boolean = false,
        val board: List<VfScoreLine> = emptyList(),
    ) : VoteFacesPayload

    /**
     * If text is absent, the decoded Status carries the default text.
     */
    @Serializable @SerialName("status")
    data class Status(val text: String = "eyes on the tv.") : VoteFacesPayload

    /**
     * Neither field has a default, so a frame lacking roundNo or targetId fails to decode.
     */
    @Serializable @SerialName("vote")
    data class Vote(val roundNo: Int, val targetId: String) : VoteFacesPayload

    @Serializable @SerialName("votes_locked")
    data class VotesLocked(val text: String = "votes locked. eyes on the tv.") : VoteFacesPayload
}
