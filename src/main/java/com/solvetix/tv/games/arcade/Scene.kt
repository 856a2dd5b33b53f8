/*
 * Holds immutable display snapshots, one data class per arcade mode, under a sealed interface so a
 * `when` over Scene can be checked for exhaustiveness. Each mode pairs a phase enum with a
 * timestamp, its own counters and per-player rows. Being data classes, scenes compare by value and
 * change only through copies.
 */
package com.solvetix.tv.games.arcade

import com.solvetix.tv.games.arcade.party.PartyGeometry
import com.solvetix.tv.games.arcade.party.PartySnapshot
import com.solvetix.tv.games.arcade.party.Stage
import com.solvetix.tv.state.Player

/**
 * The display model for each arcade mode.
 *
 * Every scene carries its own `at` timestamp alongside its phase.
 */
sealed interface Scene {
    data class Nerve(
        val pot: Int,
        val pots: Int,
        val phase: Phase,
        val at: Long,
        val value: Int,
        val seats: List<Seat>,
        val caption: String = "",
    ) : Scene {
        enum class Phase { ARM, CLIMB, BUST, SAFE, NOBODY }
        enum class Status { OUT, IN, BANKED, BUST }
        /**
         * Each seat keeps its banked and total counts as separate numbers alongside its status.
         */
        data class Seat(val player: Player, val status: Status, val banked: Int, val total: Int)
    }

    data class Potato(
        val bomb: Int,
        val bombs: Int,
        val phase: Phase,
        val at: Long,
        val bombStart: Long,
        val holder: String,
        /** Nullable; no previous holder is recorded. */
        val from: String?, // id
        val holdSince: Long,
        val seats: List<Seat>,
        val caption: String = "",
    ) : Scene {
        enum class Phase { LIVE, BOOM }
        /**
         * Charred is a per-seat flag kept apart from the score.
         */
        data class Seat(val player: Player, val score: Int, val charred: Boolean)
    }

    /**
     * missingId is nullable, so a scene can exist with no member chosen, and right is a Set, so an
     * id added twice counts once.
     */
    data class Missing(
        val round: Int,
        val rounds: Int,
        val phase: Phase,
        val at: Long,
        val cast: List<Member>,
        val seed: Int,
        val missingId: String?,
        val right: Set<String>,
        val answered: Int,
        val voters: Int,
        val caption: String = "",
    ) : Scene {
        enum class Phase { LOOK, HIDE, GUESS, REVEAL }
        /**
         * Player is nullable here, so a cast member need not map to a Player.
         */
        data class Member(
            val id: String,
            val name: String,
            val colorIndex: Int,
            val emoji: String?,
            val player: Player?,
        )
    }

    /**
     * Crowned and each Seat pick are nullable Ints, so "none" stays distinct from every number,
     * zero included.
     */
    data class Unique(
        val phase: Phase,
        val at: Long,
        val cursor: Int,
        val crowned: Int?,
        val seats: List<Seat>,
        val caption: String = "",
    ) : Scene {
        enum class Phase { PICK, REVEAL }
        data class Seat(val player: Player, val pick: Int?)
    }

    /**
     * phaseAt defaults to at, so both times match unless a caller passes phaseAt separately.
     */
    data class Party(
        val key: String,
        val stage: Stage,
        val geometry: PartyGeometry,
        val snapshot: PartySnapshot,
        val at: Long,
        val phaseAt: Long = at,
        val caption: String = "",
    ) : Scene
}
