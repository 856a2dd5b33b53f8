package com.solvetix.tv.games.lolbrick

/**
 * Supplies the piece at a given position of the stream.
 */
fun interface PieceSource {
    /** The piece at stream position [index]. */
    fun piece(index: Int): PieceSpec
}
