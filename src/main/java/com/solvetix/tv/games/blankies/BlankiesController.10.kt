package com.solvetix.tv.games.blankies

import kotlinx.serialization.json.Json

/**
 * Decoding skips JSON fields that the target class does not declare, instead of failing.
 */
private val wireJson = Json { ignoreUnknownKeys = true }

const val BLANKIES_ROUND_COUNT = 3

const val PHASE_MS_B_SUBMIT = 25_000L

const val PHASE_MS_B_VOTE = 20_000L

const val PHASE_MS_B_REVEAL = 6_000L

const val PHASE_MS_B_OUTRO = 15_000L

const val SUBMIT_MAX_LEN = 80
