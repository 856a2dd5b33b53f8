/*
 * Default movement tuning: three numeric rates and a flag that allows jumping, all overridable per
 * use.
 */
package com.solvetix.tv.games.arcade.party

data class ToyTuning(
    val speed: Double = 3.2,
    val acceleration: Double = 32.0,
    val friction: Double = 28.0,
    val jump: Boolean = true,
)
