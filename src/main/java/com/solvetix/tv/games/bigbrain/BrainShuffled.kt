package com.solvetix.tv.games.bigbrain

/** A question with its answers in shuffled order, the index of the right one, and the tile order. */
data class BrainShuffled(
    val question: BrainQuestion,
    val answers: List<String>, // in slot order
    val right: Int,            // index of the right answer in [answers]
    val tiles: List<Int> = emptyList(), // tile order
)
