/*
 * Holds one frame's drawable toy state. ground and foot project its position through a Stage, at
 * floor level and at lift height.
 */
package com.solvetix.tv.games.arcade.party

data class ToyPose(
    val frame: String,
    val x: Double,
    val y: Double,
    val lift: Double,
    val scaleX: Double,
    val scaleY: Double,
    val tilt: Double,
    val shadowSize: Double,
    val shadowStrength: Double,
) {
    fun ground(stage: Stage) = stage.project(x, y)
    fun foot(stage: Stage) = stage.project(x, y, lift)
}
