/*
 * Keeps and draws the short-lived animations over up to four players' wells: row-clear crunches,
 * landing dust, thrown and returned powers, incoming-attack cuts, speech bubbles, collapses and
 * knockouts. Match events enter through event(), and live flights with their terminals enter
 * through reconcile(). observe() records each seat's pre-lock grid and landing cells so later Rows
 * and Landed events can copy them out. Each effect is a per-seat timestamp, and getters such as
 * hitShake, collapseScale and punch turn its age into offsets the caller applies. prepare() must
 * build the cached bitmaps before draw(), which dereferences them, and release() recycles them.
 */
package com.solvetix.tv.games.lolbrick

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.PorterDuffXfermode
import android.graphics.Region
import android.graphics.Typeface
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

/** Pooled sprites and per-seat timers for the well effects: bursts, thrown
 *  powers, impact cuts, speech bubbles, collapses and knockouts. */
class BrickEffects {
    /**
     * One pooled effect record whose fields are reused across kinds. For thrown powers, x holds
     * the stash slot, from the sender and seat the target. For stash collections, from holds the
     * slot and y the source row.
     */
    private class Sprite {
        var kind = 0        // 0 burst clip, 1 thrown power, 2 stash collection, 3 signature
        var seat = 0
        /**
         * With start at -100 and life 0, a never-used ring sprite always fails draw's tt > life
         * test until add() fills it.
         */
        var start = -100f
        var key = ""
        var life = 0f
        var x = 0f
        var y = 0f
        /**
         * Set for flights that return to their sender; throwPoint then adds a second leg from 0.85
         * to 1.4 s.
         */
        var bounce = false
        /**
         * Holds a Power ordinal for flights, collections and signatures. On burst clips it is a
         * size flag instead: 1 marks a delivery hit or a hard landing.
         */
        var power = 0
        var from = 0
        /**
         * True only on flight sprites. It lets draw show them even for a dead seat and makes the
         * stamp time count from deliveredAt.
         */
        var attack = false
        /** Flight id; breaks ties between launches that start at the same time. */
        var flightId = -1L
        /** Time the flight was delivered. Infinity means still in flight. */
        var deliveredAt = Float.POSITIVE_INFINITY
        var girl = 0
        /**
         * Cleared at the start of reconcile and set for every sprite matched to a live flight.
         * Unmatched in-flight sprites are then dropped as cancelled.
         */
        var seen = false
    }
    companion object {
        /**
         * How many cells the effect area reaches past the well's sides, used by spillClip and the
         * collapse smoke width.
         */
        private const val SPILL = 1.6f
        /**
         * Seconds per power, indexed by Power ordinal in parallel with POWER_NAMES. stampAmount
         * divides by these times 60 to turn remaining frames into a fraction.
         */
        private val DURATIONS = floatArrayOf(1f, 10f, 8f, 8f, 1f, 6f, 1f, 1f, 8f, 8f, 1f, 8f, 1f, 1f, 10f, 1f, 1f, 1f, 1f)
        /**
         * Indexed by Power ordinal. prepare renders all 19 once per colour into attackLabels, and
         * names longer than 11 characters get smaller banner text in impactCut.
         */
        private val POWER_NAMES = arrayOf("the dump", "greased", "lights out", "wrong way", "big boy", "butter fingers",
            "earthquake", "sticky fingers", "flip", "spin cycle", "trade ya", "shrink ray", "no u", "flush",
            "chill pill", "the long one", "spackle", "shower", "second wind")
        /**
         * prepare pairs entry i with colour i when rendering signatureLabels.
         */
        private val SIGNATURE_NAMES = arrayOf("air strike", "ground pound", "heartbreaker", "bass drop")
        /**
         * Pending help-cut markers per seat; helpCutAt and helpCutPower hold four consecutive
         * blocks of this size.
         */
        private const val HELP_CUTS = 8
    }

    private var font: Typeface? = null
    /**
     * 162 = 9 columns × 18 rows, with slot = y * 9 + x. On a Rows event this receives the pre-lock
     * grid, with the locked piece included, for the renderer to crunch.
     */
    val clearCells = arrayOf(IntArray(162), IntArray(162),
        IntArray(162), IntArray(162))
    /**
     * Per-seat time of the last row clear. -100 keeps every age far beyond any effect window until
     * a real event arrives.
     */
    val clearAt = FloatArray(4) { -100f }
    /**
     * Rows cleared at clearAt; only the first clearCount[seat] entries are current.
     */
    val clearRows = Array(4) { IntArray(18) }
    val clearCount = IntArray(4)
    /**
     * Slots of the last landed piece, with -1 for unused entries. They are copied from the staged
     * candidates only when a Landed event arrives.
     */
    val landingCells = arrayOf(IntArray(32) { -1 }, IntArray(32) { -1 },
        IntArray(32) { -1 }, IntArray(32) { -1 })
    /**
     * landAt, landRow and landHard are set together from the Landed event.
     */
    val landAt = FloatArray(4) { -100f }
    val landRow = IntArray(4)
    val landHard = BooleanArray(4)
    /** Grid before the last lock, with the locked piece stamped in. */
    private val previousGrid = arrayOf(IntArray(162), IntArray(162),
        IntArray(162), IntArray(162))
    /**
     * The falling piece's py in the previous frame.
     */
    val dropOrigin = IntArray(4)
    /** Parallel to landingCells: the row each landed block started from. */
    val originRows = arrayOf(IntArray(32), IntArray(32),
        IntArray(32), IntArray(32))
    /**
     * Staged by observe on every call but promoted only on Landed, so frames without a landing
     * never disturb the last landing data.
     */
    private val candidateCells = arrayOf(IntArray(32) { -1 }, IntArray(32) { -1 },
        IntArray(32) { -1 }, IntArray(32) { -1 })
    private val candidateOrigins = arrayOf(IntArray(32), IntArray(32),
        IntArray(32), IntArray(32))
    /** Stash slot that emptied between the two observed frames. */
    private val removedSlot = IntArray(4)
    /**
     * Compared by identity in reconcile, so terminals up to and including this object are not
     * replayed.
     */
    private var lastTerminal: BrickFlightTerminal? = null
    /**
     * Shared output of panelPoint and throwPoint. Every caller reads it before the next such call
     * overwrites it.
     */
    private val point = FloatArray(2)
    /**
     * Scratch trail samples for the flight ribbon; flight() fills at most 15.
     */
    private val trailX = FloatArray(15)
    private val trailY = FloatArray(15)
    /**
     * One reusable Path for the flight ribbon, the bounce hexagon and the rounded clip in
     * drawGirl.
     */
    private val ribbon = Path()
    /**
     * A 48-slot ring: add() always takes the next slot, even if the effect there is still playing.
     */
    private val sprites = Array(48) { Sprite() }
    /** Kept apart from the effect pool so flights are never overwritten by bursts. */
    private val flightSprites = Array(528) {
        // kind -1 marks a free slot for flightSprite to claim.
        Sprite().apply { kind = -1 }
    }
    /**
     * Next ring index for add(); it wraps modulo 48.
     */
    private var cursor = 0
    /**
     * Ever-increasing counter; delivered() stores it modulo 9 into girlPick.
     */
    private var girlNext = 0
    private val girlAt = FloatArray(4) { -100f }
    private val girlPick = IntArray(4)
    /**
     * Set one second past each delivery. A new girlAt start needs the previous flinch to have
     * ended.
     */
    private val flinchUntil = FloatArray(4) { -100f }
    /**
     * throwing() reports true until this time; a launch or help throw sets it 1.3 s ahead.
     */
    private val windUntil = FloatArray(4) { -100f }
    /**
     * Received-cut state per seat. A later cut() with thrown = false replaces all four fields
     * together.
     */
    private val cutAt = FloatArray(4) { -100f }
    private val cutPower = IntArray(4)
    private val cutSender = IntArray(4)
    private val cutThrown = BooleanArray(4)
    /**
     * Fighter per seat taken from the latest observe(); impactCut uses it to pick the attacker's
     * face.
     */
    private val fighters = IntArray(4)
    private val hitAt = FloatArray(4) { -100f }
    /**
     * Sign of travel, +1 or -1, from the delivered flight's target index compared with its
     * sender's.
     */
    private val hitDirection = IntArray(4)
    /**
     * Maps a seat to the colour index used for bubbles, crunch tints and collapse labels. It
     * starts as the identity and can be reassigned from outside.
     */
    val seatColor = intArrayOf(0, 1, 2, 3)
    /**
     * 4 colours × 6 words, looked up as colour * 6 + word index.
     */
    private val bubbles = arrayOfNulls<Bitmap>(24)
    private val signatureLabels = arrayOfNulls<Bitmap>(4)
    /**
     * 4 colours × 19 powers, looked up as colour * 19 + power in label().
     */
    private val attackLabels = arrayOfNulls<Bitmap>(76)
    private val noULabel = arrayOfNulls<Bitmap>(4)
    private val sentLabel = arrayOfNulls<Bitmap>(4)
    private val bubbleWords = arrayOf("oh no", "nice", "yeah", "double", "triple", "ouch")
    /**
     * Index into bubbleWords. The timed bubble in draw needs a non-zero index; word 0 is drawn
     * separately as the high-stack warning.
     */
    private val bubbleIndex = IntArray(4)
    private val bubbleAt = FloatArray(4) { -100f }
    private val collapseAt = FloatArray(4) { -100f }
    private val collapseLabels = arrayOfNulls<Bitmap>(4)
    private val ceilingHitAt = FloatArray(4) { -100f }
    /**
     * Snapshot of each seat's grid taken by capture(); knockoutLayers scatters these blocks.
     */
    private val blastGrid = arrayOf(IntArray(162), IntArray(162),
        IntArray(162), IntArray(162))
    private val blastAt = FloatArray(4) { -100f }
    /**
     * Knockouts arriving within 0.2 s of the previous one are ignored.
     */
    private var lastKnock = FloatArray(4) { -100f }
    /**
     * Infinity marks a free slot. A finite value is the time at which impactCut turns that help
     * throw into a cut.
     */
    private val helpCutAt = FloatArray(HELP_CUTS * 4) { Float.POSITIVE_INFINITY }
    private val helpCutPower = IntArray(HELP_CUTS * 4)
    /**
     * The sender's current wind-up. launchId ties it to the flight that owns it, so only that
     * flight's end can clear it; help throws store -1.
     */
    private val launchAt = FloatArray(4) { -100f }
    private val launchPower = IntArray(4)
    private val launchId = LongArray(4) { -1L }
    /**
     * Used for the trail ribbon so overlapping passes brighten each other.
     */
    private val additive = PorterDuffXfermode(PorterDuff.Mode.ADD)
    /**
     * The seat colour's RGB with alpha 0x1f, applied SRC_ATOP, so only the crunch clip's existing
     * pixels are tinted.
     */
    private val crunchTints = Array(4) {
        PorterDuffColorFilter(BRICK_SEATS[it] and 0xffffff or 0x1f000000,
            PorterDuff.Mode.SRC_ATOP)
    }

