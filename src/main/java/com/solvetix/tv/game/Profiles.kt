package com.solvetix.tv.game

import java.security.MessageDigest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Player profiles keyed by profile key: name, games, wins, points,
 * last seen and the admin flag. Every change is written through to
 * [store] and republished as the hall of fame and the full list.
 */
class Profiles(
    private val store: ProfileStore = InMemoryProfileStore(),
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    private val lock = Any()

    /** Everything we know, keyed by profile key. Loaded once from [store]. */
    private val cache: HashMap<String, Profile> = HashMap(store.all())

    // Declared after cache on purpose: rank() and list() read cache during construction, so moving
    // these above it would hit a null map.
    private val _hall = MutableStateFlow(rank())

    private val _everyone = MutableStateFlow(list())

    /** Ranked, ready to draw. Republished whenever anything changes. */
    val hall: StateFlow<List<HallRow>> = _hall.asStateFlow()

    /** Every profile on file, by reference. Republished whenever anything changes. */
    val everyone: StateFlow<List<Remembered>> = _everyone.asStateFlow()

    fun isAdmin(key: String?): Boolean {
        if (key == null) return false
        return synchronized(lock) { cache[key]?.admin == true }
    }

    /** Grant or withdraw admin for a known [key]; unknown keys are ignored. */
    fun setAdmin(
        key: String,
        admin: Boolean,
    ) {
        synchronized(lock) {
            val current = cache[key] ?: return
            save(key, current.copy(admin = admin))
            publish()
        }
    }

    /** Strip admin from whoever carries [ref]. */
    fun revokeAdmin(ref: String) {
        synchronized(lock) {
            // A ref is only 12 hex characters, so every key whose ref matches is changed, and both
            // flows are republished even when none matches.
            cache.filterKeys { refOf(it) == ref }.forEach { (key, p) -> save(key, p.copy(admin = false)) }
            publish()
        }
    }

    /** Wipe every running score and leave the people on file. */
    fun resetScores() {
        synchronized(lock) {
            for (key in cache.keys.toList()) {
                save(key, cache.getValue(key).copy(games = 0, wins = 0, points = 0))
            }
            publish()
        }
    }

    /** Wipe one row's score (the [ref] the admin list offers), takes no one off the list. */
    fun clearScores(ref: String) {
        synchronized(lock) {
            cache.filterKeys { refOf(it) == ref }.forEach { (key, p) ->
                save(key, p.copy(games = 0, wins = 0, points = 0))
            }
            publish()
        }
    }

    /** Forget everyone except the admins; admins stay on file with their scores wiped. */
    fun forgetEveryone() {
        synchronized(lock) {
            // Iterating a copy of the keys lets cache.remove run inside the loop without a
            // ConcurrentModificationException.
            for (key in cache.keys.toList()) {
                val profile = cache.getValue(key)
                if (profile.admin) {
                    save(key, profile.copy(games = 0, wins = 0, points = 0))
                } else {
                    cache.remove(key)
                    // The key leaves the cache even if the store refuses, so it may come back the
                    // next time the store is loaded.
                    runCatching { store.remove(key) }
                }
            }
            publish()
        }
    }

    private fun publish() {
        _hall.value = rank()
        _everyone.value = list()
    }

    /** Every profile, most wins first, then points, then most recently seen, then name. */
    private fun list(): List<Remembered> =
        cache
            .entries
            .sortedWith(
                compareByDescending<Map.Entry<String, Profile>> { it.value.wins }
                    .thenByDescending { it.value.points }
                    .thenByDescending { it.value.lastSeen }
                    .thenBy { it.value.name },
            ).map { (key, p) -> Remembered(refOf(key), p.name, p.games, p.wins, p.points, p.admin) }

    /** The profile stored under [key], if any. */
    fun get(key: String): Profile? = synchronized(lock) { cache[key] }

    /** Note that [key] was seen under [name], creating its profile if needed. */
    fun seen(
        key: String,
        name: String,
    ) {
        // Checked before taking the lock; bad input is dropped without any error.
        if (!validKey(key) || name.isBlank()) return
        synchronized(lock) {
            val profile = cache[key] ?: Profile(name = name)
            // An existing profile takes the newest name, so one key shows only its latest name.
            save(key, profile.copy(name = name, lastSeen = now()))
            // Pruning runs after the save so the newcomer counts toward the limit; its lastSeen is
            // now, so it is the last to go.
            prune()
            publish()
        }
    }

    /**
     * Fold a finished game into the profiles.
     *
     * [keyOf] maps each player id on the leaderboard to a profile key.
     * Players with no key, or with no profile under it, are skipped.
     */
    fun record(
        result: GameResult,
        keyOf: (String) -> String?,
    ) {
        val champion = winCredit(result)
        synchronized(lock) {
            for (line in result.leaderboard) {
                // keyOf runs while the lock is held.
                val key = keyOf(line.playerId) ?: continue
                val current = cache[key] ?: continue
                save(
                    key,
                    current.copy(
                        games = current.games + 1,
                        wins = current.wins + if (champion == line.playerId) 1 else 0,
                        points = current.points + line.score.coerceAtLeast(0),
                    ),
                )
            }
            publish()
        }
    }

    private fun save(
        key: String,
        profile: Profile,
    ) {
        // Callers hold [lock]. A failing store is ignored; the cache keeps the value.
        cache[key] = profile
        runCatching { store.put(key, profile) }
    }

    /** Keep at most [MAX_PROFILES], dropping the least recently seen.
     *  Admins are never dropped. */
    private fun prune() {
        // With 301 profiles, only the single least recently seen non-admin is dropped; if admins
        // alone exceed the limit, fewer are dropped and the cap is not reached.
        if (cache.size <= MAX_PROFILES) return
        val doomed =
            cache.entries
                .filter { !it.value.admin }
                .sortedBy { it.value.lastSeen }
                .take(cache.size - MAX_PROFILES)
                .map { it.key }
        for (key in doomed) {
            cache.remove(key)
            // The cache drops the key even when the store fails.
            runCatching { store.remove(key) }
        }
    }

    /** Best first: most wins, then most points, then fewest games,
     *  then name. Profiles that have never played a game are left out. */
    private fun rank(): List<HallRow> =
        cache.values
            .filter { it.games > 0 }
            .sortedWith(
                compareByDescending<Profile> { it.wins }
                    .thenByDescending { it.points }
                    .thenBy { it.games }
                    .thenBy { it.name },
            ).take(HALL_SIZE)
            .map { HallRow(it.name, it.wins, it.points, it.games) }

    companion object {
        const val MAX_PROFILES = 300
        const val HALL_SIZE = 10

        /** A key is accepted if it is 8 to 64 characters long. */
        fun validKey(key: String): Boolean = key.length in 8..64

        /**
         * The form a key takes outside this class: the first six bytes
         * of its SHA-256, in hex.
         */
        fun refOf(key: String): String =
            MessageDigest
                .getInstance("SHA-256")
                .digest(key.toByteArray())
                .take(6)
                .joinToString("") { "%02x".format(it) }
    }
}
