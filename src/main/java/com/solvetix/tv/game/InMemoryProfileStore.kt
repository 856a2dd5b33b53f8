/*
 * Holds profiles in a HashMap, with each access locked on the map itself.
 */
package com.solvetix.tv.game

/** Map-backed, non-persistent store. */
class InMemoryProfileStore : ProfileStore {
    private val map = HashMap<String, Profile>()
    /**
     * Returns a copy, which later put or remove calls do not change.
     */
    override fun all(): Map<String, Profile> = synchronized(map) { map.toMap() }
    override fun put(key: String, profile: Profile) { synchronized(map) { map[key] = profile } }
    override fun remove(key: String) { synchronized(map) { map.remove(key) } }
}
