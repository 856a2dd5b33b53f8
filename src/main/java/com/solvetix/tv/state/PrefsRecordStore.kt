package com.solvetix.tv.state

import android.content.Context
import android.content.SharedPreferences
import com.solvetix.tv.game.HouseRecord
import com.solvetix.tv.game.RecordStore

/** SharedPreferences-backed house-record store. Encoded as "score|name|display"
 *  under a single key. A value whose score can't be parsed reads as
 *  "no record" rather than crashing. */
class PrefsRecordStore(context: Context) : RecordStore {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("house_records", Context.MODE_PRIVATE)

    override fun get(key: String): HouseRecord? {
        val raw = prefs.getString(key, null) ?: return null
        // limit = 3 keeps any '|' inside display in the last part, e.g. "120|Ann|a|b" gives
        // ["120", "Ann", "a|b"].
        val parts = raw.split('|', limit = 3)
        val score = parts.getOrNull(0)?.toIntOrNull() ?: return null
        return HouseRecord(
            name = parts.getOrNull(1) ?: "",
            score = score,
            display = parts.getOrNull(2) ?: "",
        )
    }

    override fun put(key: String, record: HouseRecord) {
        // '|' is the field separator; strip it from the name so it can't corrupt parsing.
        val safeName = record.name.replace('|', ' ')
        prefs.edit()
            .putString(key, "${record.score}|$safeName|${record.display}")
            .apply()
    }

    override fun clear() {
        // Removes every key in house_records, not just one record.
        prefs.edit().clear().apply()
    }
}
