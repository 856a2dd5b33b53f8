/*
 * Exposes two boolean look settings as properties that read and write through the lambdas on every
 * access, caching nothing.
 */
package com.solvetix.tv.state

import android.content.Context
import android.content.SharedPreferences

/** SharedPreferences-backed gameplay look flags. The reads and writes go
 *  through the given lambdas. */
class PrefsLookStore(
    private val read: (String, Boolean) -> Boolean,
    private val write: (String, Boolean) -> Unit,
) : LookStore {

    /**
     * Mode 0 is Context.MODE_PRIVATE.
     */
    constructor(context: Context) : this(context.getSharedPreferences("game_look", 0))

    /**
     * apply() saves in the background, but the in-memory value updates at once, so a following get
     * sees it.
     */
    private constructor(prefs: SharedPreferences) : this(
        read = { key, def -> prefs.getBoolean(key, def) },
        write = { key, v -> prefs.edit().putBoolean(key, v).apply() },
    )

    override var calmEffects: Boolean
        get() = read(KEY_CALM, false)
        set(v) = write(KEY_CALM, v)

    /**
     * Unset, this reads true, while calmEffects reads false.
     */
    override var pinups: Boolean
        get() = read(KEY_PINUPS, true)
        set(v) = write(KEY_PINUPS, v)

    private companion object {
        const val KEY_CALM = "calm_effects"
        const val KEY_PINUPS = "pinups"
    }
}
