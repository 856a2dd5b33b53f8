/*
 * Immutable text label with x, y, w, h, a size and one of the six Kind values; turn, shadow and
 * cue have defaults.
 */
package com.solvetix.tv.games.arcade.party

data class RulesLabel(
    val text: String,
    val x: Float,
    val y: Float,
    val w: Float,
    val h: Float,
    val size: Float,
    val kind: Kind,
    val turn: Float = 0f,
    val shadow: Int = 0xFFFF3FA4.toInt(),
    val cue: String? = null
) {
    enum class Kind { Pop, Pill, Plain, Round, CountNote, Count }
}
