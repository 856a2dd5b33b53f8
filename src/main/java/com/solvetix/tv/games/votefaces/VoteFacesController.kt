package com.solvetix.tv.games.votefaces

import kotlinx.serialization.json.Json

const val PHASE_MS_LOCKING = 3000L
const val PHASE_MS_OUTRO = 15000L
const val PHASE_MS_PROMPT = 3000L
const val PHASE_MS_REVEAL = 6000L
const val PHASE_MS_TALLY = 5000L
/**
 * The how-to pages promise players 15 seconds to vote.
 */
const val PHASE_MS_VOTING = 15000L
const val VOTEFACES_ROUND_COUNT = 5

private val wireJson = Json {
    ignoreUnknownKeys = true
}