    /**
     * Decaying cosine shake for 0.25 s after a collapse. For example, age 0.125 gives cos(11.875)
     * × cell × 0.24 × 0.5 ≈ 0.09 cell.
     */
    fun collapseShake(seat: Int, time: Float, cell: Float, calm: Boolean): Float {
        val age = time - collapseAt[seat]
        if (calm || age < 0f || age >= 0.25f) return 0f
        return cos(age * 95f) * cell * 0.24f * (1f - age / 0.25f)
    }

    /**
     * Applies one sine period of squash that dies out over 0.25 s. At age 0.0625, f = 0.25, so the
     * scale is 1 − 0.075 × 0.75 ≈ 0.944.
     */
    fun collapseScale(seat: Int, time: Float, calm: Boolean): Float {
        val age = time - collapseAt[seat]
        if (calm || age < 0f || age >= 0.25f) return 1f
        val f = age / 0.25f
        return 1f - sin(f * PI * 2).toFloat() * 0.075f * (1f - f)
    }

    /**
     * Uses the same 0.45 time scale as the cut timing in impactCut, so 1.0 here is about 2.2 real
     * seconds.
     */
    fun launchAge(seat: Int, time: Float): Float {
        return (time - launchAt[seat]) * 0.45f
    }

    fun hitAge(seat: Int, time: Float): Float {
        return time - hitAt[seat]
    }

    /**
     * k reaches 0 at 0.24 s, so the shake ends then without an explicit check. Squaring k makes
     * the falloff steep; at age 0 the offset is 0.75 cell in the travel direction.
     */
    fun hitShake(seat: Int, time: Float, cell: Float, calm: Boolean): Float {
        val age = hitAge(seat, time)
        val k = (1f - age / 0.24f).coerceIn(0f, 1f)
        return if (calm || age < 0f) 0f
        else (hitDirection[seat] * cell * 0.75f
            * cos(age * 65f) * k * k)
    }

    /**
     * Moves the well up by 0.24 cell at impact, falling off quadratically to nothing by 0.24 s.
     */
    fun hitLift(seat: Int, time: Float, cell: Float, calm: Boolean): Float {
        val age = hitAge(seat, time)
        val k = (1f - age / 0.24f).coerceIn(0f, 1f)
        return if (calm || age < 0f) 0f else -cell * 0.24f * k * k
    }

    /**
     * Picks the wind-up when the cut is still scheduled for later or a launch began after it,
     * otherwise the received cut. Both impactCut and punch use the same rule. The result fades
     * from 1 to 0 over scaled age 1.15, about 2.56 real seconds.
     */
    fun cutHit(seat: Int, time: Float, calm: Boolean): Float {
        if (calm) return 0f
        val throwing = time < cutAt[seat] || launchAt[seat] > cutAt[seat]
        val start = if (throwing) launchAt[seat] else cutAt[seat]
        val age = (time - start) * 0.45f
        return if (age >= 0f && age < 1.15f) max(0f, 1f - age / 1.15f) else 0f
    }

    /**
     * Returns the stash slot of a power this seat launched within the last 0.3 s, or -1. Ring
     * sprites (help throws) are checked first and x holds the slot as a float.
     */
    fun thrownSlot(seat: Int, time: Float): Int {
        for (i in sprites.indices) {
            val it = sprites[i]
            val age = time - it.start
            if (it.kind == 1 && it.from == seat && age in 0f..<0.3f) return it.x.toInt()
        }
        // Flights that are still travelling also count.
        for (i in flightSprites.indices) {
            val it = flightSprites[i]
            val age = time - it.start
            if (it.kind == 1 && it.from == seat && it.deliveredAt == Float.POSITIVE_INFINITY && age in 0f..<0.3f) return it.x.toInt()
        }
        return -1
    }

    /**
     * A thrown cut only updates the sender's wind-up fields and leaves any received cut untouched.
     * Otherwise it replaces the received cut outright.
     */
    private fun cut(s: Int, power: Int, sender: Int, at: Float, thrown: Boolean) {
        if (thrown) {
            launchAt[s] = at
            launchPower[s] = power
            return
        }
        cutAt[s] = at; cutPower[s] = power; cutSender[s] = sender; cutThrown[s] = false
    }

    /** Draws the incoming-attack cut over the well: a wash, a flash and,
     *  for received powers, the attacker's banner. */
    fun impactCut(c: Canvas, stage: BrickStage, s: SeatFrame,
                  b: BrickSeatLayer, calm: Boolean, seat: Int) {
        // Clamped so that BRICK_DEEP lookups stay within the four colours.
        val color = s.color.coerceIn(0, 3)
        // Consume due Help markers for this seat, earliest first.
        if (seat in 0..3) while (true) {
            var p = -1
            for (i in seat * HELP_CUTS until (seat + 1) * HELP_CUTS) {
                // Picks the earliest due marker; on equal times the lower index wins.
                if (stage.seconds >= helpCutAt[i] && (p < 0 || helpCutAt[i] < helpCutAt[p])) p = i
            }
            if (p < 0) break
            // A marker older than the current cut is discarded, so a newer delivery's cut is not
            // overwritten.
            if (helpCutAt[p] >= cutAt[seat]) cut(seat, helpCutPower[p], seat, helpCutAt[p], thrown = false)
            // Freeing the slot guarantees the loop ends once no due marker remains.
            helpCutAt[p] = Float.POSITIVE_INFINITY
        }
        // Must stay in step with cutHit and punch, which choose between wind-up and received cut
        // by the same test.
        val throwing = stage.seconds < cutAt[seat] || launchAt[seat] > cutAt[seat]
        // Scaled by 0.45, so the 1.15 window lasts about 2.56 real seconds.
        val age = (stage.seconds - if (throwing) launchAt[seat] else cutAt[seat]) * 0.45f
        if (age < 0f || age > 1.15f) return
        val power = if (throwing) launchPower[seat] else cutPower[seat]
        // Powers whose attack flag is false get the calmer wash, the cyan banner and the happy
        // face.
        val minor = !Power.entries[power].attack
        // The well spans 9 × 18 cells.
        val x = b.x; val y = b.y; val cell = b.cell; val w = 9f * cell; val h = cell * 18f
        val fade = max(0f, 1f - age / 1.15f)
        // Clips everything to the well; the matching restore is the final line of the method.
        c.save(); c.clipRect(x, y, x + w, y + h)
        stage.wash.draw(c, x, y, w, h, minor, stage.seconds, if (calm) 0.12f else fade * 0.7f, calm)
        if (!calm) {
            // The flash lasts 0.032 scaled (about 0.07 s) for throws and 0.225 (0.5 s) for
            // received cuts. The colour flips every 1/24 s: real 0.1 s gives 2.4, an even count,
            // so it is dark.
            if (age < if (throwing) 0.032f else 0.225f) {
                val colour = if ((age * 24f / 0.45f).toInt() % 2 == 1) {
                    if (minor) 0xffcffff1.toInt() else 0xffffffff.toInt()
                } else 0xff0a0a4a.toInt()
                // The top byte gets 0.18 or 0.9 of 255, that is 45 or 229.
                stage.box(c, x, y, w, h, colour and 0x00ffffff or
                    ((if (throwing) 0.18f else 0.9f) * 255).toInt().shl(24), 0f)
            }
            stage.wash.lines(c, x, y, w, h, fade)
        }
        // Only received cuts show the attacker banner.
        if (!throwing) {
            // In calm mode the banner fades through a layer alpha instead of sliding; this layer
            // is closed by the restore before the final one.
            if (calm) c.saveLayerAlpha(x, y, x + w, y + h, (255 * fade).toInt())
            // The banner enters from the right over the first 0.15 scaled and exits left after
            // 0.85. For example, age 1.0 gives a slide of −0.5 w.
            val slide = when {
                calm -> 0f
                age < 0.15f -> (1f - age / 0.15f) * w
                age > 0.85f -> -(age - 0.85f) / 0.3f * w
                else -> 0f
            }
            // Moves the origin to the banner centre, 43% down the well, before the tilt.
            c.translate(slide + w / 2 + x, y + h * 0.43f)
            c.rotate(-9.167324f)
            val split = -w * 0.65f
            val top = -cell * 1.8f
            stage.box(c, split, top, w * 1.3f, cell * 4f, if (minor) 0xff48b4cc.toInt() else BRICK_DEEP[color], 0f)
            // The sender's fighter supplies the face; for help cuts the sender is the seat itself.
            val attacker = fighters[cutSender[seat]]
            val faceX = -w * 0.6f
            val faceSize = cell * 3.64f
            stage.facePlate(c, attacker, if (minor) "happy" else "evil", faceX, -cell * 1.62f, faceSize, cell * 0.14f)
            stage.paint.color = 0xff0a0a4a.toInt(); stage.paint.style = Paint.Style.STROKE
            stage.paint.strokeWidth = cell * 0.15f
            c.drawRect(split, top, w * 0.65f, cell * 2.2f, stage.paint)
            stage.paint.style = Paint.Style.FILL
            val pop = bubblePop(age, calm)
            val textX = w * 0.08f
            c.save(); c.translate(textX, 0f); c.scale(pop, pop)
            // The width limit is twice the gap between the text centre and the face's right edge
            // plus 0.2 cell, so a wide label is squeezed rather than overlapping the face.
            label(c, stage, power, color, 0f, 0f, cell * if (POWER_NAMES[power].length <= 11) 0.95f else 0.7f,
                (textX - (faceX + faceSize + 0.2f * cell)) * 2)
            c.restore()
            if (calm) c.restore()
        }
        c.restore()
    }

