/*
 * Runs a floor-survival party game on a grid of tiles centred on the origin, with one Seat per
 * player holding a Toy. start builds the tiles, seats and starting reds and must run before step,
 * input or snapshot. Each step ages the effects, moves toys and ghosts, resolves shove collisions,
 * turns tiles red, wears occupied tiles until they shake and drop, and eliminates toys left over a
 * dropped tile or off the grid. Eliminated players come back as ghosts that can make tiles shake.
 * snapshot turns the shared state into a PartySnapshot for drawing and for the bots.
 */
package com.solvetix.tv.games.arcade.party

import com.solvetix.tv.state.Player
import java.util.Locale
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlin.random.Random

/**
 * Floor tiles wear out under standing toys, shake and drop; the last toy still up wins.
 */
class FloorGame(
    override val stage: Stage = Stage(),
    override val geometry: FloorGeometry = FloorGeometry(),
) : PartyGame {

    /**
     * Per-player state: sx/sy hold the last stick direction in -1..1, lunge counts down the window
     * in which a collision counts as a shove, survived is the last time the toy was still up, and
     * fellX/fellY is where the ghost will appear.
     */
    data class Seat(
        val player: Player,
        val toy: Toy,
        var sx: Double = 0.0,
        var sy: Double = 0.0,
        var away: Boolean = false,
        var gone: Boolean = false,
        var out: Boolean = false,
        var survived: Double = 0.0,
        var cooldown: Double = 0.0,
        var button: Boolean = false,
        var lunge: Double = 0.0,
        var bumps: Int = 0,
        var shoves: Int = 0,
        var falls: Int = 0,
        var ghost: Ghost? = null,
        var fellX: Double = 0.0,
        var fellY: Double = 0.0,
    )

    companion object {
        const val START_REDS = 3
        const val TURN_EVERY = 2.0
        const val FIRST_TURN = 8.0
        const val RESET_AFTER = 0.5
        const val LUNGE = 0.45
        const val SHOVE = 6.0
        const val BONK = 3.0
        const val HANDOVER = 0.35
        const val SHOVE_RELOAD = 1.2
        const val GHOST_AFTER = 5.0
        const val HAUNT_RELOAD = 3.0
        const val ROUND = 40.0

        // One simulation tick, in seconds.
        private const val DT = 1.0 / 60
    }

    override val key = "floor"
    override val actionLabel = "shove"
    override val reloadMillis = 1_200L
    /**
     * The game counts as over 1.2 seconds after the end is reached, so the final effects can
     * finish playing.
     */
    override val over: Boolean get() = terminal >= 0.0 && time - terminal >= 1.2
    /**
     * Scores are in tenths of a second, so 123 shows as "12.3s".
     */
    override fun scoreDisplay(score: Int) = "${score / 10}.${score % 10}s"

    val seats = mutableListOf<Seat>()
    private var rng = Random(0)
    private var terminal = -1.0
    private val effects = mutableListOf<PartyEffect>()

    val kinds = mutableListOf<FloorKind>()
    /**
     * stood counts the consecutive ticks each tile has been occupied, and empty counts the ticks
     * since it was last occupied.
     */
    private var stood = IntArray(0)
    private var empty = IntArray(0)
    /**
     * Maps a shaking tile to the tick its shake began.
     */
    private val shaking = linkedMapOf<Int, Int>()
    /**
     * Maps a dropped tile to the time it dropped.
     */
    val drops: MutableMap<Int, Double> = linkedMapOf()
    val turned = mutableListOf<Int>()
    /**
     * Holds the time each tile turned red, so the snapshot can report how long ago that was.
     */
    private val turnedAt = linkedMapOf<Int, Double>()
    private var nextTurn = FIRST_TURN
    private var bonus: String? = null

    private val count get() = geometry.cols * geometry.rows
    val time: Double get() = ticks * DT
    private var ticks = 0

    /**
     * Ghost movement is clamped 0.3 inside the grid edge.
     */
    private val reachX get() = geometry.cols * geometry.pitch / 2.0 - 0.3
    private val reachY get() = geometry.rows * geometry.pitch / 2.0 - 0.3

    /**
     * Converts world coordinates to a row-major tile index, or null when off the grid; with 8
     * columns and pitch 1, x = -0.5 gives floor(3.5) = column 3.
     */
    fun tileAt(x: Double, y: Double): Int? {
        val col = floor(x / geometry.pitch + geometry.cols / 2.0).toInt()
        val row = floor(y / geometry.pitch + geometry.rows / 2.0).toInt()
        if (col !in 0 until geometry.cols || row !in 0 until geometry.rows) return null
        return row * geometry.cols + col
    }

    fun isShaking(tile: Int): Boolean = tile in shaking

    /**
     * A point is supported only when it lies over a tile that has not dropped.
     */
    fun supported(x: Double, y: Double): Boolean {
        val tile = tileAt(x, y) ?: return false
        return tile !in drops
    }

    /**
     * Does nothing when the seat is already out; a departed player's fall is not counted. It
     * records where the toy fell so rise can place the ghost there.
     */
    private fun eliminate(s: Seat) {
        if (s.out) return
        s.out = true
        if (!s.gone) s.falls++
        s.sx = 0.0; s.sy = 0.0; s.button = false; s.cooldown = 0.0; s.lunge = 0.0
        s.toy.fall()
        s.fellX = s.toy.x; s.fellY = s.toy.y
        effects += PartyEffect(s.toy.x, s.toy.y, "bye ${s.player.name}", 0.0, s.player.colorIndex)
    }

    private fun rise(s: Seat) {
        s.ghost = Ghost(s.fellX.coerceIn(-reachX, reachX), s.fellY.coerceIn(-reachY, reachY))
    }

    /**
     * Returns the seconds until the ghost rises, or null when no ghost is pending; survived stops
     * at the fall time, so a fall at 12.0 gives 2.5 at time 14.5.
     */
    private fun ghostIn(s: Seat): Double? {
        if (!s.out || s.ghost != null || s.gone || terminal >= 0.0) return null
        return (GHOST_AFTER - (time - s.survived)).coerceAtLeast(0.0)
    }

    /**
     * A ghost starts the shake on the tile beneath it, so that tile drops after its kind's shake
     * time; tiles already shaking or dropped are ignored.
     */
    private fun haunt(s: Seat) {
        val g = s.ghost ?: return
        val tile = tileAt(g.x, g.y) ?: return
        if (tile in drops || tile in shaking) return
        shaking[tile] = ticks
        s.cooldown = HAUNT_RELOAD
        g.duck()
        val c = geometry.center(tile)
        effects += PartyEffect(c.x, c.y, "boo!", 0.0, s.player.colorIndex)
    }

    private fun turnOneRed(occupied: Set<Int>) {
        if (time < nextTurn) return
        // The schedule advances even when no tile qualifies, so at most one red turns per
        // TURN_EVERY seconds.
        nextTurn += TURN_EVERY
        val candidates = (0 until count).filter { it !in drops && it !in shaking && kinds[it] != FloorKind.Red && it !in occupied }
        val pick = candidates.randomOrNull(rng) ?: return
        kinds[pick] = FloorKind.Red
        stood[pick] = 0
        turned += pick
        turnedAt[pick] = time
    }

    /**
     * A tile that is stood on for its kind's fuse starts shaking, and being empty for RESET_AFTER
     * clears its wear; at 60 ticks a second, a 1.0-second fuse takes 60 ticks. The 1e-9 tolerance
     * absorbs rounding in ticks * DT.
     */
    private fun wearTiles(occupied: Set<Int>) {
        for (i in 0 until count) {
            if (i in drops || i in shaking) continue
            if (i !in occupied) {
                empty[i]++
                if (empty[i] * DT >= RESET_AFTER - 1e-9) stood[i] = 0
                continue
            }
            empty[i] = 0
            stood[i]++
            if (stood[i] * DT >= kinds[i].fuse - 1e-9) shaking[i] = ticks
        }
        // Tiles whose shake has lasted their kind's shake time move from shaking to drops.
        val ready = shaking.filter { (tile, since) -> (ticks - since) * DT >= kinds[tile].shake - 1e-9 }
        for (i in ready.keys) {
            shaking.remove(i)
            drops[i] = time
        }
    }

    /**
     * Clears all state so a game can be restarted with a new seed; the same seed gives the same
     * layout and red turns.
     */
    override fun start(players: List<Player>, seed: Int) {
        seats.clear(); drops.clear(); shaking.clear(); effects.clear(); turned.clear(); turnedAt.clear()
        ticks = 0; terminal = -1.0; bonus = null; nextTurn = FIRST_TURN
        rng = Random(seed)
        bot.clear()
        botRng = Random(seed + 1)
        kinds.clear()
        for (i in 0 until count) {
            val row = i / geometry.cols; val col = i % geometry.cols
            kinds += if ((row + col) % 2 == 0) FloorKind.Light else FloorKind.Dark
        }
        stood = IntArray(count); empty = IntArray(count)
        // Four spawn tiles are forced Dark and kept out of the starting reds; a fifth player
        // reuses the first spawn.
        val corners = listOf(
            geometry.cols * (geometry.rows - 2) + 1, geometry.cols * 2 - 2,
            geometry.cols + 2, geometry.cols * (geometry.rows - 2) + 3,
        )
        for (c in corners) kinds[c] = FloorKind.Dark
        for ((slot, player) in players.withIndex()) {
            val at = geometry.center(corners[slot % corners.size])
            seats += Seat(player, Toy(at.x, at.y, ToyTuning(jump = false)))
        }
        val safe = corners.toSet()
        (0 until count).filter { it !in safe }.shuffled(rng).take(START_REDS).forEach { kinds[it] = FloorKind.Red }
    }

    /**
     * Ghosts may still send input, but away or gone players and any input after the end are
     * ignored.
     */
    override fun input(id: String, kind: String, n: Int, button: String?) {
        val s = seats.find { it.player.id == id } ?: return
        if (s.out && s.ghost == null) return
        if (s.away || s.gone || terminal >= 0.0) return
        if (kind == "stick" && n in 0..65535) {
            // Stick axes arrive packed as two bytes, each offset by 127.
            val px = (n shr 8) - 127
            // With n = ((127 + 64) shl 8) or 0, px is 64 and py is -127.
            val py = (n and 0xff) - 127
            if (px !in -127..127 || py !in -127..127) return
            s.sx = px / 127.0; s.sy = py / 127.0
        }
        if (kind == "btn" && button == "a") {
            // Acts only on the press edge and after the cooldown: a ghost haunts, and a live toy
            // lunges and opens its shove window.
            if (n == 1 && !s.button && s.cooldown <= 0.0) {
                val g = s.ghost
                if (g != null) haunt(s)
                else { s.toy.lunge(SHOVE); s.cooldown = SHOVE_RELOAD; s.lunge = LUNGE }
            }
            s.button = n == 1
        }
    }

    private val bot = mutableMapOf<String, Feet>()
    private var botRng = Random(0)
    /**
     * Turns bot decisions back into player input using the same stick packing, so bots follow the
     * same rules as people.
     */
    private val hands = object : BotHands {
        override var now = 0L
        override fun act(id: String, x: Double, y: Double) {
            val axx = (x.coerceIn(-1.0, 1.0) * 127).roundToInt()
            val axy = (y.coerceIn(-1.0, 1.0) * 127).roundToInt()
            val packed = ((axx + 127) shl 8) or (axy + 127)
            input(id, "stick", packed, null)
        }

        override fun key(id: String) {
            // Pressing and then releasing leaves button false, so the next key call is again a
            // press edge.
            input(id, "btn", 1, "a"); input(id, "btn", 0, "a")
        }
    }

    /**
     * The first bot is marked clumsy and the third, if there is one, is allowed to shove.
     */
    override fun autoplay(bots: List<String>, scene: PartySnapshot, nowMs: Long) {
        if (bots.isEmpty()) return
        for (id in bots) bot.getOrPut(id) { Feet() }
        hands.now = nowMs
        steerFloor(
            hands, scene, geometry,
            careful = true,
            rng = botRng,
            feet = bot,
            shoving = bots.getOrNull(2)?.let { setOf(it) } ?: emptySet(),
            clumsy = setOf(bots[0]),
            only = bots.toSet(),
        )
    }

    /**
     * Any presence change clears the held input and stops the toy. A player who leaves is
     * eliminated, and one who comes back while out and before the end rises as a ghost at once.
     */
    override fun presence(id: String, away: Boolean, gone: Boolean) {
        val s = seats.find { it.player.id == id } ?: return
        s.away = away; s.sx = 0.0; s.sy = 0.0; s.button = false; s.toy.stop()
        if (gone) { s.gone = true; s.ghost = null; eliminate(s) }
        else if (!away) {
            val wasGone = s.gone; s.gone = false
            if (wasGone && s.out && terminal < 0.0) rise(s)
        }
    }

    override fun step() {
        for (i in effects.indices) effects[i] = effects[i].copy(age = effects[i].age + DT)
        // Dust fades after 0.8 seconds and other effects after 1.2.
        effects.removeAll { it.age > if (it.kind == "dust") 0.8 else 1.2 }
        if (over) {
            // Once over, toys and ghosts still animate but receive no input, and the clock stops.
            for (s in seats) { s.toy.step(); s.ghost?.step(0.0, 0.0, reachX, reachY) }
            return
        }
        ticks++
        for (s in seats) {
            val landings = s.toy.landings
            // A cooldown below 1e-9 is snapped to zero so rounding cannot block the next press.
            s.cooldown = (s.cooldown - DT).let { if (it < 1e-9) 0.0 else it }
            s.lunge = (s.lunge - DT).coerceAtLeast(0.0)
            val live = !s.away && terminal < 0.0
            val ghost = s.ghost
            // While a ghost is active the stick steers the ghost, and the toy gets no input.
            ghost?.step(if (live) s.sx else 0.0, if (live) s.sy else 0.0, reachX, reachY)
            s.toy.step(if (live && ghost == null) s.sx else 0.0, if (live && ghost == null) s.sy else 0.0)
            if (s.toy.landings != landings && !s.out) effects += PartyEffect(s.toy.x, s.toy.y, "dust", 0.0)
            val near = ghostIn(s)
            if (near != null && near <= 1e-9) rise(s)
        }

        // Collisions count as bonks only when the closing speed reaches BONK and at least one toy
        // is lunging.
        val alive = seats.filter { !it.out }
        for (i in alive.indices) for (j in i + 1 until alive.size) {
            val a = alive[i]; val b = alive[j]
            val closing = Toy.push(a.toy, b.toy)
            if (closing < BONK || (a.lunge <= 0.0 && b.lunge <= 0.0)) continue
            // When exactly one toy lunges, the pair gets an extra impulse along the line between
            // them; a closing speed of 5 gives 1.75, pushing b away from a.
            if ((a.lunge > 0.0) != (b.lunge > 0.0)) {
                val d = hypot(b.toy.x - a.toy.x, b.toy.y - a.toy.y).coerceAtLeast(1e-5)
                val nx = (b.toy.x - a.toy.x) / d * closing * HANDOVER
                val ny = (b.toy.y - a.toy.y) / d * closing * HANDOVER
                a.toy.impulse(-nx, -ny); b.toy.impulse(nx, ny)
            }
            effects += PartyEffect((a.toy.x + b.toy.x) / 2, (a.toy.y + b.toy.y) / 2, "bonk", 0.0)
            if (a.lunge > 0.0) { b.bumps++; a.shoves++ }
            if (b.lunge > 0.0) { a.bumps++; b.shoves++ }
            // Both lunges are cleared, so one lunge can score only one hit.
            a.lunge = 0.0; b.lunge = 0.0
        }

        if (terminal < 0.0) {
            val occupied = alive.mapNotNull { tileAt(it.toy.x, it.toy.y) }.toSet()
            turnOneRed(occupied)
            wearTiles(occupied)
            // At ROUND every tile left standing drops, so each toy still up is eliminated in the
            // check below.
            if (time >= ROUND) for (open in (0 until count).filter { it !in drops }) {
                shaking.remove(open); drops[open] = time
            }
        }

        // survived is refreshed before the support check, so it ends up as the time of the fall.
        if (terminal < 0.0) for (s in alive) {
            s.survived = time
            if (!supported(s.toy.x, s.toy.y)) eliminate(s)
        }

        val survivors = seats.filter { !it.out }
        // The end is fixed at the first tick with at most one toy up or the round time reached;
        // ghosts are removed, and only a sole survivor gets the bonus.
        if (terminal < 0.0 && (survivors.size <= 1 || time >= ROUND)) {
            terminal = time
            seats.forEach { it.ghost = null }
            survivors.singleOrNull()?.also {
                bonus = it.player.id; it.toy.stop(); it.toy.feel("cheer")
                effects += PartyEffect(it.toy.x, it.toy.y, "+50", 0.0, it.player.colorIndex)
            }
        }
    }

    override fun snapshot(): PartySnapshot {
        // An active ghost's pose and velocity take the place of the toy's; the score adds 1e-5 so
        // that 12.3 * 10 does not truncate to 122.
        val out = seats.map { s ->
            val g = s.ghost
            PartySeat(
                s.player,
                g?.pose() ?: s.toy.pose(),
                g?.pose(true) ?: s.toy.pose(true),
                g?.vx ?: s.toy.vx,
                g?.vy ?: s.toy.vy,
                s.out,
                (s.survived * 10 + 1e-5).toInt() + (if (s.player.id == bonus) 50 else 0),
                s.cooldown,
                if (s.out) "fell at ${"%.1f".format(Locale.ROOT, s.survived)}s" else "still up",
                if (s.out) s.survived else null,
                g != null,
                s.bumps,
                ghostIn(s),
            )
        }
        // Each prop reports shake progress from 0 to 1, the seconds since the tile dropped (0 if
        // not dropped) and the seconds since it turned red.
        val props = (0 until count).map { i ->
            val c = geometry.center(i)
            FloorProp(
                i,
                c.x,
                c.y,
                kinds[i],
                shaking[i]?.let { ((ticks - it) * DT / kinds[i].shake).coerceIn(0.0, 1.0) },
                i in drops,
                drops[i]?.let { time - it } ?: 0.0,
                turnedAt[i]?.let { time - it },
            )
        }
        return PartySnapshot(out, props, effects.toList(), (ROUND - time).coerceAtLeast(0.0), winner = bonus)
    }
}
