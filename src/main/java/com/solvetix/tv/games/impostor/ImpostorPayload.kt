package com.solvetix.tv.games.impostor

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Wire messages for the impostor game; each variant is tagged by its serial name.
 */
@Serializable
sealed interface ImpostorPayload {
    /**
     * Generic status line for a player's screen. The serial names on every variant here are the
     * tags the other side decodes by, so renaming one breaks messages between old and new builds,
     * and each name must stay unique across the sealed interface. A message that omits text
     * decodes with the default shown here. Under the library's default Json settings, a text equal
     * to that default is left out when encoding, so changing the default string also changes what
     * older receivers display.
     */
    @Serializable @SerialName("status") data class Status(val text: String = "eyes on the tv.") : ImpostorPayload
    /** The private per-round instruction with the round countdown. */
    @Serializable @SerialName("task") data class TaskAssignment(
        val roundNo: Int,
        val totalRounds: Int,
        val instruction: String,
        val secondsLeft: Int,
    ) : ImpostorPayload
    /** Round info and countdown while the group watches. */
    @Serializable @SerialName("watch") data class WatchBrief(
        val roundNo: Int,
        val totalRounds: Int,
        val secondsLeft: Int,
    ) : ImpostorPayload
    /** Opens the vote with the players who can be accused. */
    @Serializable @SerialName("vote_start") data class VoteStart(
        val roundNo: Int,
        val totalRounds: Int,
        val voters: List<VoterBrief>,
        val secondsLeft: Int,
        /** The player's current pick, if any; null when nothing is selected. */
        val selectedTargetId: String? = null,
        /** Whether an earlier vote was cleared so it can be cast again. */
        val voteReset: Boolean = false,
    ) : ImpostorPayload
    /** VOTE countdown tick: time left + how many have voted so far. */
    @Serializable @SerialName("vote_tick") data class VoteTick(val secondsLeft: Int, val votedCount: Int) : ImpostorPayload
    /** A player's accusation for the given round. */
    @Serializable @SerialName("accuse") data class Accuse(val roundNo: Int, val targetId: String) : ImpostorPayload
    /** Acknowledgement once your accusation has locked. */
    @Serializable @SerialName("votes_locked") data class VotesLocked(
        val text: String = "votes locked. eyes on the tv.",
    ) : ImpostorPayload
    /** The impostor's countdown for the observation window. */
    @Serializable @SerialName("observe_tick") data class ObserveTick(val secondsLeft: Int) : ImpostorPayload
    /** Round settlement: impostor, tag, instruction, accusations and verdict. [names] maps
     *  playerId to display name. */
    @Serializable @SerialName("reveal") data class Reveal(
        val impostorId: String,
        /** The impostor's role tag for the round. */
        val tag: String,
        val instruction: String,
        val accusations: List<Accusation>,
        val caught: Boolean,
        val names: Map<String, String> = emptyMap(),
    ) : ImpostorPayload
    /** Final scoreboard and winners. [how]/[award]/[awardDetail] describe the award banner. */
    @Serializable @SerialName("outro") data class Outro(
        val winners: List<String>,
        val scores: List<ScoreLine>,
        val names: Map<String, String> = emptyMap(),
        val how: String? = null,
        val award: String? = null,
        val awardDetail: String? = null,
        /** Wrap-up flag for the drinks prompt. */
        val drinks: Boolean = false,
    ) : ImpostorPayload
}
