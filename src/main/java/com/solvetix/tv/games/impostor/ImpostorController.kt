package com.solvetix.tv.games.impostor

import kotlinx.serialization.json.Json

const val PHASE_MS_IMP_INTRO = 3_000L

const val PHASE_MS_IMP_OBSERVE = 45_000L

const val PHASE_MS_IMP_VOTING = 20_000L

const val PHASE_MS_IMP_REVEAL = 8_000L

const val PHASE_MS_IMP_OUTRO = 15_000L

const val IMPOSTOR_ROUND_COUNT = 3

/**
 * ignoreUnknownKeys lets messages with extra fields still decode instead of throwing.
 */
internal val wireJson = Json { ignoreUnknownKeys = true }