    /** Records the pre-lock grid with the locked piece stamped in, the
     *  landing cells and the stash slot that emptied. */
    fun observe(seat: Int, previous: SeatFrame, current: SeatFrame) {
        fighters[seat] = current.fighter
        // Copies all 162 cells, so the previous frame must carry a full 9 × 18 grid.
        previous.grid.copyInto(previousGrid[seat], 0, 0, 162)
        dropOrigin[seat] = previous.py
        // The shape index is clamped to Bricks.all so a stray value cannot throw.
        val shape = Bricks.all[previous.shape.coerceIn(0, Bricks.all.lastIndex)]
        // Masking with 3 keeps the turn in 0..3.
        val off = shape.turns[previous.turn and 3]
        candidateCells[seat].fill(-1)
        var i = 0
        // off is a flat list of x, y pairs, hence the step of 2.
        while (i < off.size) {
            // Cells are placed at landY, where the piece comes to rest, while the origin row below
            // uses py, where it was falling from.
            val x = previous.px + off[i]; val y = previous.landY + off[i + 1]
            // Cells outside the 9 × 18 well are skipped, leaving their candidate entries at -1.
            if (x in 0..8 && y in 0..17) {
                val slot = y * 9 + x
                previousGrid[seat][slot] = shape.color
                // Guards the 32-entry candidate arrays against unusually large shapes.
                if (i / 2 < candidateCells[seat].size) {
                    candidateCells[seat][i / 2] = slot
                    candidateOrigins[seat][i / 2] = previous.py + off[i + 1]
                }
            }
            i += 2
        }
        removedSlot[seat] = 0
        // Takes the first slot that held a power before and is empty or missing now.
        for (i in previous.stash.indices) if (previous.stash[i] >= 0 &&
            (i >= current.stash.size || current.stash[i] < 0)) { removedSlot[seat] = i; break }
    }

    /** Drops the sender's launch state if this sprite owns it. */
    private fun clearLaunch(s: Sprite) {
        // The id check stops an older flight's end from resetting a newer launch by the same
        // sender.
        if (launchId[s.from] == s.flightId) {
            launchId[s.from] = -1L
            launchAt[s.from] = -100f
            launchPower[s.from] = 0
            windUntil[s.from] = -100f
        }
    }

    /**
     * Resets the per-seat throw, cut, hit and flinch timers and pending help markers, and frees
     * every ring sprite before a new round.
     */
    fun freshWells() {
        launchAt.fill(-100f); launchPower.fill(0); launchId.fill(-1L)
        windUntil.fill(-100f); helpCutAt.fill(Float.POSITIVE_INFINITY)
        cutAt.fill(-100f); hitAt.fill(-100f); girlAt.fill(-100f); flinchUntil.fill(-100f)
        val now = sprites
        for (i in now.indices) now[i].kind = -1
        // Delivered flights go; flights still in the air are left to reconcile.
        val flights = flightSprites
        for (i in flights.indices) if (flights[i].deliveredAt != Float.POSITIVE_INFINITY) flights[i].kind = -1
    }

    /**
     * Returns the sprite already owning this flight id, or claims the first free or expired slot.
     * It returns null when all 528 are busy, and callers skip the flight. Life is infinite until
     * delivered() or cancelled() ends it.
     */
    private fun flightSprite(f: BrickFlight, t: Float, tick: Int): Sprite? {
        for (s in flightSprites) if (s.kind == 1 && s.flightId == f.id) return s
        for (s in flightSprites) if (s.kind != 1 || t - s.start > s.life) {
            // Backdates the start by ticks since launch at 60 per second. For example, tick 130
            // with launchTick 100 gives start = t − 0.5.
            s.start = t - max(0, tick - f.launchTick) / 60f
            s.attack = true
            s.kind = 1
            s.flightId = f.id; s.from = f.from; s.seat = f.to
            s.power = f.power.ordinal; s.bounce = f.bounce; s.life = Float.POSITIVE_INFINITY
            s.deliveredAt = Float.POSITIVE_INFINITY
            // Falls back to the slot that observe saw empty when the flight carries none.
            s.x = (if (f.slot >= 0) f.slot else removedSlot[f.from]).toFloat()
            // Only a later launch, or a same-time launch with a higher id, takes over the sender's
            // wind-up, so the newest throw owns launchAt.
            if (s.start > launchAt[f.from] || s.start == launchAt[f.from] && f.id > launchId[f.from]) {
                launchId[f.from] = f.id
                windUntil[f.from] = s.start + 1.3f
                cut(f.from, f.power.ordinal, f.from, s.start, thrown = true)
            }
            return s
        }
        return null
    }

    /** Syncs flight sprites with the live flights and replays terminals that
     *  arrived since the last call. */
    fun reconcile(live: List<BrickFlight>, terminals: List<BrickFlightTerminal>, tick: Int, time: Float) {
        // Every sprite starts unmatched; the live loop marks those still present.
        for (s in flightSprites) s.seen = false
        for (f in live) {
            val s = flightSprite(f, time, tick) ?: continue
            s.seen = true
            // Recomputed on every call so the animation follows the simulation tick rather than
            // the first time it was seen.
            s.start = time - max(0, tick - f.launchTick) / 60f
            // Keeps the sender's wind-up aligned with the owning flight's adjusted start.
            if (launchId[s.from] == s.flightId) {
                launchAt[s.from] = s.start; windUntil[s.from] = s.start + 1.3f
            }
        }
        var cursor = 0
        // Resumes after the last terminal handled before. If that object is no longer in the list,
        // the cursor stays 0 and every terminal is replayed.
        for (i in terminals.indices) if (terminals[i] === lastTerminal) cursor = i + 1
        for (i in cursor until terminals.size) {
            val term = terminals[i]; val f = term.flight
            // This may create a sprite for a flight never seen live, so its stamp still plays; it
            // is null only when the pool is full.
            if (flightSprite(f, time, tick) == null) continue
            if (term.delivered) {
                // For a returning flight the cut lands on the original sender, credited to the
                // original target.
                val cutSender = if (f.returning) f.to else f.from
                val cutTarget = if (f.returning) f.from else f.to
                delivered(f.id, cutSender, cutTarget, f.power, term.living,
                    time - max(0, tick - term.tick) / 60f, tick - term.tick > 6)
            } else cancelled(f.id)
        }
        if (terminals.isNotEmpty()) lastTerminal = terminals.last()
        // A live id disappearing is a cancellation.
        for (s in flightSprites) if (s.kind == 1 && !s.seen &&
            s.deliveredAt == Float.POSITIVE_INFINITY) {
            // Frees the slot and, when it owned the sender's wind-up, clears that too.
            clearLaunch(s); s.kind = -1
        }
    }

    /**
     * A fixed 6-pixel amplitude that decays over 0.18 s after a ceiling hit with a known cause.
     */
    fun ceilingShake(seat: Int, time: Float, calm: Boolean): Float {
        val age = time - ceilingHitAt[seat]
        if (calm || age < 0f || age > 0.18f) return 0f
        return cos(age * 85f) * 6f * (1f - age / 0.18f)
    }

    /**
     * Overwrites the next ring slot and resets the flight-only fields so a reused slot carries
     * nothing over. Positions are in cells, defaulting to the well centre (4.5, 9).
     */
    private fun add(kind: Int, s: Int, t: Float, key: String, life: Float, x: Float = 4.5f, y: Float = 9f): Sprite {
        val a = sprites[cursor]; cursor = (cursor + 1) % sprites.size
        a.kind = kind; a.seat = s; a.start = t; a.key = key; a.life = life
        a.x = x; a.y = y; a.bounce = false; a.power = 0; a.from = 0; a.attack = false; a.flightId = -1L; a.deliveredAt = Float.POSITIVE_INFINITY
        return a
    }
    /**
     * Out-of-range seats are ignored, and unknown words map to index 1.
     */
    fun bubble(seat: Int, word: String, time: Float) {
        if (seat < 0 || seat >= 4) return
        bubbleAt[seat] = time
        bubbleIndex[seat] = when (word) {
            "oh no" -> 0
            "yeah" -> 2
            "double" -> 3
            "triple" -> 4
            "ouch" -> 5
            else -> 1
        }
    }
    /**
     * Copies at most 162 cells; seats outside 0..3 are ignored.
     */
    fun capture(seat: Int, grid: IntArray) {
        if (seat in 0..3) System.arraycopy(grid, 0, blastGrid[seat], 0, minOf(grid.size, blastGrid[seat].size))
    }
    /**
     * Debounced at 0.2 s. The burst is added with power 0, which marks it for knockoutBlast.
     */
    fun knockout(seat: Int, time: Float) {
        if (seat !in 0..3 || time - lastKnock[seat] < 0.2f) return
        lastKnock[seat] = time; blastAt[seat] = time; add(0, seat, time, "hit_burst", 1.5f, 4f, 8f)
    }
    /**
     * Time since the last knockout; it is large and positive when none has happened.
     */
    fun outAge(seat: Int, time: Float) = time - blastAt[seat]
    /**
     * Places a power_up burst near the bottom of the well at row 15 and shows a "yeah" bubble.
     */
    fun help(seat: Int, time: Float) { add(0, seat, time, "power_up", 1.5f, 4.5f, 15f); bubble(seat, "yeah", time) }
    /**
     * True during a wind-up or for 2.6 s after this seat's signature starts.
     */
    fun throwing(seat: Int, time: Float): Boolean {
        if (time < windUntil[seat]) return true
        for (e in sprites) if (e.kind == 3 && e.seat == seat && time - e.start in 0f..2.6f) return true
        return false
    }

    /**
     * life -1 also makes draw skip the sprite at once.
     */
    private fun cancelled(id: Long) {
        for (s in flightSprites) if (s.kind == 1 && s.flightId == id) {
            clearLaunch(s); s.kind = -1; s.life = -1f
        }
    }

