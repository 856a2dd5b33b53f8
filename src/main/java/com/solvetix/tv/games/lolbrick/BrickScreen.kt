/*
 * Lists the screens the game can show: loading, fighter pick with seat choices and a seconds
 * count, play with per-seat frames and showdown and flight data, and the end results. Each screen
 * is a separate immutable type, so callers can branch on them exhaustively.
 */
package com.solvetix.tv.games.lolbrick

sealed interface BrickScreen {
    data object Loading : BrickScreen

    data class Pick(val seats: List<PickSeat>, val secs: Int) : BrickScreen

    /**
     * Play is a plain class rather than a data class, so two Play values are equal only when they
     * are the same instance.
     */
    class Play(
        val tick: Int,
        val countdown: Int,
        val secs: Int,
        val level: Int,
        val solo: Boolean,
        val seats: List<SeatFrame>,
        val showdown: Boolean = false,
        val showdownCountdown: Int = 0,
        val squeezeSecs: Int = 0,
        val flights: List<BrickFlight> = emptyList(),
        val flightTerminals: List<BrickFlightTerminal> = emptyList()
    ) : BrickScreen {
        // Short summary: only the countdowns and how many seats are still alive
        override fun toString(): String =
            "Play(countdown=$countdown, showdown=$showdown, showdownCountdown=$showdownCountdown, " +
                "alive=${seats.count { it.alive }} of ${seats.size})"
    }

    /**
     * Defaults leave frames and flight terminals empty and tick at zero when an end screen carries
     * no play snapshot.
     */
    data class End(
        val lines: List<EndLine>,
        val solo: Boolean,
        val record: Boolean,
        val frames: List<SeatFrame> = emptyList(),
        val tick: Int = 0,
        val flightTerminals: List<BrickFlightTerminal> = emptyList()
    ) : BrickScreen
}
