package com.solvetix.tv.game

/** Storage for house records, by key. */
interface RecordStore {
    /**
     * A null result means no record is stored under key.
     */
    fun get(key: String): HouseRecord?

    fun put(
        key: String,
        record: HouseRecord,
    )

    /** Removes every record. */
    fun clear()
}
