package com.solvetix.tv.games.bigbrain

/**
 * A curse cast by player [by] on player [victim]. The [kind] decides its effect:
 *   short — the victim's deadline is halved
 *   hide  — the choice at index [hide] is refused during the first half of the clock
 */
data class BrainCurse(
    val by: String,
    val victim: String,
    val kind: String,            // e.g. "short" | "hide"
    val order: List<Int>? = null,
    val hide: Int? = null,        // choice index refused early under a "hide" curse
) {
    fun deadlineMs(clock: Long = 20_000L): Long = if (kind == "short") clock / 2 else clock

    /**
     * Is a victim pick at choice index [pick], made [elapsedMs] after reveal, permitted?
     * Picks at or past the deadline are refused; under "hide" the hidden index is refused
     * while less than half of [clock] has passed.
     */
    fun permits(pick: Int, elapsedMs: Long, clock: Long = 20_000L): Boolean {
        // A pick at exactly the deadline is refused, e.g. 10_000 ms under "short" with the default
        // clock.
        if (elapsedMs >= deadlineMs(clock)) return false
        // A null hide never equals a pick, so nothing is hidden. The hidden index opens at exactly
        // clock / 2.
        if (kind == "hide" && pick == hide && elapsedMs < clock / 2) return false
        return true
    }
}
