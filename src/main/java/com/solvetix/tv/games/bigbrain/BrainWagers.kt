package com.solvetix.tv.games.bigbrain

/** Wagers for eligible players: up to their score (at least 500) in steps of ten; losses cap at score. */
class BrainWagers(scores: Map<String, Int>, eligible: Set<String>) {
    /**
     * The 500 floor lets low or negative scorers still bet up to 500.
     */
    val limits: Map<String, Int> = eligible.associateWith { maxOf(500, scores[it] ?: 0) }
    val bets = LinkedHashMap<String, Int>()

    fun lock(id: String, bet: Int): Boolean {
        val max = limits[id] ?: return false
        // One bet per player. Zero is allowed. Bets must be multiples of ten.
        if (id in bets || bet !in 0..max || bet % 10 != 0) return false
        bets[id] = bet
        return true
    }

    fun allLocked(connected: Set<String>): Boolean = connected.none { it in limits && it !in bets }

    fun delta(id: String, score: Int, correct: Boolean): Int {
        val bet = bets[id] ?: 0
        // A loss never exceeds the score: score 200 and bet 500 loses 200.
        return if (correct) bet else -minOf(score, bet)
    }
}
