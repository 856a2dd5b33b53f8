package com.solvetix.tv.games.arcade.party

/**
 * A prop's jiggle: where it sits, how far it leans, and how faded it is.
 */
data class Jiggle(val dx: Float, val dy: Float, val tilt: Float, val alpha: Float) {
    /**
     * No offset or lean, fully opaque.
     */
    companion object { val rest = Jiggle(0f, 0f, 0f, 1f) }
}
