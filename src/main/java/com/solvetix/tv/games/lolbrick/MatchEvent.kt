package com.solvetix.tv.games.lolbrick

/**
 * One-shot events the TV plays (pulses, banners, attacks).
 */
sealed class MatchEvent {
    /** An attack with [power] fired from seat [from] at seat [to]; [id] is -1 when not set. */
    class Attack(val from: Int, val to: Int, val power: Power, val bounced: Boolean,
                 val id: Long = -1) : MatchEvent()

    /** The attack with [id] was cancelled. */
    class Cancelled(val id: Long) : MatchEvent()

    /** [seat]'s ceiling changed by [rows] rows, caused by seat [by]. */
    class Ceiling(val seat: Int, val rows: Int, val by: Int) : MatchEvent()

    /** [seat] used its collapse. */
    class Collapse(val seat: Int) : MatchEvent()

    /** The attack with [id] from seat [from] reached seat [to]. */
    class Delivered(val id: Long, val from: Int, val to: Int, val power: Power, val living: Boolean = true) : MatchEvent()

    /** An event inside [seat]'s well. */
    class InWell(val seat: Int, val event: WellEvent) : MatchEvent()

    /** The match is over; [ranking] holds the final order of the seats. */
    class Over(val ranking: IntArray) : MatchEvent()

    /** Seats [a] and [b] face off. */
    class Showdown(val a: Int, val b: Int) : MatchEvent()
    /**
     * [seat]'s signature move with [fighter]. Like every event here, this is a plain class rather
     * than a data class, so equality is by identity: two events with the same fields are not
     * equal.
     */
    class Signature(val seat: Int, val fighter: Fighter) : MatchEvent()
    /** A power landed in [seat]'s stash [slot].
     *  [sourceX]/[sourceY]: where it came from — -1 when no source is known. */
    class Stashed(val seat: Int, val slot: Int, val power: Power,
                  val sourceX: Int = -1, val sourceY: Int = -1) : MatchEvent()
    /** A self-help [power] for [seat]; [slot] is -1 when not set. */
    class Help(val seat: Int, val power: Power, val slot: Int = -1) : MatchEvent()
}
