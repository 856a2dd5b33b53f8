package com.solvetix.tv.game

import kotlinx.serialization.Serializable

/**
 * A player remembered on-device, with their totals (`games`, `wins`, `points`) and whether they
 * are an admin.
 */
@Serializable
data class Remembered(val ref: String, val name: String, val games: Int, val wins: Int, val points: Int, val admin: Boolean)
