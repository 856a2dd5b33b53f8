package com.solvetix.tv.games.lolbrick

/** One dealt piece: its shape and the power it carries, if any. */
class PieceSpec(
    val shape: Int,
    /** Power ordinal the piece carries, or -1 for plain. */
    val power: Int = -1,
    /** Index of the block of the piece that carries the power. */
    val powerBlock: Int = 0,
)
