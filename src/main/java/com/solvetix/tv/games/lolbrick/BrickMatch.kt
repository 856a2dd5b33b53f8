package com.solvetix.tv.games.lolbrick

/**
 * A match of falling-brick wells, one per seat, all fed from one seeded
 * piece sequence.
 */
class BrickMatch(
    val fighters: List<Fighter>,
    val seed: Long,
    /** Round length in ticks; past it a match without a showdown ends. */
    val limitTicks: Int = ROUND_TICKS,
) {
    val seats = fighters.size

    /** A single seat plays alone and only ever draws help powers. */
    val solo = seats == 1

    /**
     * Pieces come from one function of (seed, index), the same sequence for
     * every well.
     */
    private val source = PieceSource { index -> pieceAt(index) }

    /**
     * Every well reads the same source, so all wells get the same piece at the same index.
     */
    val wells = List(seats) { BrickWell(source) }

    /** Stashed powers per seat, as slots; -1 marks an empty slot. */
    val stash = List(seats) { IntArray(STASH) { -1 } }

    val charge = IntArray(seats)
    val placed = IntArray(seats)
    val collapsed = BooleanArray(seats)
    val shield = BooleanArray(seats)
    val paused = BooleanArray(seats)

    private val outOrder = ArrayList<Int>(seats)
    var showdownAt = -1
        private set
    private var showdownBrick = Int.MAX_VALUE
    var ranking: IntArray = IntArray(0)
        private set

    /** Owed ceiling pushes, as triples: target seat, rows, causing seat. */
    private val crush = ArrayList<Int>(6)

    /** Seats whose raised shield is already claimed by an attack in flight. */
    private val reserved = BooleanArray(seats)

    // --- attacks in flight -------------------------------------------------

    private val flights = ArrayList<Flight>()
    private val terminals = ArrayList<BrickFlightTerminal>(16)
    var liveFlights: List<BrickFlight> = emptyList()
        private set
    var flightTerminals: List<BrickFlightTerminal> = emptyList()
        private set

    private fun record(f: Flight) = BrickFlight(
        f.id, f.from, f.to, f.power, f.bounce, f.launch, f.due, f.returning, f.slot,
    )

    private fun publishFlights() {
        // A fresh list of records is published, so readers hold a snapshot rather than the live
        // flights.
        liveFlights = flights.map(::record)
    }

    private fun terminal(f: Flight, delivered: Boolean, living: Boolean = false) {
        terminals.add(BrickFlightTerminal(record(f), tick, delivered, living))
        // Only the last 16 terminals are kept, and the oldest is dropped first.
        if (terminals.size > 16) terminals.removeAt(0)
        flightTerminals = terminals.toList()
    }
    private val signatures = ArrayList<PendingSignature>(2)

    /** Tick on which each seat was knocked out; -1 while still in. */
    private val outTick = IntArray(seats) { -1 }

    val events = ArrayList<MatchEvent>(16)

    // Inputs of the last standings, so they can be reused while nothing changed.
    private var cachedStandings = IntArray(0)
    private val standingScores = IntArray(seats) { Int.MIN_VALUE }
    private val standingAlive = BooleanArray(seats)
    private val standingOut = IntArray(seats) { Int.MIN_VALUE }

    private var batching = false
    private var draws = 0
    private var landing = false
    private var nextFlight = 0L

    var tick = 0
        private set
    var over = false
        private set
    private var stepping = false

    val showdown get() = showdownAt >= 0

    /** Ticks left in the showdown countdown. */
    val showdownCountdown: Int
        get() = when {
            showdownAt < 0 -> 0
            else -> (showdownAt + SHOWDOWN_COUNT_TICKS - tick).coerceAtLeast(0)
        }

    /** Ticks until the next squeeze; stays full during the countdown. */
    val squeezeIn: Int
        get() = when {
            !showdown -> 0
            else -> {
                val since = tick - showdownAt - SHOWDOWN_COUNT_TICKS
                // Right after the countdown this reads 1800, then 1799, and reaches 1 on the tick
                // before each squeeze.
                if (since < 0) SHOWDOWN_SQUEEZE_TICKS
                else SHOWDOWN_SQUEEZE_TICKS - (since % SHOWDOWN_SQUEEZE_TICKS)
            }
        }

    /** Level rises every LEVEL_TICKS, the same for every well. */
    val level: Int get() = 1 + tick / LEVEL_TICKS

    /** Holds back crush landings until the end of the next step. */
    fun beginInputs() {
        // The flag stays set until the next step ends; until then, owed pushes from inputs queue
        // instead of landing.
        batching = true
    }

    /** Applies signatures queued during a showdown step, in seat order. */
    private fun resolveSignatures() {
        if (signatures.isEmpty()) return
        signatures.sortBy { it.seat }
        for (pending in signatures) {
            applySignature(pending.seat, pending.fighter, pending.targets)
        }
        signatures.clear()
    }

    // --- the conveyor ------------------------------------------------------

    /**
     * The piece at a position of the shared sequence, a pure function of seed
     * and index. A shape equal to the one before it is drawn again once.
     */
    fun pieceAt(index: Int): PieceSpec {
        val raw = rawShape(index)
        // This compares with the raw shape before it, not the rerolled one. The reroll uses
        // another salt and can still repeat the previous shape.
        val shape = if (index > 0 && raw == rawShape(index - 1)) weighted(mix(seed, index, 7))
                    else raw
        // showdownBrick is Int.MAX_VALUE until a showdown starts, so no index qualifies before
        // then. Setting it changes what this returns for every later index.
        val showdownPiece = index >= showdownBrick
        val powers = if (showdownPiece) SHOWDOWN_POWERS else if (solo) Power.helps else Power.entries
        val sealed = if (showdownPiece) {
            // From the showdown brick, powers start only FIRST_POWER_BRICK pieces later and come
            // one in SHOWDOWN_POWER_ONE_IN. Before it they come one in POWER_ONE_IN from index
            // FIRST_POWER_BRICK on.
            Math.floorMod(mix(seed, index, 2), SHOWDOWN_POWER_ONE_IN) == 0 &&
                index >= showdownBrick + FIRST_POWER_BRICK
        } else {
            Math.floorMod(mix(seed, index, 2), POWER_ONE_IN) == 0 && index >= FIRST_POWER_BRICK
        }
        return if (sealed) PieceSpec(
            shape,
            powers[Math.floorMod(mix(seed, index, 3), powers.size)].ordinal,
            Math.floorMod(mix(seed, index, 4), 5),
        ) else PieceSpec(shape)
    }

    private fun rawShape(index: Int) = weighted(mix(seed, index, 1))

    private fun weighted(r: Int): Int {
        // This walks the cumulative weights. With weights 3 and 1 (total 4), picks 0 to 2 give
        // shape 0 and pick 3 gives shape 1.
        var pick = Math.floorMod(r, Bricks.weightTotal)
        for (shape in Bricks.weights.indices) {
            pick -= Bricks.weights[shape]
            if (pick < 0) return shape
        }
        // Reached only if the weights sum to less than weightTotal.
        return 0
    }

    /**
     * Draws use negative indexes (-1, -2, ...) under their own salt, so they never share an input
     * with a piece index. Every call advances the counter, so adding, removing or reordering a
     * draw changes every later random outcome of the match.
     */
    private fun draw(): Int = mix(seed, -1 - draws++, 9)

    // --- play --------------------------------------------------------------

    fun input(seat: Int, move: Move) {
        if (over || seat !in 0 until seats || paused[seat] || showdownCountdown > 0) return
        wells[seat].input(move)
        collect(seat)
    }

    /**
     * Seats best first: living seats by score, then knocked-out seats, the
     * latest out first. Cached until a score, life or knockout tick changes.
     */
    fun standings(): IntArray {
        // An empty cache fails this size check, so the first call always computes.
        var fresh = cachedStandings.size == seats
        if (fresh) for (seat in 0 until seats) {
            if (standingScores[seat] != wells[seat].score ||
                standingAlive[seat] != wells[seat].alive ||
                standingOut[seat] != outTick[seat]
            ) {
                fresh = false
                break
            }
        }
        if (fresh) return cachedStandings

        for (seat in 0 until seats) {
            standingScores[seat] = wells[seat].score
            standingAlive[seat] = wells[seat].alive
            standingOut[seat] = outTick[seat]
        }
        val standing = ArrayList<Int>(seats)
        standing += (0 until seats)
            .filter { wells[it].alive }
            .sortedWith(compareByDescending<Int> { wells[it].score }.thenBy { it })
        // Knocked-out seats come after every living one, latest knockout first. Seats out on the
        // same tick are ordered by score, then by lower seat.
        standing += outOrder.sortedWith(compareByDescending<Int> { outTick[it] }
            .thenByDescending { wells[it].score }
            .thenBy { it })
        cachedStandings = standing.toIntArray()
        return cachedStandings
    }

    /**
     * The place is 1-based, and 0 for a seat in neither list.
     */
    fun place(seat: Int): Int = standings().indexOf(seat) + 1

    fun step() {
        if (over) return
        // The tick advances first, so everything in this step carries the new tick.
        tick++
        stepping = true
        // The flag is cleared even if the step throws, so knockouts collected between steps are
        // stamped with the coming tick.
        try { advance() } finally { stepping = false }
    }

    private fun advance() {
        // During the countdown nothing moves and no flight is delivered. The match can still end
        // if a seat drops out, for example by forfeit.
        if (showdownCountdown > 0) {
            if (wells.count { it.alive } < 2) finish()
            return
        }

        deliver()

        // Level follows the shared clock, so every well falls at the same speed.
        val speed = level
        // Batching keeps crush pushes and showdown signatures from landing mid-step. Signatures
        // are resolved in seat order, then the queue lands once every well has moved.
        batching = true
        for (seat in 0 until seats) if (!paused[seat]) wells[seat].step(speed)
        for (seat in 0 until seats) collect(seat)
        resolveSignatures()
        batching = false
        land()

        // The squeeze lowers the ceiling of every living well at once.
        if (showdown && (tick - showdownAt - SHOWDOWN_COUNT_TICKS) % SHOWDOWN_SQUEEZE_TICKS == 0 &&
            tick > showdownAt + SHOWDOWN_COUNT_TICKS
        ) {
            // With a 180-tick countdown and a 1800-tick squeeze, a showdown begun at tick 1000
            // squeezes at ticks 2980, 4780 and so on. A causing seat of -1 marks the squeeze.
            for (seat in 0 until seats) if (wells[seat].alive) push(seat, 1, -1)
        }

        // Over when nobody is left, when one rival is left, or when the clock
        // runs out before a showdown.
        val alive = wells.count { it.alive }
        // Solo never ends on the clock, only when its well is out. The round limit no longer
        // applies once a showdown has begun.
        if (alive == 0 || (!solo && alive == 1) || (!solo && !showdown && tick >= limitTicks)) {
            finish()
            return
        }

        if (solo) return

        // A match that began with more than two seats goes to the showdown as soon as two are
        // left. A two-seat match waits until tick 10800.
        if (!showdown && alive == 2 && (fighters.size > 2 || tick >= SHOWDOWN_AFTER_TICKS)) {
            startShowdown()
        }
    }

    /**
     * Two seats left: cancel every flight, restart both wells on the same
     * brick and begin the countdown.
     */
    private fun startShowdown() {
        cancelFlights()
        showdownAt = tick
        val alive = (0 until seats).filter { wells[it].alive }
        // The furthest-ahead well sets the restart index, so neither seat replays bricks it has
        // already taken.
        showdownBrick = alive.maxOf { wells[it].taken }
        for (seat in alive) {
            wells[seat].restart(showdownBrick)
            wells[seat].events.clear()
            stash[seat].fill(-1)
            charge[seat] = 0
            shield[seat] = false
        }
        events.add(MatchEvent.Showdown(alive[0], alive[1]))
    }

    /** The seat a 1v1 well is answerable to; -1 before the showdown. */
    private fun rival(seat: Int): Int =
        if (!showdown) -1 else (0 until seats).firstOrNull { it != seat && wells[it].alive } ?: -1

    // --- ceilings and well events ------------------------------------------

    /** Lowers a seat's ceiling by `rows`; `by` is the seat that caused it, or -1. */
    private fun push(seat: Int, rows: Int, by: Int) {
        wells[seat].lowerCeiling(rows)
        events.add(MatchEvent.Ceiling(seat, wells[seat].ceiling, by))
        collect(seat)
    }

    /**
     * Turns a well's events into match events: placement count, signature
     * charge, showdown crush, stashed powers and knockouts.
     */
    private fun collect(seat: Int) {
        val well = wells[seat]
        if (well.events.isEmpty()) return

        // Read by index up to the size at entry; the list is cleared at the end.
        val n = well.events.size
        for (i in 0 until n) {
            val event = well.events[i]
            events.add(MatchEvent.InWell(seat, event))
            when (event) {
                is WellEvent.Landed -> if (placed[seat] < COLLAPSE_BRICKS) placed[seat]++
                is WellEvent.Rows -> {
                    // Each cleared row charges the signature.
                    charge[seat] = (charge[seat] + event.rows.size).coerceAtMost(SIGNATURE_ROWS)
                    val next = rival(seat)
                    if (next >= 0) {
                        // In a showdown, cleared rows lower the rival's ceiling.
                        val damage = CRUSH_ROWS[event.rows.size.coerceAtMost(CRUSH_ROWS.size - 1)]
                        events.add(MatchEvent.Ceiling(seat, well.ceiling, -1))
                        crush.add(next); crush.add(damage); crush.add(seat)
                    }
                }
                is WellEvent.Collected -> {
                    // With every slot full, the collected power is lost.
                    val slot = stash[seat].indexOf(-1)
                    if (slot >= 0) {
                        stash[seat][slot] = event.power
                        events.add(MatchEvent.Stashed(seat, slot, Power.entries[event.power], event.x, event.y))
                    }
                }
                is WellEvent.KnockedOut -> if (seat !in outOrder) {
                    // outOrder holds each seat once, in knockout order.
                    outOrder.add(seat)
                    // Outside a step, the knockout counts for the coming tick.
                    outTick[seat] = if (stepping) tick else tick + 1
                }
                else -> Unit
            }
        }
        well.events.clear()
        // While batching, owed pushes wait for the end of the step.
        if (!batching) land()
    }

    /** Applies owed pushes from the end of the queue; a push can queue more,
     * so drain rather than recurse. */
    private fun land() {
        // A push collects the well, and collecting calls land again; this flag turns that nested
        // call into a no-op while the loop here drains the queue.
        if (landing) return
        landing = true
        while (crush.size >= 3) {
            // Triples come off the end in reverse of the order they were queued. The first value
            // taken is the causing seat, the second the rows and the third the target, so the push
            // goes to the target with the causing seat as `by`. The pushes queued last land first.
            val seat = crush.removeAt(crush.size - 1)
            val rows = crush.removeAt(crush.size - 1)
            val by = crush.removeAt(crush.size - 1)
            push(by, rows, seat)
        }
        landing = false
    }

    /** Knocks a seat out, paused or not. */
    fun forfeit(seat: Int) {
        if (!over && seat in 0 until seats) {
            paused[seat] = false
            wells[seat].forfeit()
            collect(seat)
        }
    }

    private fun finish() {
        for (f in flights) {
            terminal(f, delivered = false)
            events.add(MatchEvent.Cancelled(f.id))
        }
        flights.clear()
        reserved.fill(false)
        publishFlights()
        over = true
        // The ranking is fixed only after every flight has been dropped.
        ranking = standings()
        events.add(MatchEvent.Over(ranking))
    }

    // --- powers ------------------------------------------------------------

    /** Living rivals, for the target picker. */
    fun targets(seat: Int): List<Int> = (0 until seats).filter { it != seat && wells[it].alive }

    /** Use the stashed power in a slot; which of `targets` it picks if there are several. */
    fun use(seat: Int, slot: Int, target: Int = -1): Boolean {
        if (over || seat !in 0 until seats || slot !in 0 until STASH ||
            !wells[seat].alive || paused[seat]) return false
        val index = stash[seat][slot]
        if (index < 0) return false
        val power = Power.entries[index]

        // Helps act at once on the user's own well.
        if (!power.attack) {
            stash[seat][slot] = -1
            help(seat, power)
            events.add(MatchEvent.Help(seat, power, slot))
            collect(seat)
            return true
        }

        val targets = targets(seat)
        // An attack needs a named living rival or exactly one living rival. Otherwise nothing is
        // spent and the call returns false.
        val chosen = if (target in targets) target else targets.singleOrNull() ?: return false
        // This is checked before the slot is emptied, so with MAX_FLIGHTS in the air the power
        // stays in the stash.
        if (flights.size >= MAX_FLIGHTS) return false

        stash[seat][slot] = -1

        // A raised shield bounces one attack back; claim it so a second passes.
        val bounce = shield[chosen] && !reserved[chosen]
        // Whether an attack bounces is settled at launch, so a shield raised while it flies does
        // not turn it back. The claim is released when the bounce lands or the flight is dropped.
        if (bounce) reserved[chosen] = true

        val flight = nextFlight++
        // Attacks arrive 51 ticks after launch.
        flights.add(Flight(flight, seat, chosen, power, tick + 51, bounce, tick, slot))
        publishFlights()
        events.add(MatchEvent.Attack(seat, chosen, power, bounce, flight))
        return true
    }

    /** Cancels every attack in flight. */
    private fun cancelFlights() {
        for (flight in flights) {
            terminal(flight, delivered = false)
            events.add(MatchEvent.Cancelled(flight.id))
        }
        flights.clear()
        reserved.fill(false)
        publishFlights()
    }

    /** Delivers attacks whose time has come and drops those whose wells are gone. */
    private fun deliver() {
        var i = 0
        var changed = false
        while (i < flights.size) {
            val flight = flights[i]
            val target = if (flight.returning) flight.from else flight.to
            val source = if (flight.returning) flight.to else flight.from
            // These powers take from or swap with the thrower, so they are dropped when the
            // thrower's well is gone too.
            val kinetic = flight.power == Power.STICKY_FINGERS || flight.power == Power.TRADE_YA
            if (!wells[target].alive || (kinetic && !wells[source].alive)) {
                terminal(flight, delivered = false)
                events.add(MatchEvent.Cancelled(flight.id))
                // Free the claimed shield of a bounce still on its way out.
                if (flight.bounce && !flight.returning) reserved[flight.to] = false
                flights.removeAt(i)
            } else {
                // Flights that are not yet due skip the `changed` flag below, so the snapshot is
                // republished only when a flight was dropped, bounced or delivered.
                if (flight.due > tick) { i++; continue }
                // A bounce uses up the target's shield.
                if (!flight.returning && flight.bounce) {
                    shield[flight.to] = false
                    reserved[flight.to] = false
                }
                if (!flight.returning && flight.bounce) {
                    // The bounced attack flies back at the thrower.
                    flight.returning = true
                    // A bounced attack reaches its thrower 33 ticks after hitting the shield,
                    // which is 84 ticks after launch.
                    flight.due += 33
                    i++
                } else {
                    flights.removeAt(i)
                    attack(source, target, flight.power)
                    terminal(flight, delivered = true, living = wells[target].alive)
                    events.add(MatchEvent.Delivered(flight.id, source, target, flight.power, wells[target].alive))
                    // Both wells are collected because some attacks change the thrower's well as
                    // well as the target's.
                    collect(flight.from)
                    collect(flight.to)
                }
            }
            changed = true
        }
        if (changed) publishFlights()
    }

    private fun help(seat: Int, power: Power) {
        val well = wells[seat]
        when (power) {
            Power.NO_U -> shield[seat] = true
            Power.FLUSH -> well.flush(2)
            Power.CHILL_PILL -> well.put(Mod.CHILL, 600)
            Power.LONG_ONE -> well.forceNext(Bricks.LONG)
            Power.SPACKLE -> well.spackle(3)
            Power.SHOWER -> well.wash()
            Power.SECOND_WIND -> well.secondWind = true
            else -> Unit
        }
    }

    /** Applies an attack thrown by `from` to the well of `to`. */
    private fun attack(from: Int, to: Int, power: Power) {
        val well = wells[to]
        when (power) {
            Power.DUMP -> well.dump(2) { draw() }
            Power.GREASED -> well.put(Mod.GREASED, 600)
            Power.LIGHTS_OUT -> well.put(Mod.LIGHTS_OUT, 480)
            Power.WRONG_WAY -> well.put(Mod.WRONG_WAY, 480)
            Power.BIG_BOY -> well.forceNext(Bricks.BIG_BOY)
            Power.BUTTER_FINGERS -> well.put(Mod.BUTTER, 480)
            // Each call of the lambda gives -1, 0 or 1 from one draw.
            Power.EARTHQUAKE -> well.quake { Math.floorMod(draw(), 3) - 1 }
            Power.STICKY_FINGERS -> {
                // Take one of their stashed cards for yourself.
                val held = (0 until STASH).filter { stash[to][it] >= 0 }
                // Nothing moves if the victim holds no power or the thief's stash is full.
                val free = stash[from].indexOf(-1)
                if (held.isNotEmpty() && free >= 0) {
                    // One draw picks among the held slots with equal chance.
                    val take = held[Math.floorMod(draw(), held.size)]
                    stash[from][free] = stash[to][take]
                    stash[to][take] = -1
                    events.add(MatchEvent.Stashed(from, free, Power.entries[stash[from][free]]))
                }
            }
            Power.FLIP -> well.mirror()
            Power.SPIN_CYCLE -> well.put(Mod.SPIN, 480)
            Power.TRADE_YA -> well.swapStack(wells[from])
            Power.SHRINK_RAY -> well.put(Mod.SHRINK, 600)
            else -> Unit
        }
    }

    // --- COLLAPSE ----------------------------------------------------------

    fun collapseReady(seat: Int) =
        seat in 0 until seats && !collapsed[seat] && placed[seat] >= COLLAPSE_BRICKS &&
            wells[seat].alive && !over && !paused[seat] && showdownCountdown == 0

    /** Spends the seat's one collapse. */
    fun collapse(seat: Int): Boolean {
        if (!collapseReady(seat)) return false
        // The seat is marked spent before the well collapses, so it gets only one collapse.
        collapsed[seat] = true
        events.add(MatchEvent.Collapse(seat))
        wells[seat].collapse()
        collect(seat)
        return true
    }

    // --- signature moves ---------------------------------------------------

    fun signatureReady(seat: Int) =
        seat in 0 until seats && charge[seat] >= SIGNATURE_ROWS && wells[seat].alive &&
            !over && !paused[seat]

    /**
     * Spends a full charge on the fighter's signature move against every
     * living rival.
     */
    fun signature(seat: Int): Boolean {
        if (!signatureReady(seat)) return false
        charge[seat] = 0
        val fighter = fighters[seat]
        events.add(MatchEvent.Signature(seat, fighter))
        // Solo has no rival; the signature flushes the own well instead.
        if (solo) {
            wells[seat].flush(2)
            collect(seat)
            return true
        }
        val targets = targets(seat)
        // In a batched showdown step, signatures wait so that two fired in the same step resolve
        // in seat order rather than input order.
        if (showdown && batching) signatures.add(PendingSignature(seat, fighter, targets))
        else applySignature(seat, fighter, targets)
        // Outside a batch, owed pushes land at once.
        if (!batching) land()
        return true
    }

    private fun applySignature(seat: Int, fighter: Fighter, targets: List<Int>) {
        for (target in targets) {
            val well = wells[target]
            when (fighter) {
                Fighter.SARGE -> well.punch(5) { draw() }
                Fighter.KNUCKLES -> {
                    // A quake, then a two-column shove to a drawn side.
                    well.quake { Math.floorMod(draw(), 3) - 1 }
                    // One draw picks the side: an odd draw shoves by -2 and an even one by 2.
                    well.knock(if ((draw() and 1) != 0) -2 else 2)
                }
                Fighter.ROXY -> well.put(Mod.HEARTS, 360)
                Fighter.DEX -> well.put(Mod.BASS, 480)
            }
            collect(target)
            // In a showdown a signature also lowers the rival's ceiling by three rows.
            if (showdown) { crush.add(target); crush.add(SIGNATURE_CRUSH); crush.add(seat) }
        }
    }

    companion object {
        const val ROUND_TICKS = 20 * 60 * 30
        const val STASH = 3
        const val FIRST_POWER_BRICK = 4
        const val POWER_ONE_IN = 6
        const val SHOWDOWN_AFTER_TICKS = 20 * 60 * 9
        const val SHOWDOWN_COUNT_TICKS = 20 * 9
        const val SHOWDOWN_POWER_ONE_IN = 5
        const val SHOWDOWN_SQUEEZE_TICKS = 60 * 30
        const val LEVEL_TICKS = 40 * 60
        const val COLLAPSE_BRICKS = 40
        const val SIGNATURE_ROWS = 15
        const val MAX_FLIGHTS = 256
        const val SIGNATURE_CRUSH = 3
        // Ceiling rows pushed on the rival, by rows cleared at once.
        val CRUSH_ROWS = intArrayOf(0, 1, 2, 4, 6, 6)
        // Powers that can appear once the showdown has started.
        val SHOWDOWN_POWERS = listOf(
            Power.DUMP, Power.GREASED, Power.WRONG_WAY, Power.BUTTER_FINGERS,
            Power.LIGHTS_OUT, Power.NO_U, Power.FLUSH, Power.CHILL_PILL,
        )
    }
    private class PendingSignature(val seat: Int, val fighter: Fighter, val targets: List<Int>)

    private class Flight(
        val id: Long,
        val from: Int,
        val to: Int,
        val power: Power,
        var due: Int,
        val bounce: Boolean,
        val launch: Int,
        val slot: Int,
        var returning: Boolean = false,
    )
}
