package com.solvetix.tv.games.bigbrain

/**
 * The fields of a special question: a photo and place with coordinates, a
 * number range with its answer, and ordered items or clues.
 */
data class BrainSpecial(
    val photo: String = "",
    val credit: String = "",
    val place: String = "",
    val lat: Double = 0.0,
    val lon: Double = 0.0,
    val km: Double = 1.0,
    val answer: Int = 0,
    val min: Int = 0,
    val max: Int = 0,
    val step: Int = 1,
    val unit: String = "",
    val hint: String = "",
    val first: String = "",
    val items: List<String> = emptyList(),
    val clues: List<BrainClue> = emptyList(),
)
