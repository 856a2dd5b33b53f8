package com.solvetix.tv.update

/** In-memory [Notes]: nothing outlives the process. The `urgent` flag is ignored. */
class MemoryNotes : Notes {
    private val map = HashMap<String, String>()
    @Synchronized override fun get(key: String): String? = map[key]
    @Synchronized override fun put(key: String, value: String?, urgent: Boolean): Boolean {
        // A null value removes the key, so later gets return null.
        if (value == null) map.remove(key) else map[key] = value
        return true
    }
}