    private fun delivered(id: Long, from: Int, to: Int, power: Power, living: Boolean, t: Float, showLate: Boolean = false) {
        // The hit shake follows the direction the flight actually travelled.
        var dirX = if (to > from) 1f else -1f
        for (s in flightSprites) if (s.kind == 1 && s.flightId == id) {
            // The sprite's own seats take precedence over the event's from and to, which can be
            // swapped for returning flights.
            // A bounced shot ends travelling from its target back to its sender.
            dirX = if (s.bounce) (if (s.from > s.seat) 1f else -1f) else (if (s.seat > s.from) 1f else -1f)
            clearLaunch(s)
            // Keep the delivered sprite alive for its stamp.
            s.deliveredAt = t; s.life = t - s.start + 0.35f
        }
        // A late delivery must not replace a newer cut or bubble.
        if (!showLate || t >= cutAt[to]) cut(to, power.ordinal, from, t, thrown = false)
        if (!showLate || t >= bubbleAt[to]) bubble(to, "ouch", t)
        // Feeds hitShake and hitLift, which read hitDirection as ±1.
        hitAt[to] = t; hitDirection[to] = dirX.toInt()
        // The girlAt overlay starts only for a living target, after the previous flinch ended and
        // more than 0.5 s since the last start. girlPick then steps through 0..8.
        if (living && t >= flinchUntil[to] && t - girlAt[to] > 0.5f) {
            girlAt[to] = t
            girlPick[to] = girlNext++ % 9
        }
        flinchUntil[to] = t + 1f
        // power 1 draws this burst at 11 cells and keeps it out of knockoutBlast, which draws only
        // power-0 bursts.
        val age = add(0, to, t, "hit_burst", 1.5f, 4.5f, 9f)
        age.power = 1
    }

    fun event(e: MatchEvent, time: Float, reduced: Boolean) {
        when (e) {
            is MatchEvent.InWell -> when (val we = e.event) {
                is WellEvent.Rows -> {
                    // Rows clear from the grid as it stood at lock, piece included.
                    previousGrid[e.seat].copyInto(clearCells[e.seat])
                    // clearRows assumes at most 18 rows per event.
                    clearAt[e.seat] = time; clearCount[e.seat] = we.rows.size
                    for (i in we.rows.indices) clearRows[e.seat][i] = we.rows[i]
                    // 1 row gives "nice", 2 "double", 3 "triple", and any other count "yeah".
                    bubble(e.seat, when (we.rows.size) { 1 -> "nice"; 2 -> "double"; 3 -> "triple"; else -> "yeah" }, time)
                    for (row in we.rows) {
                        // y = row + 0.8 places the crunch near the row's lower part in cell units.
                        add(0, e.seat, time, "row_crunch", 1.2f, 4.5f, row + 0.8f)
                        // Reduced mode skips the rising wisps.
                        if (!reduced) add(0, e.seat, time, "wisp_rise", 2f, 4.5f, row + 1f)
                    }
                }
                is WellEvent.Landed -> {
                    // Promotes what observe staged for the lock that produced this landing.
                    candidateCells[e.seat].copyInto(landingCells[e.seat])
                    candidateOrigins[e.seat].copyInto(originRows[e.seat])
                    landAt[e.seat] = time; landRow[e.seat] = we.y; landHard[e.seat] = we.hard
                    // Dust is centred on the piece's mean column, one row below its lowest cell;
                    // power 1 selects the hard-landing size.
                    add(0, e.seat, time, "land_dust", 1f, we.meanX + 0.5f, we.maxY + 1f).power =
                        if (we.hard) 1 else 0
                }
                WellEvent.SecondWind -> help(e.seat, time)
                WellEvent.KnockedOut -> knockout(e.seat, time)
                is WellEvent.Collected -> Unit
            }
            is MatchEvent.Attack -> flightSprite(
                BrickFlight(e.id, e.from, e.to, e.power, e.bounced, 0,
                    if (e.bounced) 84 else 51, false), time, 0)
            is MatchEvent.Cancelled -> cancelled(e.id)
            is MatchEvent.Delivered -> delivered(e.id, e.from, e.to, e.power, e.living, time)
            is MatchEvent.Help -> {
                help(e.seat, time)
                // A help throw is a ring sprite of kind 1 with from equal to seat, so throwPoint
                // takes the 0.48 s self-hop path.
                add(1, e.seat, time, "", 2.38f).apply {
                    from = e.seat; power = e.power.ordinal
                    x = (if (e.slot >= 0) e.slot else removedSlot[e.seat]).toFloat()
                }
                // -1 means no flight sprite owns this wind-up, so only its timer ends it.
                launchId[e.seat] = -1L; windUntil[e.seat] = time + 1.3f
                // Starts the wind-up cut at once; the received-style cut follows through the
                // marker below.
                cut(e.seat, e.power.ordinal, e.seat, time, thrown = true)
                if (e.seat in 0..3) {
                    // First free marker slot, otherwise the earliest one.
                    var slot = e.seat * HELP_CUTS
                    for (i in e.seat * HELP_CUTS until (e.seat + 1) * HELP_CUTS) {
                        if (helpCutAt[i] == Float.POSITIVE_INFINITY) { slot = i; break }
                        if (helpCutAt[i] < helpCutAt[slot]) slot = i
                    }
                    // Fires 0.48 s later, the moment the self-throw's hop lands in the well.
                    helpCutAt[slot] = time + 0.48f
                    helpCutPower[slot] = e.power.ordinal
                }
            }
            is MatchEvent.Signature -> add(3, e.seat, time,
                BrickStage.SIGNATURE_KEYS[e.fighter.ordinal], 2.6f).power = e.fighter.ordinal
            is MatchEvent.Stashed -> if (e.sourceY >= 0) add(2, e.seat, time, "", 1.3f,
                e.sourceX.toFloat(), e.sourceY.toFloat()).apply {
                power = e.power.ordinal; from = e.slot
            }
            is MatchEvent.Collapse -> if (e.seat in 0..3) collapseAt[e.seat] = time
            is MatchEvent.Showdown -> { bubble(e.a, "yeah", time); bubble(e.b, "yeah", time) }
            is MatchEvent.Ceiling -> if (e.seat in 0..3) {
                add(0, e.seat, time, "land_dust", 1f, 4.5f, e.rows.toFloat())
                // A ceiling shake needs a known cause; the dust appears regardless.
                if (e.by >= 0) ceilingHitAt[e.seat] = time
            }
            is MatchEvent.Over -> if (e.ranking.isNotEmpty()) bubble(e.ranking[0], "yeah", time)
        }
    }

    /** A stashed power arcs from its source cell down to its stash slot. */
    private fun collection(c: Canvas, stage: BrickStage, b: BrickSeatLayer, s: Sprite, age: Float) {
        // The arc completes in 1.1 s while the sprite lives 1.3 s, so it rests at the slot
        // briefly.
        val k = (age / 1.1f).coerceIn(0f, 1f)
        // Moves from column 4 to the slot centre at slot × 3.15 + 1.35 cells; for example, slot 1
        // ends at 4.5 cells.
        val x = b.x + b.cell * 4 + ((s.from * 3.15f + 1.35f) * b.cell - 4 * b.cell) * k
        val d = k * PI
        // Descends from the source row to 20.85 cells, below the well, minus a 192-pixel sine arch
        // that peaks halfway.
        val y = b.y + s.y * b.cell + (b.cell * 20.85f - s.y * b.cell) * k - sin(d).toFloat() * 192f
        val alpha = ((1 - 0.2f * k) * 255).toInt()
        stage.paint.style = Paint.Style.FILL
        stage.paint.color = 0xfffff7d4.toInt()
        stage.paint.alpha = alpha
        // Five shrinking dots trail up and to the left of the icon.
        for (i in 0 until 5) c.drawCircle(x - 9.6f * i, y - i * 8.4f, (7 - i) * 1.2f, stage.paint)
        stage.paint.alpha = 255
        // The icon grows from 72 px to 114 px at mid-arc and back.
        val size = (60 + sin(d).toFloat() * 35) * 1.2f
        c.save(); c.translate(x, y); c.rotate(k * 360)
        stage.icon(c, s.power, -size / 2, -size / 2, size, true, alpha)
        c.restore()
    }

    /**
     * Changes the canvas matrix without a save, so the caller must wrap it in its own save and
     * restore. A received cut zooms up to 1.19 about the well centre and shakes; a wind-up only
     * zooms to 1.025.
     */
    fun punch(c: Canvas, seat: Int, time: Float, cell: Float, x: Float, y: Float, calm: Boolean) {
        if (calm) return
        val throwing = time < cutAt[seat] || launchAt[seat] > cutAt[seat]
        val age = (time - if (throwing) launchAt[seat] else cutAt[seat]) * 0.45f
        val fade = if (age >= 0f && age < 1.15f) max(0f, 1f - age / 1.15f) else 0f
        val scale = 1 + (if (throwing) 0.025f else 0.19f) * fade
        val cx = 4.5f * cell; val cy = 9 * cell
        c.translate(x + cx, y + cy)
        c.scale(scale, scale)
        c.translate(-x - cx + sin(67 * time) * fade * cell * (if (throwing) 0f else 0.65f),
            -y - cy + cos(time * 51) * fade * cell * (if (throwing) 0f else 0.42f))
    }

    /** Renders the cached label and bubble bitmaps for the art's font. */
    fun prepare(art: BrickArt?) {
        // Rebuilds when the font object changed (compared by identity) or nothing has been built
        // yet.
        if (font !== art?.font || bubbles[0] == null) {
            font = art?.font
            val text = BrickText(font ?: Typeface.DEFAULT_BOLD)
            for (i in bubbles.indices) {
                bubbles[i]?.recycle()
                // i % 6 picks the word and i / 6 the colour, matching the colour * 6 + word
                // lookups.
                bubbles[i] = text.get(bubbleWords[i % 6], 62f, BRICK_DEEP[i / 6], 1800)
                    .copy(Bitmap.Config.ARGB_8888, false)
            }
            for (i in collapseLabels.indices) {
                collapseLabels[i]?.recycle()
                collapseLabels[i] = text.get("collapse!", 62f, BRICK_DEEP[i], 720)
                    .copy(Bitmap.Config.ARGB_8888, false)
            }
            for (i in signatureLabels.indices) {
                signatureLabels[i]?.recycle()
                signatureLabels[i] = text.get(SIGNATURE_NAMES[i], 40f, BRICK_DEEP[i], 240)
                    .copy(Bitmap.Config.ARGB_8888, false)
            }
            for (i in attackLabels.indices) {
                attackLabels[i]?.recycle()
                // i % 19 is the power and i / 19 the colour, matching label()'s colour * 19 +
                // power lookup.
                attackLabels[i] = text.get(POWER_NAMES[i % 19], 29.16f, BRICK_DEEP[i / 19], 360)
                    .copy(Bitmap.Config.ARGB_8888, false)
            }
            for (i in noULabel.indices) {
                noULabel[i]?.recycle()
                noULabel[i] = text.get("no u", 36f, BRICK_DEEP[i], 180)
                    .copy(Bitmap.Config.ARGB_8888, false)
            }
            for (i in sentLabel.indices) {
                sentLabel[i]?.recycle()
                // The sent tag uses the light palette, unlike the other labels.
                sentLabel[i] = text.get("\u2713 sent", 28.8f, BRICK_LIGHT[i], 180)
                    .copy(Bitmap.Config.ARGB_8888, false)
            }
            text.release()
        }
    }

