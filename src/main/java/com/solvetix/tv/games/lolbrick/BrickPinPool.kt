/*
 * Hands out values 0–5 to four seats from a shuffled queue, so each seat avoids its previous value
 * and any value held by another seat whose hot flag is set. The queue is refilled with a fresh
 * shuffle only when it is empty. picked exposes each seat's current value, and the random seed
 * persists across refills.
 */
package com.solvetix.tv.games.lolbrick

class BrickPinPool {
    private val queue = IntArray(12)
    private val sort = DoubleArray(6)
    private var size = 0
    private var seed = 914
    private val last = IntArray(4) { -1 }
    val picked = IntArray(4) { -1 }

    /**
     * Steps a 32-bit state with wrapping Int arithmetic and returns its final unsigned value
     * divided by 2^32, giving a number in [0, 1).
     */
    private fun random(): Double {
        seed = seed + 0x6D2B79F5
        var t = seed
        t = (t xor (t ushr 15)) * (t or 1)
        t = (t xor (t ushr 7)) * (t or 61) + t xor t
        return (t xor (t ushr 14)).toLong().and(0xFFFFFFFFL) / 4294967296.0
    }

    fun earn(seat: Int, hot: BooleanArray): Boolean {
        // Each index s gets its own random key, and the insertion sort orders the queue by those
        // keys, which shuffles 0–5.
        if (size == 0) {
            size = 6
            for (s in 0 until 6) {
                queue[s] = s
                sort[s] = random()
            }
            for (i in 1 until 6) {
                var j = i
                while (j > 0 && sort[queue[j]] < sort[queue[j - 1]]) {
                    val t = queue[j]
                    queue[j] = queue[j - 1]
                    queue[j - 1] = t
                    j--
                }
            }
        }
        var pick = -1
        // Takes the earliest queued value that differs from this seat's last value and is not held
        // by another hot seat.
        for (p in 0 until size) {
            val who = queue[p]
            var owned = false
            for (o in 0 until 4) {
                if (o != seat && hot[o] && picked[o] == who) owned = true
            }
            if (who != last[seat] && !owned) {
                pick = p
                break
            }
        }
        // If nothing queued fits, the first fitting value from 0–5 is appended and then consumed
        // below, so the queue's other entries stay as they were.
        if (pick < 0) {
            for (who in 0 until 6) {
                var owned = false
                for (o in 0 until 4) {
                    if (o != seat && hot[o] && picked[o] == who) owned = true
                }
                if (who != last[seat] && !owned) {
                    pick = size
                    queue[size++] = who
                    break
                }
            }
        }
        // With no fitting value, false is returned and picked, last and the queue are left
        // unchanged.
        if (pick < 0) return false
        picked[seat] = queue[pick]
        last[seat] = queue[pick]
        for (p in pick until size - 1) queue[p] = queue[p + 1]
        size--
        return true
    }
}
