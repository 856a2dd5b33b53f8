/*
 * Keyed profile storage contract: read the whole map, then write or delete single entries by key.
 */
package com.solvetix.tv.game

/**
 * Where profiles live.
 */
interface ProfileStore {
    fun all(): Map<String, Profile>
    fun put(key: String, profile: Profile)
    fun remove(key: String)
}
