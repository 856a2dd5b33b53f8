/*
 * One player's answer: whether it was correct, and elapsed milliseconds.
 */
package com.solvetix.tv.games.bigbrain

data class BrainAttempt(val playerId: String, val correct: Boolean, val elapsedMs: Long)
