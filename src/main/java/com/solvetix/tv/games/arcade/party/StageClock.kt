/*
 * Carries the current and opening times, a pan value and a CastArt map keyed by any object.
 */
package com.solvetix.tv.games.arcade.party

data class StageClock(
    val now: Long,
    val opened: Long,
    val pan: Float,
    val art: MutableMap<Any, CastArt> = mutableMapOf(),
)
