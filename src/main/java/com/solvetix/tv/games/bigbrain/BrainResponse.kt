package com.solvetix.tv.games.bigbrain

/** One player's answer for a round, in the input shape each round submits. */
sealed interface BrainResponse {
    /**
     * Variants are data classes, so two identical submissions compare equal by value.
     */
    data class Guess(val value: Int) : BrainResponse
    data class Letter(val clue: Int, val letter: String) : BrainResponse
    data class Order(val order: List<Int>) : BrainResponse
    data class Pin(val pin: BrainPin) : BrainResponse
}