    /**
     * Plays a frame of the "attack_girls" clip rising from the bottom of the victim's rounded well
     * for 1.9 s after girlAt.
     */
    private fun drawGirl(c: Canvas, stage: BrickStage, victim: BrickSeatLayer, seat: Int, reduced: Boolean) {
        val age = stage.seconds - girlAt[seat]
        if (age < 0f || age >= 1.9f) return
        // Rises to 1.08 by 0.22 s, settles to 1 by 0.42 s and sinks out over the last 0.25 s. For
        // example, age 0.32 gives 1.04.
        val rise = when {
            reduced -> 1f
            age < 0.22f -> sin(age / 0.22f * PI / 2).toFloat() * 1.08f
            age > 1.65f -> (1.9f - age) / 0.25f
            else -> 1f + max(0f, 1f - (age - 0.22f) / 0.2f) * 0.08f
        }
        victim.begin(c)
        val w = victim.cell * 9
        val h = victim.cell * 18
        stage.rect.set(victim.x, victim.y, victim.x + w, victim.y + h)
        ribbon.reset()
        ribbon.addRoundRect(stage.rect, victim.cell * 0.2f, victim.cell * 0.2f, Path.Direction.CW)
        c.clipPath(ribbon)
        val clip = stage.art?.clip("attack_girls")
        if (clip != null) {
            // Scales to cover: at least the well height, or taller when needed to fill the well
            // width, keeping the clip's aspect.
            val height = max(h, clip.h * w / clip.w)
            val width = clip.w * height / clip.h
            // A decaying wobble of about 0.7 degrees, converted from radians, pivoting on the
            // bottom centre of the well.
            val tilt = if (!reduced) (sin(14 * age) * 0.012f * max(0f, 1 - age / 1.2f) * 180 / PI).toFloat() else 0f
            c.rotate(tilt, victim.x + w / 2, victim.y + h)
            stage.clip(c, "attack_girls", girlPick[seat] % clip.n,
                victim.x + w / 2 - width / 2, victim.y + h - rise * height, width, height)
        }
        c.restore()
    }

    fun draw(c: Canvas, stage: BrickStage, state: BrickScreen.Play, calm: Boolean) {
        val t = stage.seconds
        // These overlays draw first, beneath all sprites.
        for (s in 0 until minOf(state.seats.size, 4))
            if (state.seats[s].alive && stage.seats[s].visible)
                drawGirl(c, stage, stage.seats[s], s, calm)
        // Layer order: signatures, flights, help throws, then burst clips.
        for (pass in 0 until 4) for (e in if (pass == 1) flightSprites else sprites) {
            val tt = t - e.start
            // Pass 0 takes signatures, pass 1 flight sprites, pass 2 kind-1 ring sprites (help
            // throws) and pass 3 burst clips; expired and future sprites are skipped.
            if (pass == 0 && e.kind != 3 || pass == 1 && e.kind != 1 || pass == 2 && e.kind != 1 ||
                pass == 3 && e.kind != 0 || tt < 0 || tt > e.life) continue
            if (e.seat !in state.seats.indices || e.seat > 3) continue
            // Flights always draw. Other effects need a living seat, except non-burst kinds within
            // 0.5 s of that seat's knockout.
            if (!(e.attack || state.seats[e.seat].alive || e.kind != 0 && t - blastAt[e.seat] < 0.5f)) continue
            val b = stage.seats[e.seat]
            if (!b.visible) continue
            val cz = b.cell; val W = 9f; val H = 18f
            c.save()
            when (e.kind) {
                // Collections are drawn after the wells so they sit on top.
                2 -> Unit
                1 -> flight(c, stage, state, e, tt, calm)
                3 -> {
                    b.begin(c); c.restore()
                    // Signature clips play over every other living seat, or all of them when solo.
                    for (r in 0 until min(4, state.seats.size)) {
                        if (r == e.seat && !state.solo || !state.seats[r].alive) continue
                        val v = stage.seats[r]
                        if (!v.visible) continue
                        v.begin(c); c.clipRect(v.x, v.y, v.x + v.cell * W, v.y + v.cell * H)
                        // Width follows a 180:320 aspect of the well height.
                        val size = v.cell * H * 180f / 320f
                        stage.art?.clip(e.key)?.let {
                            // Spreads the clip's frames evenly across 2.6 s, clamped to the last
                            // frame.
                            stage.featherClip(c, e.key, min(it.n - 1,
                                (it.n * (tt / 2.6f)).toInt()),
                                v.x + v.cell * 4.5f - size / 2, v.y, size, v.cell * H)
                        }
                        c.restore()
                    }
                }
                else -> {
                    b.begin(c)
                    val size = when (e.key) {
                        "wisp_rise" -> cz * 3
                        "land_dust" -> cz * 5
                        "hit_burst" -> cz * if (e.power == 1) 11 else 10
                        else -> cz * 11
                    }
                    stage.art?.clip(e.key)?.let { clip ->
                        val height = clip.h * size / clip.w
                        val rate = when (e.key) {
                            "row_crunch", "power_up" -> 20f
                            "wisp_rise" -> 12f
                            else -> 24f
                        }
                        val anchor = when (e.key) {
                            "wisp_rise" -> 0.92f; "land_dust" -> 0.74f
                            "row_crunch" -> 0.55f; "power_up" -> 0.8f
                            else -> 0.5f
                        }
                        // A frame index at the clip's rate per second; once past the last frame
                        // nothing is drawn.
                        val index = (rate * tt).toInt()
                        // Crunch clips take the seat's tint.
                        if (e.key == "row_crunch") stage.paint.colorFilter = crunchTints[seatColor[e.seat]]
                        if (index < clip.n) stage.featherClip(c, e.key, index,
                                b.x + e.x * cz - size / 2,
                                b.y + e.y * cz - anchor * height -
                                    (if (e.key == "wisp_rise") tt * 25f * 1.2f else 0f),
                                size, height)
                        // The paint is shared, so the tint must not leak into later draws.
                        stage.paint.colorFilter = null
                    }
                    c.restore()
                }
            }
            c.restore()
        }
        for (s in 0 until minOf(state.seats.size, 4)) {
            val b = stage.seats[s]; if (!b.visible) continue
            b.begin(c)
            // Limits the rest of this seat's effects to the spill area, minus the fighter corner.
            spillClip(c, b)
            drawCollapse(c, stage, b, s, t, calm)
            var top = 0
            val grid = state.seats[s].grid
            // Scans from the top row; the first filled cell gives the stack height. For example,
            // index 40 is row 4, so top is 14.
            for (i in grid.indices) if (grid[i] > 0) { top = 18 - i / 9; break }
            // More than 13 rows filled shows the word-0 warning bubble for as long as it lasts.
            if (state.seats[s].alive && top > 13)
                drawBubble(c, stage, b, bubbles[seatColor[s] * 6]!!, 1.4f, 0.18f, 1f)
            // The event bubble shows for 1.3 s, but not within 1.1 s of a collapse while its label
            // plays.
            if (bubbleIndex[s] != 0 && t - bubbleAt[s] in 0f..<1.3f && state.seats[s].alive &&
                t - collapseAt[s] >= 1.1f) {
                val age = t - bubbleAt[s]
                val k = if (calm) 1f else 1 + sin(min(1f, age * 4f) * PI * 3).toFloat() *
                    exp(-age * 5).toFloat() * 0.24f
                val scale = b.cell * if (bubbleIndex[s] == 0) 1.4f else 1.9f
                c.save(); c.translate(b.x + b.cell * 4.5f,
                    b.y + b.cell * 18f * if (bubbleIndex[s] == 0) 0.18f else 0.27f)
                c.scale(k, k)
                // Half-extents are the bitmap size × scale / 124. For example, a 300 px wide
                // bitmap at scale 76 draws about 368 px wide.
                stage.rect.set(-bubbles[seatColor[s] * 6 + bubbleIndex[s]]!!.width * scale / 124f, -bubbles[seatColor[s] * 6 + bubbleIndex[s]]!!.height * scale / 124f,
                    bubbles[seatColor[s] * 6 + bubbleIndex[s]]!!.width * scale / 124f, bubbles[seatColor[s] * 6 + bubbleIndex[s]]!!.height * scale / 124f)
                c.drawBitmap(bubbles[seatColor[s] * 6 + bubbleIndex[s]]!!, null, stage.rect, stage.paint)
                c.restore()
            }
            c.restore()
        }
        // Collections draw last, outside any seat clip.
        for (e in sprites) {
            val tt = t - e.start
            if (e.kind != 2 || tt < 0 || tt >= e.life || e.seat !in state.seats.indices) continue
            val b = stage.seats[e.seat]; if (b.visible) collection(c, stage, b, e, tt)
        }
    }

    /**
     * Draws a bitmap centred on the well at a height fraction; half-extents use the same /124
     * sizing as the timed bubble.
     */
    private fun drawBubble(c: Canvas, stage: BrickStage, b: BrickSeatLayer, bitmap: Bitmap, sizeCells: Float,
                           height: Float, pop: Float) {
        val scale = b.cell * sizeCells
        c.save()
        c.translate(b.x + b.cell * 4.5f, b.y + b.cell * 18 * height)
        c.scale(pop, pop)
        stage.rect.set(-bitmap.width * scale / 124f, -bitmap.height * scale / 124f,
            bitmap.width * scale / 124f, bitmap.height * scale / 124f)
        c.drawBitmap(bitmap, null, stage.rect, stage.paint)
        c.restore()
    }

