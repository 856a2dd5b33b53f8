/*
 * These are the events a well can report, sealed so that a when over WellEvent can cover every
 * case; Landed sets meanX to x and maxY to y unless they are given.
 */
package com.solvetix.tv.games.lolbrick

/** Something that happened in a player's well. */
sealed class WellEvent {
    class Landed(val x: Int, val y: Int, val hard: Boolean,
                 val meanX: Float = x.toFloat(), val maxY: Int = y) : WellEvent()
    class Rows(val rows: IntArray) : WellEvent()
    class Collected(val power: Int, val x: Int, val y: Int) : WellEvent()
    object KnockedOut : WellEvent()
    object SecondWind : WellEvent()
}
