package com.solvetix.tv.games.lastcall

import kotlin.random.Random

// ─────────────────────────── Constants. ───────────────────────────

const val LC_ANSWER_MS = 15_000L
const val LC_RESULT_MS = 7_000L
const val LC_INTRO_MS = 6_000L
const val LC_GIVE_MS = 12_000L
const val LC_CHEERS_MS = 3_500L
const val LC_OUTRO_MS = 15_000L

const val LC_SIP = 1
const val LC_BIG = 2
const val LC_DRY_POINTS = 2

const val LC_THUMB_MIN_WAIT_MS = 2_500L
const val LC_THUMB_MAX_WAIT_MS = 6_000L
const val LC_THUMB_WINDOW_MS = 4_000L

/** The round-length choices. */
val LC_ROUND_CHOICES = listOf(5, 10, 15)

/**
 * The card plan for a night: rounds-1 cards drawn from shuffled passes over the six dealt kinds,
 * then a cheers card as the last one.
 */
fun lcPlan(rounds: Int, rng: Random): List<LcKind> {
    val deck = mutableListOf<LcKind>()
    // Refill with a fresh shuffle of all six kinds until there are enough cards.
    while (deck.size < rounds - 1) {
        val round = LC_DEALT.shuffled(rng).toMutableList()
        // Never put the same card back to back across a refill.
        if (deck.isNotEmpty() && round.first() == deck.last()) round.add(round.removeAt(0))
        deck += round
    }
    // The coerce keeps rounds of 0 or below from a negative take; e.g. 5 rounds gives four dealt
    // cards, then cheers.
    return deck.take((rounds - 1).coerceAtLeast(0)) + LcKind.CHEERS
}

private val LC_DEALT = listOf(
    LcKind.NEVER, LcKind.LIKELY, LcKind.HIGHLOW, LcKind.SPLIT, LcKind.THUMBS, LcKind.GIVE,
)
