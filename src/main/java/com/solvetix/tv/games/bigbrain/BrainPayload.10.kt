package com.solvetix.tv.games.bigbrain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Game-specific wire payloads. Each variant is told apart by its serial name.
 */
@Serializable
sealed interface BrainPayload {
  /** A pack choice; `picked` stays null until one has been made. */
  @Serializable
  @SerialName("pick_pack")
  data class PickPack(
    val no: Int,
    val of: Int,
    val pickerId: String,
    val pickerName: String,
    val you: Boolean,
    val packs: List<Offer>,
    val ms: Long,
    val picked: String? = null,
  ) : BrainPayload

  /** A pin placed at (`x`, `y`). */
  @Serializable
  @SerialName("pin")
  data class Pin(val no: Int, val x: Double, val y: Double) : BrainPayload
}
