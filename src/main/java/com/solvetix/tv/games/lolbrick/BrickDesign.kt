package com.solvetix.tv.games.lolbrick

/** Fixed layout numbers for the brick wells. */
object BrickDesign {
    /**
     * Every cell returns literalCell, so requestedCell and scale do not change drawn size.
     */
    const val requestedCell = 42.12f
    const val literalCell = 32.4f

    // Every cell is literalCell, whatever the count and index.
    const val scale = 1.2f
    fun cell(count: Int, index: Int = 0): Float = literalCell

    const val tilt = 2.5f

    const val nameLeft = 0.2f

    const val nameRight = 7.5f
    const val rowsCentre = 6.85f
    const val scoreCentre = 2.15f
    const val stashY = 19.5f
    const val minimumText = 28f
    const val bodyAlpha = 140

    // Wells are 462 apart; with fewer than four, the row is centred by half the missing width.
    fun x(count: Int, index: Int): Float {
        val active = count.coerceIn(1, 4)
        // Count is clamped to 1..4 first. For 2 wells, gutter is 462, so index 1 sits at 462 + 132
        // + 462 = 1056.
        val gutter = (4 - active) * 462f / 2
        return gutter + 132f + index * 462f
    }

    fun y(count: Int, index: Int): Float = 288f
}