    /**
     * Scatters every captured block outward, with gravity and spin, for 1.5 s after the knockout.
     */
    fun knockoutLayers(c: Canvas, stage: BrickStage, b: BrickSeatLayer, i: Int, time: Float, calm: Boolean) {
        val j = time - blastAt[i]; if (j < 0f || j >= 1.5f) return
        val grid = blastGrid[i]
        for (slot in grid.indices) {
            if (grid[slot] <= 0) continue
            val x = slot % 9; val y = slot / 9
            val cell = b.cell
            // a and bb are values in [0, 1) that depend only on the cell, so each block follows
            // the same path every frame.
            val a = abs(sin(12.9898 * x + 78.233 * y) * 43758.5453) % 1.0
            val bb = abs(sin(x * 39.346 + y * 11.135) * 24634.6345) % 1.0
            // The direction points away from about (4, 11), jittered by up to ±1.5 cells.
            val dx = x - 4 + (a - 0.5) * 3
            val dy = y - 11 + 3 * (bb - 0.5)
            // Keeps the division safe for a block sitting exactly at the centre.
            val dist = hypot(dx, dy).coerceAtLeast(1e-4)
            // Blocks travel between 13 and 28 cells.
            val reach = cell * (13 + a * 15)
            // Eases from 0 toward 1; at j = 0.5 it is about 0.80.
            val out = 1 - exp(-j * 3.2)
            val ox = b.x + x * cell + if (calm) 0f else (dx / dist * reach * out).toFloat()
            // Adds a 22 cell × j² fall.
            val oy = b.y + y * cell + if (calm) 0f else (dy / dist * reach * out + 22 * cell * j * j).toFloat()
            c.save(); c.translate(ox + cell / 2, oy + cell / 2)
            if (!calm) c.rotate(((bb - 0.5) * j * 16 * 180 / PI).toFloat())
            b.block(c, -cell / 2, -cell / 2, cell, grid[slot],
                ((if (calm) max(0f, 1f - j / 1.5f) else ((1.5f - j) / 0.5f).coerceIn(0f, 1f)) * 255).toInt())
            c.restore()
        }
    }

    fun knockoutBlast(c: Canvas, stage: BrickStage, b: BrickSeatLayer, i: Int, time: Float, calm: Boolean) {
        val j = time - blastAt[i]
        for (index in sprites.indices) sprites[index].let {
            // Only power-0 hit bursts belong to knockouts; delivery bursts are excluded.
            if (it.kind == 0 && it.seat == i && it.key == "hit_burst" && it.power == 0) {
                val age = time - it.start; val clip = stage.art?.clip(it.key)
                if (clip != null && age >= 0f && age < minOf(it.life, clip.seconds)) {
                    val w = b.cell * 10
                    val s = clip.h * w / clip.w
                    stage.clip(c, it.key, clip.frameAt(age), b.x + b.cell * 4 - w / 2,
                        b.y + b.cell * 8 - 0.5f * s, w, s)
                }
            }
        }
        // Calm mode keeps the small bursts but skips the flash and the large clips.
        if (calm || j < 0f || j >= 1.4f) return
        // A white flash over the well lasting 0.09 s, starting at alpha 216.
        if (j < 0.09f) stage.box(c, b.x, b.y, 9 * b.cell, 18 * b.cell,
            ((1f - j / 0.09f) * 0.85f * 255).toInt() shl 24 or 0x00ffffff, 0f)
        val burst = stage.art?.clip("hit_burst")
        val crunch = stage.art?.clip("row_crunch")
        // A burst 18.9 cells square, centred at column 4.5 and row 9.9.
        if (burst != null && j < burst.seconds) stage.featherClip(c, "hit_burst", burst.frameAt(j), b.x - b.cell * 4.95f,
            b.y + b.cell * 9.9f - b.cell * 9.45f, b.cell * 18.9f, b.cell * 18.9f)
        if (crunch != null) {
            // The crunch plays at 0.8 speed, about 23 cells wide.
            val age = j * 0.8f; if (age < crunch.seconds) {
                val w = b.cell * 23.4f
                val s = crunch.h * w / crunch.w
                stage.featherClip(c, "row_crunch", crunch.frameAt(age), b.x + b.cell * 4.5f - w / 2,
                    b.y + b.cell * 10.8f - 0.55f * s, w, s)
            }
        }
    }

    /**
     * Collapse effects last 1.1 s: streaks, dust, smoke and the collapse label.
     */
    private fun drawCollapse(c: Canvas, stage: BrickStage, b: BrickSeatLayer, s: Int, t: Float, reduced: Boolean) {
        val age = t - collapseAt[s]
        if (age < 0f || age >= 1.1f) return
        val w = b.cell * 9; val h = b.cell * 18
        // Falling streaks play only in full mode, during the first 0.25 s.
        if (!reduced && age < 0.25f) {
            // Falling streaks, one per column.
            c.save(); c.clipRect(b.x, b.y, b.x + w, b.y + h)
            val fade = age / 0.25f
            stage.paint.color = BRICK_LIGHT[seatColor[s]]; stage.paint.alpha = ((1 - fade) * 185).toInt()
            stage.paint.strokeWidth = 0.07f * b.cell
            for (i in 0..8) {
                val x = b.x + (0.5f + i) * b.cell
                // The front wraps within the well height, each column lagging by 0.037 of a cycle.
                val front = b.y + (1.3f * fade + i * 0.037f) % 1f * h
                c.drawLine(x, max(b.y, front - 5 * b.cell), x, front, stage.paint)
            }
            stage.paint.alpha = 255; c.restore()
        }
        val dust = stage.art?.clip("land_dust")
        if (dust != null && age < 0.7f) {
            val count = if (reduced) 1 else 3
            for (i in 0 until count) {
                val size = (if (reduced) 6f else 6.6f) * b.cell * (1 + 0.22f * age)
                val height = dust.h * size / dust.w
                // Three puffs at columns 0.8, 4.5 and 8.2, or one centred puff when reduced.
                val x = b.x + (if (reduced) 4.5f else i * 3.7f + 0.8f) * b.cell
                stage.featherClip(c, "land_dust", dust.frameAt(age), x - size / 2,
                    b.y + h - 0.74f * height, size, height, if (reduced) 100 else 225)
            }
        }
        // Smoke spans the well plus SPILL on each side, fading from alpha 90.
        if (!reduced && age < 0.55f) stage.art?.clip("smoke")?.let {
            val spill = SPILL * b.cell
            stage.featherClip(c, "smoke", it.frameAt(age), b.x - spill,
                b.y + h - 2.2f * b.cell, w + spill * 2, b.cell * 3.3f, ((1 - age / 0.55f) * 90).toInt())
        }
        val label = collapseLabels[seatColor[s]] ?: return
        // Fades over the last 0.25 s; age 1.0 gives 0.4.
        val alpha = min(1f, (1.1f - age) / 0.25f)
        // The label is 8 cells wide, with the same pop wobble as bubbles unless reduced.
        val scale = b.cell * 8 * if (reduced) 1f else {
            1 + sin(min(1f, 4 * age) * PI * 3).toFloat() * exp(-age * 5).toFloat() * 0.24f
        }
        // Height derived from the label bitmap's aspect ratio.
        val ar = label.height * scale / label.width
        stage.rect.set(b.x + w / 2 - scale / 2, b.y + h * 0.27f - ar / 2,
            b.x + w / 2 + scale / 2, b.y + h * 0.27f + ar / 2)
        stage.paint.alpha = (alpha * 255).toInt()
        c.drawBitmap(label, null, stage.rect, stage.paint)
        stage.paint.alpha = 255
    }

    /**
     * Maps t within [a, b] to 0..1. Ease 0 is smoothstep, 1 quadratic, 2 exponential out and 3 an
     * overshooting back-out; for example, ease 3 at p = 0.8 gives about 1.047.
     */
    private fun beat(t: Float, a: Float, b: Float, ease: Int = 0): Float {
        val p = ((t - a) / (b - a)).coerceIn(0f, 1f)
        return when (ease) {
            1 -> p * p
            2 -> if (p >= 1f) 1f else (1f - 2f.pow(-10 * p))
            3 -> 1f + (p - 1f).pow(3) * 2.70158f + (p - 1f).pow(2) * 1.70158f
            else -> p * p * (3 - 2 * p)
        }
    }

    /** Maps a panel-local point through the seat's rotation around its centre. */
    private fun panelPoint(b: BrickSeatLayer, xx: Float, yy: Float, out: FloatArray) {
        // The seat angle is in degrees and converted to radians for the rotation.
        val a = b.angle * PI / 180
        val cx = b.x + b.cell * 4.5f; val cy = b.y + 9 * b.cell
        val dx = (xx - cx).toDouble(); val dy = (yy - cy).toDouble()
        out[0] = (cx + cos(a) * dx - sin(a) * dy).toFloat()
        out[1] = (cy + dx * sin(a) + dy * cos(a)).toFloat()
    }

