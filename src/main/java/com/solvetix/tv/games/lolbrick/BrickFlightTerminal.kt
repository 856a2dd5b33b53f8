/*
 * How a flight ended: its tick, delivery, and target survival.
 */
package com.solvetix.tv.games.lolbrick

data class BrickFlightTerminal(val flight: BrickFlight, val tick: Int, val delivered: Boolean, val living: Boolean = false)
