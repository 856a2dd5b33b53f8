package com.solvetix.tv.ui

/**
 * The finale's stage clock, shared by everything that needs to know when
 * each part of the finale happens.
 *
 * Times are milliseconds from the start of the finale.
 */
class FinaleTimeline(
    val playerCount: Int,
    tied: Int = 1,
    awards: Int = 0,
) {
    /** How many tied winners share the crown. */
    val winners: Int = tied.coerceIn(0, playerCount.coerceAtLeast(0))

    /** 0 -> no awards, 1..3 -> the leading 1..3 awards. */
    val awardCount: Int = awards.coerceIn(0, 3)

    /** The held breath before the winner is named. */
    val suspenseStart = 3_700L

    /** The winner is named. */
    val winnerAt = 4_600L

    /** How they won is shown under the named winner. */
    val howAt = 5_100L

    /** The awards sweep begins. */
    val awardsAt = 6_000L

    /** The roast begins. */
    val roastAt = 7_650L

    /** The finale has finished. */
    val finishedAt = 8_400L

    /** When each standing row is present. */
    private val rowTimes: LongArray = LongArray(playerCount.coerceAtLeast(0)) { index ->
        when {
            // Tied winners are checked first, so a tie reaching row 1 or 2 holds that row until
            // the winner is named at 4600.
            index < winners -> winnerAt
            // Third and second place arrive after every lower row but before the suspense starts
            // at 3700.
            index == 1 -> 3_100L
            index == 2 -> 2_500L
            // Lower rows file in between 0.5s and 2.3s, the lowest first.
            else -> 500L + ((playerCount - 1 - index).coerceAtLeast(0) * 1_800L /
                (playerCount - 3).coerceAtLeast(1))
        }
    }

    /** When each award's movement starts, 450 ms apart. */
    private val awardTimes: LongArray = LongArray(this.awardCount) { awardsAt + it * 450L }

    /** Every instant the stage changes. */
    val milestones: List<Long> = buildList {
        // Zero is a milestone, so stage() has an entry for any non-negative time; times shared by
        // several rows are merged before sorting.
        add(0L)
        add(suspenseStart)
        add(winnerAt)
        add(howAt)
        add(roastAt)
        add(finishedAt)
        for (i in rowTimes.indices) add(rowTimes[i])
        for (i in awardTimes.indices) add(awardTimes[i])
    }.distinct().sorted()

    /** The rows already present at each milestone, indexed by stage. */
    private val arrivedRows: List<Set<Int>> = milestones.map { at ->
        (0 until playerCount).filter { at >= rowAt(it) }.toSet()
    }

    /** Index of the last milestone reached at [at]. */
    fun stage(at: Long): Int = milestones.indexOfLast { it <= at }.coerceAtLeast(0)

    /** When row [index] arrives. */
    fun rowAt(index: Int): Long = rowTimes[index]

    /** Award 0..2, only valid when awardCount covers that index. */
    fun awardAt(index: Int): Long = awardTimes[index]

    fun frame(elapsedMs: Long): FinaleFrame {
        val rise = progress(elapsedMs, from = 0L, durationMs = 350L)
        val arrived = arrivedRows[stage(elapsedMs)]
        // Suspense holds from 3700 up to, but not including, 4600.
        val suspenseOn = elapsedMs >= suspenseStart && elapsedMs < winnerAt
        val donsOn = elapsedMs >= winnerAt
        val blowOn = progress(elapsedMs, from = winnerAt, durationMs = 1_100L)
        val methodVisible = elapsedMs >= howAt
        // Awards started so far; with three awards at 6500 ms, two have started (6000 and 6450).
        val count = (0 until awardCount).count { elapsedMs >= awardAt(it) }
        val roastLineShown = elapsedMs >= roastAt
        return FinaleFrame(
            title       = rise,
            visibleRows = arrived,
            suspense    = suspenseOn,
            winner      = donsOn,
            count       = blowOn,
            how         = methodVisible,
            awards      = count,
            roast       = roastLineShown,
        )
    }

    /** 0 before [from], 1 from [from] + [durationMs] on, linear between. */
    private fun progress(at: Long, from: Long, durationMs: Long): Float =
        ((at - from) / durationMs.toFloat()).coerceIn(0f, 1f)
}
