package com.solvetix.tv.games.vibecheck

import kotlin.math.abs
import kotlin.math.roundToInt

// ── Pure rules ──────────────────────────────────────────────────────────────

/** Distance from the target at which a guess scores nothing. */
const val VIBE_REACH = 28

/** Round counts to choose from; the first is the cap used by [vibeRounds]. */
val VIBE_ROUND_CHOICES = listOf(5, 10, 15)

/**
 * Rounds for this crowd: one per player, capped at the first of [VIBE_ROUND_CHOICES].
 */
fun vibeRounds(playerCount: Int): Int = playerCount.coerceAtMost(VIBE_ROUND_CHOICES.first())

/** Within this distance a guess scores full points. */
const val VIBE_BULLSEYE = 3

/** Hard cap on a clue's length. */
const val VIBE_CLUE_MAX_LEN = 40

// Phase durations, in milliseconds.
const val VIBE_INTRO_MS = 4000L
const val VIBE_CLUE_MS = 45000L
const val VIBE_GUESS_MS = 30000L
const val VIBE_REVEAL_MS = 7000L
const val VIBE_SKIP_MS = 3500L
const val VIBE_OUTRO_MS = 15000L

/**
 * Score for a single guess: 10 on or within [VIBE_BULLSEYE], sliding to 0 at [VIBE_REACH].
 */
fun vibePoints(guess: Int, target: Int): Int {
    val off = abs(guess - target)
    if (off <= VIBE_BULLSEYE) return VIBE_MAX_POINTS
    // With off 15: (28 - 15) / 25 = 0.52, giving 5 points. Off 4 gives 9.6, which rounds to 10.
    // Off 28 or more gives a fraction of 0 or below, clamped to 0.
    val frac = (VIBE_REACH - off).toFloat() / (VIBE_REACH - VIBE_BULLSEYE)
    return (frac * VIBE_MAX_POINTS).roundToInt().coerceIn(0, VIBE_MAX_POINTS)
}

const val VIBE_MAX_POINTS = 10

/**
 * The giver's share of a round: the guessers' average points, rounded; 0 with no guessers.
 */
fun vibeGiverPoints(points: List<Int>): Int =
    if (points.isEmpty()) 0 else points.average().roundToInt()

/**
 * Clean what the giver typed: collapse whitespace, trim and cap at [VIBE_CLUE_MAX_LEN].
 * Returns null if the result is empty or contains any number character.
 */
fun vibeCleanClue(raw: String): String? {
    // The second trim is needed because cutting at VIBE_CLUE_MAX_LEN can leave a trailing space,
    // e.g. "a   b  " becomes "a b".
    val c = raw.replace(Regex("\\s+"), " ").trim().take(VIBE_CLUE_MAX_LEN).trim()
    // A single number character anywhere rejects the whole clue.
    return if (c.isEmpty() || c.codePoints().anyMatch { isNumber(it) }) {
        null
    } else {
        c
    }
}

/** Decimal digits, letter numbers and other numbers all count. */
private fun isNumber(codePoint: Int): Boolean = when (Character.getType(codePoint).toByte()) {
    // getType returns an Int, while these constants are Bytes, hence the toByte above.
    Character.DECIMAL_DIGIT_NUMBER, Character.LETTER_NUMBER, Character.OTHER_NUMBER -> true
    else -> false
}
