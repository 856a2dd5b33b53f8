package com.solvetix.tv.game

import kotlin.random.Random

/**
 * A tiny "deck" per content bucket: hand out `count` items that have not been used
 * within the current night, and *reshuffle the discard* once the deck has been worn
 * down (i.e. there aren't `count` unused items left).
 *
 * State is keyed to the current "night" ([String]), so it resets automatically when a
 * new night starts. Thread-safe.
 */
class ContentDeck {
    private val lock = Any()
    private var nightKey: String? = null
    private val used = HashMap<String, MutableSet<String>>()

    /** Draw [count] items from [pool] for [bucket] on [nightKey], preferring ones not used
     *  this night. If the unused part of the pool is too small, the bucket is reshuffled
     *  (its "seen" set cleared) and the draw is topped up from the rest of the pool.
     *  [key] identifies an item. */
    fun <T> draw(nightKey: String, bucket: String, pool: List<T>, count: Int, rng: Random, key: (T) -> String): List<T> = synchronized(lock) {
        // A new night key wipes every bucket, not only this one; all three methods share this
        // reset.
        if (nightKey != this.nightKey) { used.clear(); this.nightKey = nightKey }
        val seen = used.getOrPut(bucket) { LinkedHashSet() }
        val fresh = pool.filter { it.let(key) !in seen }.shuffled(rng)
        if (fresh.size < count) {
            // The fresh list was taken before this clear. After the top-up below, the bucket holds
            // only this draw, e.g. pool 10, count 3, 2 fresh: the result is 2 fresh items plus 1
            // of the other 8.
            seen.removeAll(pool.map { it.let(key) }.toSet())   // reshuffled deck: forget the discard
        }
        // Ensure a full draw even when the unused pool is empty/small.
        val picked = if (fresh.size >= count) fresh.take(count)
        else fresh + pool.filter { key(it) !in fresh.map { p -> key(p) }.toSet() }.shuffled(rng).take(count - fresh.size)
        // A pool smaller than count still yields at most the pool's size. Items sharing a key
        // count as one.
        picked.forEach { seen.add(key(it)) }
        picked
    }

    /** Draw up to [max] of the **not-yet-seen-this-night** items, WITHOUT reshuffling:
     *  a used item is never recycled here. Returns fewer than [max] (or none) when exhausted.
     *  Marks what it returns as seen. Thread-safe; shares the night-keyed [used] map.
     */
    fun <T> drawFresh(nightKey: String, bucket: String, pool: List<T>, max: Int, rng: Random, key: (T) -> String): List<T> = synchronized(lock) {
        if (nightKey != this.nightKey) { used.clear(); this.nightKey = nightKey }
        val seen = used.getOrPut(bucket) { LinkedHashSet() }
        // A max larger than the unused part just returns everything unused.
        val picked = pool.filter { key(it) !in seen }.shuffled(rng).take(max)
        picked.forEach { seen.add(key(it)) }
        picked
    }

    /** All items in [pool] for [bucket] that have **not** been drawn this night — without
     *  reserving any of them. Unlike [draw] this never marks anything as seen and never
     *  falls back to already-used items. Thread-safe. */
    fun <T> unused(nightKey: String, bucket: String, pool: List<T>, key: (T) -> String): List<T> = synchronized(lock) {
        if (nightKey != this.nightKey) { used.clear(); this.nightKey = nightKey }
        // Reads without getOrPut, so no bucket entry is created here.
        val seen = used[bucket] ?: emptySet<String>()
        pool.filter { key(it) !in seen }
    }
}
