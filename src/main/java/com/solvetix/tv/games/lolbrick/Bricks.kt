package com.solvetix.tv.games.lolbrick

/**
 * The twelve bricks and their weighted deal.
 *
 * Cells are (x, y) pairs, top-left at the origin.
 */
object Bricks {
    /**
     * These must equal the ids of "long" and "bigell" in all.
     */
    const val LONG = 2
    const val BIG_BOY = 11

    val all = listOf(
        Shape(0, "stub", 1, intArrayOf(0, 0, 1, 0, 2, 0)),
        Shape(1, "nook", 2, intArrayOf(0, 0, 0, 1, 1, 1)),
        Shape(2, "long", 3, intArrayOf(0, 0, 1, 0, 2, 0, 3, 0)),
        Shape(3, "box", 4, intArrayOf(0, 0, 1, 0, 0, 1, 1, 1)),
        Shape(4, "tee", 5, intArrayOf(1, 0, 0, 1, 1, 1, 2, 1)),
        Shape(5, "ell", 6, intArrayOf(0, 0, 0, 1, 0, 2, 1, 2)),
        Shape(6, "jay", 7, intArrayOf(1, 0, 1, 1, 0, 2, 1, 2)),
        Shape(7, "ess", 1, intArrayOf(1, 0, 2, 0, 0, 1, 1, 1)),
        Shape(8, "zed", 2, intArrayOf(0, 0, 1, 0, 1, 1, 2, 1)),
        Shape(9, "plus", 3, intArrayOf(1, 0, 0, 1, 1, 1, 2, 1, 1, 2)),
        Shape(10, "cup", 4, intArrayOf(0, 0, 2, 0, 0, 1, 1, 1, 2, 1)),
        Shape(11, "bigell", 5, intArrayOf(0, 0, 0, 1, 0, 2, 1, 2, 2, 2))
    )

    // the five-cell bricks are dealt least often
    val weights = intArrayOf(2, 2, 3, 3, 3, 3, 3, 3, 3, 1, 1, 1)
    /**
     * weights is indexed in the same order as all; the total is 28, so "long" comes up 3 times in
     * 28.
     */
    val weightTotal = weights.sum()
}
