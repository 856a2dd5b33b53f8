package com.solvetix.tv.games.arcade.party

/**
 * The kinds of floor tile, each with its own [fuse] and [shake].
 *
 * `Red` has no fuse: it quits at once.
 */
enum class FloorKind(val fuse: Double, val shake: Double) {
    /**
     * Declaration order is the art index: Light uses tile0, Dark tile1, Red tile2.
     */
    Light(2.0, 2.0),
    Dark(3.0, 2.0),
    Red(0.0, 1.0),
}
