package com.solvetix.tv.game

import com.solvetix.tv.state.Player

/**
 * What the admin panel shows: who's here, who's host, who is remembered, and
 * the settings and pairing state.
 */
data class AdminModel(
    val players: List<Player> = emptyList(),
    val hostId: String? = null,
    /** The remembered people. */
    val people: List<Remembered> = emptyList(),
    val prompts: Int = 0,
    val version: String = "",
    val address: String? = null,
    val update: UpdateStatus = UpdateStatus(),
    val autoUpdate: Boolean = true,
    val calmEffects: Boolean = false,
    /** On by default. */
    val pinups: Boolean = true,
    /** The open pairing window's code, or null. */
    val pairingCode: String? = null,
    /** Seconds left on the pairing window. */
    val pairingSecondsLeft: Int = 0,
)
