package com.solvetix.tv.games.lolbrick

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Match-channel wire payloads, told apart by their serial names. */
@Serializable
sealed interface BrickPayload {

    /** `st` — game status for one seat. */
    @Serializable
    @SerialName("st")
    data class Status(
        val ph: String = "",
        val rev: Long = 0,
        val seat: Int = -1,
        val f: Int = 0,
        val locked: Boolean = false,
        val secs: Int = 0,
        val mood: String = "steady",
        val place: Int = 0,
        val of: Int = 0,
        val score: Int = 0,
        val rows: Int = 0,
        val level: Int = 0,
        val next: List<Int> = emptyList(),
        val stash: List<String> = emptyList(),
        val atk: List<Boolean> = emptyList(),
        val charge: Int = 0,
        val chargeMax: Int = 0,
        val alive: Boolean = true,
        val danger: Boolean = false,
        val shield: Boolean = false,
        val mods: List<String> = emptyList(),
        val cast: List<Seat> = emptyList(),
        val solo: Boolean = false,
        val best: Int = 0,
        val duel: Boolean = false,
        val duelIn: Int = 0,
        val ceil: Int = 0,
        val squeeze: Int = 0,
        val col: Int = 0,
        val colMax: Int = 0,
        val colUsed: Boolean = false,
        val won: Boolean = false,
        val record: Boolean = false,
        val calm: Boolean = false,
    ) : BrickPayload

    /** One player's entry in [Status.cast]. */
    @Serializable
    data class Seat(
        val seat: Int = 0,
        val name: String = "",
        val f: Int = 0,
        val locked: Boolean = false,
        val alive: Boolean = true,
        val score: Int = 0,
        val place: Int = 0,
        val face: String? = null,
    )

    /** `use` */
    @Serializable
    @SerialName("use")
    data class Use(val slot: Int = -1, val to: Int = -1) : BrickPayload

    /** `in` */
    @Serializable
    @SerialName("in")
    data class In(val k: String = "") : BrickPayload

    /** `ev` */
    @Serializable
    @SerialName("ev")
    data class Event(
        val k: String = "",
        val power: String = "",
        val from: Int = -1,
        val to: Int = -1,
        val rev: Long = 0,
    ) : BrickPayload

    /** `col` */
    @Serializable
    @SerialName("col")
    data object Collapse : BrickPayload

    /** `pick` */
    @Serializable
    @SerialName("pick")
    data class Pick(val f: Int = -1, val lock: Boolean = false) : BrickPayload

    /** `sig` */
    @Serializable
    @SerialName("sig")
    data object Sig : BrickPayload

    /** `sync` */
    @Serializable
    @SerialName("sync")
    data object Sync : BrickPayload
}
