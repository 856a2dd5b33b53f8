package com.solvetix.tv.games.bigbrain

/** Tracks, for each connected player, how many questions in a row they did not get right. */
class BrainStreaks {
    val streaks: MutableMap<String, Int> = LinkedHashMap()

    /** Returns players who just reached three misses in a row; their streak starts over. */
    fun close(connected: Set<String>, right: Set<String>): Set<String> {
        // Players who got it right reset even if not connected. Disconnected players otherwise
        // keep their streak.
        right.forEach { streaks[it] = 0 }
        val justCold = LinkedHashSet<String>()
        connected.forEach { id ->
            val next = if (id in right) 0 else (streaks[id] ?: 0) + 1
            // Reaching three reports the player once and resets them to 0, so the next report
            // needs three more misses.
            streaks[id] = if (next >= 3) 0 else next
            if (next >= 3) justCold += id
        }
        return justCold
    }
}
