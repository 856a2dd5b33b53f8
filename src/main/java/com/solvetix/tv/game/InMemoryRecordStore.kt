/*
 * Holds records in a HashMap, with each access locked on the map itself.
 */
package com.solvetix.tv.game

/** Map-backed, non-persistent store. */
class InMemoryRecordStore : RecordStore {
    private val map = HashMap<String, HouseRecord>()
    /**
     * Returns null when nothing was put under key, or after clear.
     */
    override fun get(key: String): HouseRecord? = synchronized(map) { map[key] }
    override fun put(key: String, record: HouseRecord) { synchronized(map) { map[key] = record } }
    override fun clear() { synchronized(map) { map.clear() } }
}
