package com.solvetix.tv.state

import android.content.Context
import android.content.SharedPreferences
import com.solvetix.tv.game.Profile
import com.solvetix.tv.game.ProfileStore
import kotlinx.serialization.json.Json

/**
 * Stats persistence: one JSON [Profile] per key in SharedPreferences.
 * Values that are not strings or fail to decode are skipped.
 */
class PrefsProfileStore(context: Context) : ProfileStore {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("profiles", Context.MODE_PRIVATE)
    /**
     * Stored JSON with fields that Profile lacks still decodes instead of throwing.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * runCatching keeps one corrupt entry from failing the whole load; that key is simply missing
     * from the map.
     */
    override fun all(): Map<String, Profile> =
        prefs.all.entries.mapNotNull { (key, v) ->
            (v as? String)?.let { runCatching { json.decodeFromString(Profile.serializer(), it) }.getOrNull() }
                ?.let { key to it }
        }.toMap()

    override fun put(key: String, profile: Profile) {
        // apply() persists asynchronously, but all() sees the new value at once.
        prefs.edit().putString(key, json.encodeToString(Profile.serializer(), profile)).apply()
    }

    override fun remove(key: String) {
        prefs.edit().remove(key).apply()
    }
}
