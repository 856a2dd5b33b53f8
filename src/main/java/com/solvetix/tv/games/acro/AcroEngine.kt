package com.solvetix.tv.games.acro

import kotlin.random.Random

const val ACRO_WRITE_MS = 60_000L
const val ACRO_VOTE_MS = 30_000L
const val ACRO_REVEAL_MS = 7_000L
const val ACRO_EMPTY_MS = 3_500L
const val ACRO_POINTS_PER_VOTE = 2
const val ACRO_WINNER_BONUS = 3
const val ACRO_INTRO_MS = 4_500L
const val ACRO_OUTRO_MS = 15_000L
const val ACRO_MAX_LEN = 80

val ACRO_ROUND_CHOICES = listOf(5, 10, 15)

/**
 * Letter count per round: 3 in the first third of the run, rising to 5 in
 * the last.
 */
fun acroPlan(rounds: Int): List<Int> =
    List(rounds) { r -> minOf(r * 3 / rounds, 2) + 3 }

/** A random word-initial letter set, never more than two of any one letter. */
fun acroLetters(count: Int, rng: Random): String = buildString {
    // Count must not exceed twice the number of distinct pool letters, or this never ends.
    while (length < count) {
        val c = ACRO_POOL[rng.nextInt(ACRO_POOL.length)]
        // A third copy of a letter is dropped and redrawn, keeping the two-per-letter cap.
        if (count { it == c } < 2) append(c)
    }
}

/**
 * A title fits the letters only when it has exactly one word per letter, in
 * order, each word's first letter or number matching its letter regardless of
 * case. A null result means the title does not fit.
 */
fun acroFit(letters: String, raw: String): String? {
    // Any whitespace or separator run becomes one space, so split never yields empty words and the
    // length check sees the collapsed text.
    val text = ACRO_SPACE.replace(raw, " ").trim()
    if (text.isEmpty() || text.length > ACRO_MAX_LEN) return null

    val words = text.split(' ')
    if (words.size != letters.length) return null

    words.forEachIndexed { i, word ->
        val first = word.codePoints().filter { isLetterOrNumber(it) }.findFirst()
        // A word with no letter or number, such as bare punctuation, fails the fit.
        if (!first.isPresent) return null
        if (Character.toLowerCase(Character.toUpperCase(first.asInt)) != Character.toLowerCase(letters[i].code)) {
            return null
        }
    }
    // Returns the collapsed text, not the raw input.
    return text
}

/** Letters, plus decimal digits, letter numbers and other numbers. */
private fun isLetterOrNumber(codePoint: Int): Boolean {
    if (Character.isLetter(codePoint)) return true
    val type = Character.getType(codePoint).toByte()
    return type == Character.DECIMAL_DIGIT_NUMBER ||
        type == Character.LETTER_NUMBER ||
        type == Character.OTHER_NUMBER
}

/**
 * Repeats weight the draw, so letters listed more often come up more often.
 */
private const val ACRO_POOL = "TTTTAAAASSSSCCCCMMMMBBBBPPPPDDDDFFFHHHHIIIIWWWWLLLRRREEENNNOOOGGGUUJKVY"
private val ACRO_SPACE = Regex("[\\s\\p{Z}]+")
