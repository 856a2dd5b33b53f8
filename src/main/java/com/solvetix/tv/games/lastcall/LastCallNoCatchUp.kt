package com.solvetix.tv.games.lastcall

/**
 * Meets the per-player suspend callback shape, but sends nothing for any id.
 */
internal class LastCallNoCatchUp : suspend (String) -> Unit {
    // Deliberately does nothing with the player id.
    override suspend fun invoke(id: String) {}
}
