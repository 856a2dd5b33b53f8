package com.solvetix.tv.ui

/**
 * The reveal's timeline in milliseconds: award slides, then standings,
 * suspense, winner, hall and finish.
 */
data class NightTimeline(val awardCount: Int, val standingsCount: Int) {
    /**
     * Standings follow the last award slide by 1800 ms, so 3 awards give 800 + 3600 + 1800 = 6200.
     */
    val standingsAt: Long =
        if (awardCount == 0) 0L else awardAt(awardCount - 1) + 1800L
    val suspenseAt: Long = standingsAt + if (awardCount == 0) 900L else 0L
    val winnerAt: Long = suspenseAt + 1000L
    val hallAt: Long = suspenseAt + 3000L
    val finishedAt: Long = suspenseAt + 6500L

    fun awardAt(i: Int): Long = 800L + i * 1800L
    /**
     * With 4 rows, indices 0 to 3 start at +450, +300, +150 and +0 ms.
     */
    fun rowAt(i: Int): Long {
        // descending: last place (highest index) reveals first.
        return standingsAt + (standingsCount - 1 - i) * 600L / standingsCount.coerceAtLeast(1)
    }
}