    /** Writes the thrown power's position at age [t] into [point] and returns
     *  its eased progress along the arc. */
    private fun throwPoint(a: BrickSeatLayer, b: BrickSeatLayer, s: Sprite, t: Float): Float {
        // The slot point sits below the well, at column slot × 3.15 + 1.35 cells and 20.85 cells
        // down.
        panelPoint(a, a.x + (s.x * 3.15f + 1.35f) * a.cell, a.y + a.cell * 20.85f, point)
        val slotX = point[0]; val slotY = point[1]
        // The launch point is beside the well, at (11.2, 17.3) cells.
        panelPoint(a, a.x + a.cell * 11.2f, a.y + a.cell * 17.3f, point)
        var fromX = point[0]; var fromY = point[1]
        panelPoint(b, b.x + b.cell * 4.5f, b.y + b.cell * 9f, point)
        var toX = point[0]; var toY = point[1]
        // For the first 0.18 s the icon springs from slot to launch point with overshoot; progress
        // stays 0.
        if (t < 0.18f) {
            val k = beat(t, 0f, 0.18f, 3)
            point[0] = slotX + (fromX - slotX) * k; point[1] = slotY + (fromY - slotY) * k
            return 0f
        }
        // Self throws hop to their own centre by 0.48 s, with a 132-pixel arch.
        if (s.from == s.seat) {
            val k = beat(t, 0.18f, 0.48f)
            point[0] = fromX + (toX - fromX) * k
            point[1] = fromY + (toY - fromY) * k - sin(k * PI).toFloat() * 132f
            return k
        }
        // A bounced flight switches to the return leg at 0.85 s and reaches the sender at 1.4 s.
        val returning = s.bounce && t >= 0.85f
        val k = beat(t, if (returning) 0.85f else 0.3f, if (returning) 1.4f else 0.85f, 1)
        // The quadratic progress is passed through an exponential ease-out.
        val eased = if (k >= 1f) 1f else 1f - 2f.pow(-10 * k)
        if (returning) {
            // A bounced shot flies from the target back to the sender's centre.
            panelPoint(a, a.x + a.cell * 4.5f, a.y + a.cell * 9f, point)
            fromX = toX; fromY = toY
            toX = point[0]; toY = point[1]
        }
        val dx = toX - fromX
        val lift = abs(dx) * 0.43f + 78f
        // The peak is lifted by 0.43 × the horizontal distance plus 78, and never set above y =
        // 78.
        val peakY = max(78f, min(fromY, toY) - lift)
        point[0] = fromX + dx * eased
        val rest = 1 - eased
        // A quadratic Bézier whose control point 2·peak − mid makes the curve pass exactly through
        // peakY at eased 0.5.
        point[1] = rest.pow(2) * fromY + 2 * eased * rest * (peakY * 2 - (fromY + toY) / 2) + eased * eased * toY
        return eased
    }

    private fun flight(c: Canvas, stage: BrickStage, state: BrickScreen.Play, e: Sprite, t: Float, reduced: Boolean) {
        // Senders outside the first four seats are not drawn.
        if (e.from !in state.seats.indices || e.from > 3) return
        val throwBoard = stage.seats[e.from]; val target = stage.seats[e.seat]
        if (!throwBoard.visible || !target.visible) return
        val self = e.from == e.seat
        // Arrival time: 0.48 s for self throws, 1.4 s for bounces and 0.85 s otherwise.
        val landing = if (self) 0.48f else if (e.bounce) 1.4f else 0.85f
        // Delivered attacks only keep their stamp.
        val inFlight = !(e.attack && e.deliveredAt != Float.POSITIVE_INFINITY)
        // Also sets point, saved as cx, cy before later throwPoint calls overwrite it.
        val progress = throwPoint(throwBoard, target, e, t)
        val cx = point[0]; val cy = point[1]
        val trailColour = BRICK_LIGHT[state.seats[e.from].color.coerceIn(0, 3)]
        // For the first 0.3 s the sender's panel is outlined. Afterwards, panels whose centre is
        // within 6 cells of the icon glow in proportion to nearness.
        if (inFlight && t < landing) for (i in 0 until min(4, state.seats.size)) {
            val v = stage.seats[i]; val centre = v.x + v.cell * 4.5f
            val near = max(0f, 1f - abs(cx - centre) / (v.cell * 6))
            if (t < 0.3f && i == e.from || t >= 0.3f && near > 0f) {
                stage.paint.color = trailColour
                stage.paint.alpha = ((if (t < 0.3f) beat(t, 0f, 0.12f) * 0.8f else 0.65f * near) * 255).toInt()
                stage.paint.style = Paint.Style.STROKE; stage.paint.strokeWidth = 6f
                c.drawRect(v.x - v.cell * 0.9f, v.y - v.cell * 3.8f,
                    v.cell * 9.9f + v.x, v.cell * 21.2f + v.y, stage.paint)
                stage.paint.style = Paint.Style.FILL; stage.paint.alpha = 255
            }
        }
        // Two shrinking rings mark the lift-off from the slot during the first 0.22 s.
        if (inFlight && t < 0.22f) {
            val k = beat(t, 0f, 0.22f, 2)
            stage.paint.style = Paint.Style.STROKE; stage.paint.color = trailColour; stage.paint.strokeWidth = 4.8f
            stage.paint.alpha = ((1f - k * 0.8f) * 255).toInt()
            val fade = 1f - k
            ring(c, stage, cx, cy, (85 * fade + 24) * 1.2f)
            stage.paint.color = 0xffffffff.toInt(); stage.paint.alpha = (255 * fade).toInt()
            ring(c, stage, cx, cy, (55 * fade + 18) * 1.2f)
            stage.paint.alpha = 255; stage.paint.style = Paint.Style.FILL
        }
        // The attacker banner shows only for throws at another seat, from 0.12 to 0.45 s.
        if (inFlight && !self && t >= 0.12f && t < 0.45f) {
            // Attacker banner slides in across the sender's well and out again.
            val reveal = beat(t, 0.12f, 0.23f, 2); val settle = beat(t, 0.32f, 0.45f, 1)
            // The banner slides toward the target's side.
            val sign = if (e.seat > e.from) 1 else -1
            val plateWidth = throwBoard.cell * 11
            val plateHeight = throwBoard.cell * 5
            val left = throwBoard.x - throwBoard.cell; val top = throwBoard.y + throwBoard.cell * 3
            c.save(); c.clipRect(throwBoard.x - throwBoard.cell,
                throwBoard.y - throwBoard.cell * 3.8f, throwBoard.x + throwBoard.cell * 10,
                throwBoard.y + throwBoard.cell * 21.2f)
            // With sign 1 the offset goes from −plateWidth to 0 as it reveals, then to +plateWidth
            // as it settles out.
            c.translate(sign * ((1 - reveal) * -plateWidth + settle * plateWidth), 0f); c.skew(0f, -0.16f)
            stage.box(c, left, top, plateWidth, plateHeight,
                BRICK_LIGHT[state.seats[e.from].color.coerceIn(0, 3)], 0f)
            stage.paint.color = 0xff0a0a4a.toInt(); stage.paint.style = Paint.Style.STROKE
            stage.paint.strokeWidth = 6f
            val right = left + plateWidth; val bottom = top + plateHeight
            c.drawRect(left, top, right, bottom, stage.paint)
            stage.paint.style = Paint.Style.FILL
            c.save(); c.clipRect(left, top, right, bottom)
            // Diagonal stripes, every third one dark.
            for (i in 0..19) {
                val dark = i % 3 == 0
                stage.paint.color = if (dark) 0xff0a0a4a.toInt() else 0x55ffffff
                stage.paint.strokeWidth = if (dark) 4.8f else 2.4f
                val x = left + i * plateWidth / 20
                c.drawLine(x, top, x - 84f, bottom, stage.paint)
            }
            stage.paint.color = 0x440a0a4a
            for (x in 0..9) for (y in 0..3)
                c.drawCircle(left + x * plateWidth / 10,
                    top + y * plateHeight / 4, 2.4f, stage.paint)
            c.restore()
            stage.facePlate(c, state.seats[e.from].fighter, "evil",
                left + 0.1f * plateHeight, top + 0.06f * plateHeight, plateHeight * 0.88f, 6f)
            val pop = bubblePop(reveal, reduced)
            c.save()
            val textX = plateWidth * 0.64f
            c.translate(left + textX, top + 0.55f * plateHeight); c.scale(pop, pop)
            label(c, stage, e.power, state.seats[e.from].color, 0f, 0f, throwBoard.cell * 0.9f,
                2 * (textX - plateHeight * 0.98f - throwBoard.cell * 0.2f))
            c.restore(); c.restore()
        }
        // A pulse at the launch point from 0.18 to 0.38 s.
        if (inFlight && t >= 0.18f && t < 0.38f) {
            panelPoint(throwBoard, throwBoard.x + throwBoard.cell * 11.2f, throwBoard.y + throwBoard.cell * 17.3f, point)
            val ox = point[0]; val oy = point[1]
            val pulse = beat(t, 0.18f, 0.38f, 2)
            stage.paint.style = Paint.Style.STROKE; stage.paint.color = trailColour
            stage.paint.strokeWidth = 4.8f
            val fade = 1f - pulse
            stage.paint.alpha = (255 * fade).toInt()
            ring(c, stage, ox, oy, (18f + 100f * pulse) * 1.2f)
            stage.animation(c, "hit_burst", t - 0.18f, ox - throwBoard.cell * 2,
                oy - throwBoard.cell * 2, throwBoard.cell * 4, throwBoard.cell * 4)
            stage.paint.alpha = 255
            // Sparks radiating from the launch point.
            for (i in 0..4) {
                // Five sparks spaced 2.4 radians apart.
                val a = i * 2.4
                stage.paint.strokeWidth = 3.6f * fade
                stage.paint.color = if (i % 2 == 1) trailColour else 0xffffffff.toInt()
                c.drawLine(ox + cos(a).toFloat() * pulse * 36f, oy + sin(a).toFloat() * pulse * 36f,
                    ox + cos(a).toFloat() * pulse * 114f, oy + sin(a).toFloat() * pulse * 114f, stage.paint)
            }
            stage.paint.alpha = 255; stage.paint.style = Paint.Style.FILL
        }
        if (inFlight && t < landing) { // trail ribbon, ghost icons, speed lines, then the leading icon
            var points = 0
            for (i in 0 until 15) {
                // Fifteen samples 0.009 s apart, oldest first.
                val tt = t - (14 - i) * 0.009f
                // Skips samples before the arc starts, and outbound samples once returning, so the
                // ribbon never joins the two legs.
                if (tt < 0.3f || e.bounce && t >= 0.85f && tt < 0.85f) continue
                throwPoint(throwBoard, target, e, tt)
                trailX[points] = point[0]; trailY[points] = point[1]; points++
            }
            stage.paint.xfermode = additive
            // A wide coloured pass, then a narrow white core, both drawn additively.
            repeat(2) { pass ->
                ribbon.reset()
                // Walks along one edge, then back along the other, forming a closed outline.
                for (side in 0 until 2) for (i in 0 until points) {
                    val idx = if (side == 0) i else points - 1 - i
                    val prev = max(0, idx - 1)
                    val last = points - 1
                    val next = min(last, idx + 1)
                    val dx = trailX[next] - trailX[prev]; val dy = trailY[next] - trailY[prev]
                    val len = hypot(dx, dy).coerceAtLeast(1e-3f)
                    val offset = if (pass == 0) 21.6f else 6f
                    // The ribbon narrows toward the tail; with 15 points, idx 7 gives about 0.57
                    // of full width.
                    val taper = if (points < 2) 0f else (idx.toFloat() / last).pow(0.8f)
                    val magnitude = offset * taper * (if (side == 0) 1 else -1)
                    val x = trailX[idx] - dy / len * magnitude; val y = trailY[idx] + dx / len * magnitude
                    if (side == 0 && i == 0) ribbon.moveTo(x, y) else ribbon.lineTo(x, y)
                }
                ribbon.close(); stage.paint.style = Paint.Style.FILL
                stage.paint.color = if (pass == 0) BRICK_LIGHT[state.seats[e.from].color.coerceIn(0, 3)] else 0xffffffff.toInt()
                c.drawPath(ribbon, stage.paint)
            }
            stage.paint.xfermode = null
            for (i in 3 downTo 1) {
                val tt = t - 0.035f * i; if (tt < 0.3f) continue
                throwPoint(throwBoard, target, e, tt)
                // Ghost icons spin at 16 radians per second, converted to degrees.
                c.save(); c.translate(point[0], point[1]); c.rotate(tt * 16 * 180f / 3.1415927f)
                stage.icon(c, e.power, -32.4f, -32.4f, 64.8f, false, ((1f - i / 4f) * 0.28f * 255).toInt(), true)
                c.restore()
            }
            for (i in 0 until 4) {
                val tt = t - 0.035f - 0.025f * i; if (tt < 0.3f) continue
                throwPoint(throwBoard, target, e, tt)
                val width = (3f + sin(19 * t + i) * 2) * 1.2f
                stage.paint.color = 0xffffffff.toInt(); stage.paint.strokeWidth = 2.4f
                c.drawLine(point[0] - width, point[1] + i * 8.4f, point[0] + width, point[1] + i * 8.4f, stage.paint)
            }
            // The leading icon turns 2.5 times between launch and arrival, squashed horizontally
            // from 0.18 to 0.25 s.
            c.save(); c.translate(cx, cy); c.rotate(beat(t, 0.18f, landing) * 360 * 2.5f)
            if (t > 0.18f && t < 0.25f) c.scale(1.8f, 1f)
            // 69.6 px at the ends, 88.8 px mid-flight.
            val icon = (58 + sin(progress * PI).toFloat() * 16) * 1.2f
            stage.icon(c, e.power, -icon / 2, -icon / 2, icon, false, glow = true); c.restore()
        }
        // A hexagon and the no u label at the target while the shot bounces back, from 0.85 to
        // 1.12 s.
        if (inFlight && e.bounce && t >= 0.85f && t < 1.12f) {
            panelPoint(target, target.x + target.cell * 4.5f, target.y + target.cell * 9f, point)
            val k = beat(t, 0.85f, 1.12f); val size = (75 + 30 * k) * 1.2f
            ribbon.reset()
            repeat(6) {
                val a = it * PI / 3
                val x = point[0] + cos(a).toFloat() * size
                val y = point[1] + sin(a).toFloat() * size
                if (it == 0) ribbon.moveTo(x, y) else ribbon.lineTo(x, y)
            }
            ribbon.close(); stage.paint.color = BRICK_LIGHT[state.seats[e.seat].color.coerceIn(0, 3)]
            val fade = 1f - k * 0.8f
            stage.paint.alpha = ((if (reduced) 0.27f else 0.6f) * fade * 255).toInt()
            c.drawPath(ribbon, stage.paint)
            val alpha = (fade * 255).toInt()
            stage.paint.color = 0xffffffff.toInt(); stage.paint.alpha = alpha
            stage.paint.style = Paint.Style.STROKE; stage.paint.strokeWidth = 7.2f
            c.drawPath(ribbon, stage.paint); stage.paint.style = Paint.Style.FILL; stage.paint.alpha = 255
            stage.paint.alpha = alpha
            noULabel[state.seats[e.seat].color.coerceIn(0, 3)]?.let { b ->
                val pop = bubblePop(k, reduced)
                c.save(); c.translate(point[0], point[1]); c.scale(pop, pop)
                c.drawBitmap(b, -b.width / 2f, -b.height / 2f, stage.paint); c.restore()
            }
        }
        stage.paint.alpha = 255
        // A bounced shot stamps on the sender's well.
        val stamp = if (e.bounce) throwBoard else target
        // Attack flights count from the actual delivery; help throws count from their scheduled
        // arrival.
        val stampAt = if (e.attack) stage.seconds - e.deliveredAt else t - landing
        // The stamp lasts 0.27 s for self throws and 0.35 s otherwise; delivered() set the
        // sprite's life to end with it.
        if (stampAt >= 0f && stampAt < if (self) 0.27f else 0.35f) {
            panelPoint(stamp, stamp.x + stamp.cell * 4.5f, stamp.y + stamp.cell * 9f, point)
            c.save(); c.translate(point[0], point[1]); c.rotate(-6.8754935f)
            val pop = beat(stampAt, 0f, 0.14f, 3); c.scale(pop, pop)
            stage.icon(c, e.power, -50.4f, -93.6f, 100.8f)
            val owner = state.seats[if (e.bounce) e.from else e.seat]
            label(c, stage, e.power, owner.color, 0f, 48f, stamp.cell * 1.05f)
            stage.rect.set(-63.6f, -106.8f, 63.6f, 20.4f)
            stage.paint.color = 0xffffffff.toInt(); stage.paint.style = Paint.Style.STROKE
            stage.paint.strokeWidth = 4.8f
            // The arc runs clockwise from the top, sweeping the fraction stampAmount returns.
            c.drawArc(stage.rect, -90f, stampAmount(owner, e.power, stampAt) * 360f, false, stage.paint)
            stage.paint.style = Paint.Style.FILL
            c.restore()
            // The sent tag appears above the sender's stash slot.
            if (!self) {
                panelPoint(throwBoard, throwBoard.x + (e.x * 3.15f + 1.35f) * throwBoard.cell,
                    throwBoard.y + throwBoard.cell * 20.85f, point)
                sentLabel[state.seats[e.from].color.coerceIn(0, 3)]?.let { b ->
                    c.drawBitmap(b, point[0] - b.width / 2f, point[1] - 66f - b.height / 2f, null)
                }
            }
        }
    }

