package com.solvetix.tv.update

import android.content.Context

/** [Notes] kept in SharedPreferences; a null value removes the key, and urgent writes are committed synchronously. */
internal class PrefsNotes(context: Context, name: String = "solvetix_hello") : Notes {
    private val prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE)
    override fun get(key: String): String? = prefs.getString(key, null)
    override fun put(key: String, value: String?, urgent: Boolean): Boolean {
        val edit = prefs.edit()
        if (value == null) edit.remove(key) else edit.putString(key, value)
        // commit writes before returning and reports success; apply writes in the background, so
        // true is returned without knowing.
        if (urgent) return edit.commit()
        edit.apply()
        return true
    }
}
