package com.solvetix.tv.games.bigbrain

import kotlin.random.Random

// Each player may send one curse; each victim holds at most one until land().
class BrainSabotage {
    /**
     * Senders are never removed, so land() doesn't give anyone a second curse.
     */
    val used = mutableSetOf<String>()
    val pending = LinkedHashMap<String, BrainCurse>() // victim -> curse

    fun accept(by: String, victim: String, kind: String, open: Boolean, connected: Set<String>, rng: Random, answers: Int = 4): String? {
        // Checks run in this order, so a closed round reports "closed" even to a sender who has
        // already used a curse.
        if (!open || connected.size < 2 || kind !in setOf("scramble", "short", "hide")) return "closed"
        if (by in used) return "used"
        if (by == victim) return "self"
        if (victim !in connected) return "gone"
        if (victim in pending) return "taken"
        val scramble = if (kind == "scramble")
            // With exactly one answer no shuffle qualifies, and this never returns.
            generateSequence { (0 until answers).shuffled(rng) }.first { n ->
                n.indices.none { j -> n[j] == j } // no answer stays in its own place
            } else null
        pending[victim] = BrainCurse(by, victim, kind, scramble, if (kind == "hide") rng.nextInt(answers) else null)
        used.add(by)
        return null
    }

    /**
     * Curses on disconnected victims are dropped, and the senders stay used.
     */
    fun land(connected: Set<String>): Map<String, BrainCurse> =
        pending.filterKeys { it in connected }.also { pending.clear() }
}