    /**
     * A wobble that overshoots and settles; at t = 0.125 it gives about 0.87.
     */
    private fun bubblePop(t: Float, reduced: Boolean): Float {
        return if (reduced) 1f else 1 + sin(min(1f, t * 4f) * PI * 3).toFloat() *
            exp(-t * 5).toFloat() * 0.24f
    }

    /**
     * When the owner has an active mod for this power, the fraction is its remaining frames over
     * duration × 60; for example, 300 frames of a 10 s power gives 0.5. Otherwise it falls
     * linearly with age.
     */
    private fun stampAmount(s: SeatFrame, power: Int, age: Float): Float {
        val i = when (power) { 1 -> 0; 2 -> 1; 3 -> 2; 5 -> 3; 9 -> 4; 11 -> 5; 14 -> 6; else -> -1 }
        return if (i >= 0 && s.mods[i] > 0) (s.mods[i] / (DURATIONS[power] * 60f)).coerceIn(0f, 1f)
        else (1f - age / DURATIONS[power]).coerceIn(0f, 1f)
    }

    private fun label(c: Canvas, stage: BrickStage, power: Int, color: Int, x: Float, y: Float, content: Float, width: Float = Float.MAX_VALUE) {
        val bitmap = attackLabels[color.coerceIn(0, 3) * 19 + power] ?: return
        // Scale is relative to the 29.16 render size, never below 28 / 29.16; a content of 58.32
        // doubles it.
        val scale = max(28f, content) / 29.16f
        // Over-wide labels are squeezed horizontally to the width limit.
        val w = min(bitmap.width * scale, width)
        stage.rect.set(x - w / 2, y - bitmap.height * scale / 2, x + w / 2, y + bitmap.height * scale / 2)
        c.drawBitmap(bitmap, null, stage.rect, stage.paint)
    }

    private fun spillClip(c: Canvas, b: BrickSeatLayer) {
        val cz = b.cell
        // The effect area reaches 1.6 cells to each side, 2.4 cells above and 1.2 cells below the
        // well.
        c.clipRect(b.x - SPILL * cz, b.y - 2.4f * cz, b.x + 10.6f * cz, b.y + 19.2f * cz)
        // Keep the fighter's corner beside the well clear of effects.
        val goodX = if (b.faceLeft) b.x - 3.4f * cz else b.x + 9.2f * cz
        val goodY = b.y + 14.95f * cz
        // Removes a 3.8-cell square around the fighter corner.
        c.clipRect(goodX - 0.3f * cz, goodY - 0.3f * cz, goodX + cz * 3.5f, goodY + cz * 3.5f, Region.Op.DIFFERENCE)
    }

    private fun ring(c: Canvas, stage: BrickStage, x: Float, y: Float, radius: Float) {
        c.save()
        c.rotate(-17.188734f, x, y)
        // A flattened ellipse, 0.55 as tall as wide, tilted about 17 degrees.
        val h = 0.55f * radius
        stage.rect.set(x - radius, y - h, x + radius, y + h)
        c.drawOval(stage.rect, stage.paint)
        c.restore()
    }

    /**
     * Recycles every cached bitmap and clears font, so the next prepare() rebuilds them all.
     */
    fun release() {
        for (i in sentLabel.indices) { sentLabel[i]?.recycle(); sentLabel[i] = null }
        for (i in noULabel.indices) { noULabel[i]?.recycle(); noULabel[i] = null }
        for (i in bubbles.indices) { bubbles[i]?.recycle(); bubbles[i] = null }
        for (i in collapseLabels.indices) { collapseLabels[i]?.recycle(); collapseLabels[i] = null }
        for (i in signatureLabels.indices) { signatureLabels[i]?.recycle(); signatureLabels[i] = null }
        for (i in attackLabels.indices) { attackLabels[i]?.recycle(); attackLabels[i] = null }
        font = null
    }
}
