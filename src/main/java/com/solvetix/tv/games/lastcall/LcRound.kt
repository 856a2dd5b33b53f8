/*
 * Holds one round's text, a string set, and two string-keyed counts.
 */
package com.solvetix.tv.games.lastcall

data class LcRound(
    val text: String,
    val here: Set<String>,
    val drinks: Map<String, Int>,
    val picks: Map<String, Int>,
)
