package com.solvetix.tv.games.votefaces

import kotlinx.serialization.Serializable

/**
 * One row of the face-vote reveal: who voted for whom.
 */
@Serializable
data class VoteReveal(val voterId: String, val targetId: String)
