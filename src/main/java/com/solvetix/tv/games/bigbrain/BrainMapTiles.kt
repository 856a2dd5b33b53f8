package com.solvetix.tv.games.bigbrain

import kotlin.math.max
import kotlin.math.min

/**
 * Which parts of the 6144x3072 map, cut into 1024-pixel tiles, a given window covers.
 */
object BrainMapTiles {
    const val WIDTH = 6144
    const val HEIGHT = 3072
    const val SIZE = 1024
    const val COLUMNS = WIDTH / SIZE
    const val ROWS = HEIGHT / SIZE

    /**
     * Edges are relative to the tile, with right and bottom exclusive. atX and atY place the piece
     * in window pixels.
     */
    data class Part(val column: Int, val row: Int, val left: Int, val top: Int, val right: Int, val bottom: Int, val atX: Int, val atY: Int)

    /** The pixel rectangle a window covers, clipped to the map and never empty. */
    fun pixels(window: BrainMapWindow): IntArray {
        /**
         * Capping left at WIDTH - 1 leaves room for at least one pixel to its right.
         */
        val left = (window.x * WIDTH).toInt().coerceIn(0, WIDTH - 1)
        val top = (window.y * HEIGHT).toInt().coerceIn(0, HEIGHT - 1)
        /**
         * Right rounds to nearest but stays at least left + 1. For example, x 0.5 and width 0.25
         * give pixels 3072 to 4608.
         */
        val right = Math.rint((window.x + window.width) * WIDTH).toInt().coerceIn(left + 1, WIDTH)
        val bottom = Math.rint((window.y + window.height) * HEIGHT).toInt().coerceIn(top + 1, HEIGHT)
        return intArrayOf(left, top, right, bottom)
    }

    /** The tiles a window touches, each with the piece of it that lands inside the window. */
    fun parts(window: BrainMapWindow): List<Part> {
        val rect = pixels(window)
        val left = rect[0]
        val top = rect[1]
        val right = rect[2]
        val bottom = rect[3]
        val parts = mutableListOf<Part>()
        // Bottom is exclusive, hence the minus one: a bottom of 2048 covers rows 0 and 1, not row
        // 2.
        for (row in top / SIZE..(bottom - 1) / SIZE) {
            for (column in left / SIZE..(right - 1) / SIZE) {
                val tileLeft = column * SIZE
                val tileTop = row * SIZE
                val cutLeft = max(left, tileLeft)
                val cutTop = max(top, tileTop)
                parts += Part(
                    column = column,
                    row = row,
                    left = cutLeft - tileLeft,
                    top = cutTop - tileTop,
                    right = min(right, tileLeft + SIZE) - tileLeft,
                    bottom = min(bottom, tileTop + SIZE) - tileTop,
                    // Where the cut sits in the window.
                    atX = cutLeft - left,
                    atY = cutTop - top,
                )
            }
        }
        return parts
    }

    /** True when the window spans at most 2100 by 1400 map pixels. */
    fun worthIt(window: BrainMapWindow): Boolean {
        val columns = window.width * WIDTH
        val rows = window.height * HEIGHT
        return columns <= 2100.0 && rows <= 1400.0
    }
}
