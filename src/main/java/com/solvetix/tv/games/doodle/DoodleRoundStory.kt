package com.solvetix.tv.games.doodle

/** What happened in one doodle round. */
data class DoodleRoundStory(
    val drawerId: String,
    val answer: String,
    val curse: Curse,
    val strokes: List<List<Int>>,
    val correct: List<String>,
)
