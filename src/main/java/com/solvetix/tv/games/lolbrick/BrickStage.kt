/*
 * Drives a four-seat falling-block party game on an Android Canvas at a fixed 1920 by 1080 layout,
 * turning snapshots of game state into drawn frames and timed effects. update() takes each new
 * BrickScreen and compares it with the previous one to fire effects, track hot streaks, time the
 * showdown and build end results. prepareSnapshot() then hands the state to the seat layers,
 * effects and hangar, and redraws the cached text overlay. frame() advances the shared seconds
 * clock and watches frame time to switch reduced effects, and draw() paints everything in a fixed
 * order. The helper drawing methods share one Paint and one RectF, and those that change alpha,
 * colour filter or blend mode set it back before returning.
 */
package com.solvetix.tv.games.lolbrick

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import kotlin.math.sin

class BrickStage {
    /**
     * Setting new art invalidates every seat and rebuilds the snapshot, which also reloads the
     * text renderers when the art's font differs.
     */
    var art: BrickArt? = null
        set(value) { field = value; invalidate() }
    /**
     * Set by frame() from measured frame times and passed to effects.event, so effects can be
     * scaled down while frames run slow.
     */
    var reduced = false
        private set
    /**
     * Copy of the calm flag from the latest draw() call, read by icon() and by positionSeat() when
     * End arrives.
     */
    private var calmFrame = false
    /**
     * Number of live entries at the front of pendingEffects; slots past it are null.
     */
    private var pendingCount = 0
    /**
     * Fixed queue of effects whose tick is ahead of the current Play tick; it holds at most 64,
     * and event() fires any overflow at once instead.
     */
    private val pendingEffects = arrayOfNulls<BrickFx>(64)
    /**
     * Stage clock in seconds, advanced only by frame(); every timestamp field here (lastClear,
     * showdownAt, endingAt, pickLockAt) is on this clock.
     */
    var seconds = 0f; private set
    private var previousNanos = 0L
    /**
     * Exponential moving average of frame duration in nanoseconds, starting at one 60 Hz frame.
     */
    private var ema = 16_666_667.0
    private var slowTime = 0f
    private var fastTime = 0f
    var debugFrameMeter = false
    /**
     * hotSeats marks seats on a streak; pinOccupied is scratch space reused by setHot to tell the
     * pin pool which slots are taken.
     */
    private val hotSeats = BooleanArray(4)
    private val pinOccupied = BooleanArray(4)
    /**
     * Per seat, a four-slot ring of the times rows were cleared, starting far in the past so
     * unused slots never count as recent; hotCursor is the next slot to write, which after a write
     * is also the oldest entry.
     */
    private val hotRows = Array(4) { FloatArray(4) { -100f } }
    private val hotCursor = IntArray(4)
    /**
     * Time of each seat's last row clear; -100 means none, which frame() checks with > -99.
     */
    private val lastClear = FloatArray(4) { -100f }
    private val pinPool = BrickPinPool()
    internal fun cellFor(count: Int): Float = BrickDesign.cell(count)

    /**
     * Turning a seat hot needs the pin pool to grant a pin, given which seats already hold one; if
     * it refuses, the seat stays cold. Turning off skips the pool and always goes through.
     * Repeating the current value, or a seat outside 0..3, does nothing.
     */
    fun setHot(seat: Int, hot: Boolean) {
        if (seat !in 0..3 || hotSeats[seat] == hot) return
        for (index in 0..3) pinOccupied[index] = hotSeats[index] || seats[index].hasPin(seconds)
        if (hot && !pinPool.earn(seat, pinOccupied)) return
        hotSeats[seat] = hot
        seats[seat].setPin(hot, seconds, pinPool.picked[seat])
    }
    fun isHot(seat: Int): Boolean = seat in 0..3 && hotSeats[seat]

    /**
     * Every cache ever published is kept here so release() can free the old ones as well as the
     * current icons.
     */
    private val iconCaches = mutableListOf<BrickIcons>()

    // Briefly inverts, then boosts contrast, right after a launch on this seat.
    fun beginLaunchFilter(c: Canvas, seat: Int, x: Float, y: Float, w: Float, h: Float, calm: Boolean): Boolean {
        // Returns true only when it saved a layer, so the caller must restore the canvas exactly
        // then. Ages below 0.022 s get the inverted filter, 0.022 up to 0.032 s the contrast
        // filter, and any other age, or calm mode, no layer.
        val age = effects.launchAge(seat, seconds)
        if (calm || age < 0f || age >= 0.032f) return false
        filterPaint.colorFilter = if (age < 0.022f) inverted else contrast
        c.saveLayer(x, y, x + w, y + h, filterPaint)
        return true
    }
    var iconSource: BrickArt? = null
    /**
     * True only when the current icon cache reports a match for this art; with no cache it is
     * false.
     */
    fun hasIconsFor(art: BrickArt): Boolean = icons?.matches(art) == true
    fun publishIcons(cache: BrickIcons) { iconCaches += cache; icons = cache }

    /**
     * Marks the overlay for redraw and invalidates every seat layer before rebuilding, so the next
     * frame repaints everything.
     */
    fun invalidate() { overlayDirty = true; for (seat in seats) seat.invalidate(); prepareSnapshot() }

    /**
     * Pushes the current screen into the seat layers, effects and hangar, then brings the cached
     * overlay up to date; it runs from init, invalidate() and the end of update().
     */
    private fun prepareSnapshot() {
        // Identity check on the Typeface: both text renderers are released and rebuilt with the
        // new font, or bold default when the art has none, and seats and overlay are invalidated
        // because their text was drawn with the old one.
        if (font !== (art?.font)) {
            font = art?.font
            text.release()
            text = BrickText(font ?: Typeface.DEFAULT_BOLD)
            pickText.release()
            pickText = BrickText(font ?: Typeface.DEFAULT_BOLD, true)
            for (seat in seats) seat.invalidate()
            overlayDirty = true
        }
        (screen as? BrickScreen.Play)?.let { state ->
            val count = minOf(state.seats.size, 4)
            for (seat in 0 until count) {
                seats[seat].cell = BrickDesign.cell(count, seat)
                effects.seatColor[seat] = state.seats[seat].color.coerceIn(0, 3)
                seats[seat].prepare(state.seats[seat], state.solo, text, this, seat)
            }
            effects.prepare(art)
            hangar.prepare(art, count)
        }
        (screen as? BrickScreen.End)?.let { state ->
            effects.prepare(art)
            val count = minOf(endFrames.size, 4)
            hangar.prepare(art, count)
            for (seat in 0 until count) {
                seats[seat].cell = BrickDesign.cell(count, seat)
                seats[seat].prepare(endFrames[seat], state.solo, text, this, seat)
            }
        }
        // Keep a copy of the warning overlay for the loading screen.
        if (loadingOverlay == null) {
            // Draws the warning screen into the shared overlay bitmap and copies it, then marks
            // the overlay dirty so the next line redraws the game overlay over the same bitmap.
            // This happens once, since loadingOverlay is kept until release().
            ensureOverlay(true)
            loadingOverlay = overlay!!.copy(Bitmap.Config.ARGB_8888, false)
            overlayDirty = true
        }
        ensureOverlay(false)
    }

    /**
     * Order matters: comparisons against the old screen happen before screen is replaced, queued
     * effects are flushed against the new tick after that, and prepareSnapshot() runs last so the
     * layers see the final endFrames and flags.
     */
    fun update(value: BrickScreen) {
        val old = screen
        if (value is BrickScreen.Play) {
            val previousState = old as? BrickScreen.Play
            if (previousState != null) {
                val next = value
                // Only seats present in both states are compared, capped at four.
                for (seat in 0 until minOf(next.seats.size, previousState.seats.size, 4)) {
                    val previous = previousState.seats[seat]
                    val current = next.seats[seat]
                    effects.observe(seat, previous, current)
                    // Stack height, from the topmost filled cell of the 9-wide grid.
                    val occupied = current.grid.indexOfFirst { it > 0 }.takeIf { it >= 0 }?.let { 18 - it / 9 } ?: 0
                    // Example for the height above: a first filled cell at index 100 is in row 11,
                    // so the height is 18 minus 11, which is 7; an empty grid gives 0. A clear
                    // writes one ring slot per row crossed, at most four per update.
                    if (current.rows > previous.rows) {
                        lastClear[seat] = seconds
                        for (crossed in 0 until minOf(4, current.rows - previous.rows)) {
                            hotRows[seat][hotCursor[seat]] = seconds
                            hotCursor[seat] = (hotCursor[seat] + 1) % 4
                        }
                        // The slot now under the cursor is the oldest of the last four clears, so
                        // this asks for four rows cleared within 20 s while the stack is 9 rows or
                        // lower. Example: clears at 1, 5, 9 and 12 s leave 1 s under the cursor;
                        // 12 minus 1 is 11, so the seat turns hot.
                        if (occupied <= 9 && seconds - hotRows[seat][hotCursor[seat]] <= 20f) setHot(seat, true)
                    }
                    // A streak ends when the seat is out, its stack passes 12 rows, or 30 s pass
                    // without a clear.
                    if (!current.alive || occupied > 12 || seconds - lastClear[seat] >= 30f) setHot(seat, false)
                    // The last live grid is captured before the knockout effect, so the grid can
                    // still be shown after the seat goes out.
                    if (previous.alive && !current.alive) { effects.capture(seat, previous.grid); effects.knockout(seat, seconds) }
                    if (!previous.alive && current.alive) effects.help(seat, seconds)
                    if (!previous.danger && current.danger) effects.bubble(seat, "oh no", seconds)
                    if (current.charge >= 15 && previous.charge < 15) effects.bubble(seat, "yeah", seconds)
                }
            } else {
                // First Play state after another screen: streak tracking is reset, and observing
                // each seat against itself gives effects a baseline without firing changes.
                val next = value
                for (seat in 0 until minOf(next.seats.size, 4)) {
                    setHot(seat, false); hotRows[seat].fill(-100f); hotCursor[seat] = 0; lastClear[seat] = -100f
                    effects.observe(seat, next.seats[seat], next.seats[seat])
                }
            }
            val next = value
            // A showdownAt of -100 on a fresh Play makes positionSeat treat the slide as already
            // finished; otherwise the slide starts now. The finalists are the first two alive
            // seats in seat order.
            if (next.showdown && previousState?.showdown != true) {
                showdownAt = if (previousState == null) -100f else seconds
                var count = 0
                for (seat in 0 until minOf(next.seats.size, 4)) if (next.seats[seat].alive && count < 2) { finalists[count] = seat; count++ }
            }
            // For Play, the overlay is redrawn only when a field it shows changes; for any other
            // screen, an unequal state redraws it.
            if (previousState == null || previousState.showdown != value.showdown || previousState.showdownCountdown != value.showdownCountdown ||
                previousState.squeezeSecs != value.squeezeSecs || previousState.secs != value.secs ||
                previousState.level != value.level || previousState.countdown != value.countdown || previousState.solo != value.solo) overlayDirty = true
        } else if (old != value) overlayDirty = true
        // Record when each pick seat locks in.
        if (value is BrickScreen.Pick && old is BrickScreen.Pick) {
            val previousState = old
            val currentState = value
            for (seat in 0 until minOf(currentState.seats.size, previousState.seats.size, 4)) {
                // Stamps only the moment a seat goes from unlocked to locked.
                if (currentState.seats[seat].locked && !previousState.seats[seat].locked) pickLockAt[seat] = seconds
            }
        }
        // On entering End, the seats are posed once from the last Play state, and the final frames
        // are observed against it so late changes still raise effects.
        if (value is BrickScreen.End && old !== value) {
            endingAt = seconds
            val expected = old as? BrickScreen.Play
            for (seat in 0 until minOf(expected?.seats?.size ?: 0, 4)) positionSeat(expected!!, seat, calmFrame)
            // Without frames in the End state the last Play seats are used; with neither, the list
            // is empty and the boards are built from the result lines below.
            val frames = value.frames.ifEmpty { expected?.seats ?: emptyList() }
            if (expected != null) for (seat in 0 until minOf(frames.size, expected.seats.size, 4)) effects.observe(seat, expected.seats[seat], frames[seat])
            // End boards take the final results; only a winner outside solo stays alive and happy.
            endFrames = if (frames.isNotEmpty()) frames.map { frame ->
                val line = value.lines.firstOrNull { it.player.id == frame.player.id }
                SeatFrame(frame.player, frame.color, frame.fighter, frame.grid, frame.powers, frame.shape, frame.turn, frame.px, frame.py,
                    frame.landY, frame.piecePower, frame.piecePowerBlock, frame.next, line?.score ?: frame.score,
                    line?.rows ?: frame.rows, line?.place ?: frame.place, line?.place == 1 && !value.solo, frame.away,
                    frame.danger, frame.shield, frame.stash, frame.charge, frame.mods, if (line?.place == 1) "happy" else "out",
                    frame.ceiling, frame.collapse, frame.collapseUsed)
            } else value.lines.take(4).map { line -> SeatFrame(line.player, line.color, line.fighter, IntArray(162), IntArray(162) { -1 }, 0, 0, 0, -5, -5, -1, 0, 0, line.score, line.rows, line.place, line.place == 1 && !value.solo, false, false, false, IntArray(0), 0, IntArray(Mod.entries.size), if (line.place == 1) "happy" else "out") }
            // A synthetic Play state lets the hangar and effects keep drawing on the end screen;
            // its tick comes from the End state when it has frames, else from the last Play state,
            // else 0.
            endPlay = BrickScreen.Play(if (value.frames.isNotEmpty()) value.tick else expected?.tick ?: 0, 0, 0, expected?.level ?: 0, value.solo, endFrames, expected?.showdown == true, 0, expected?.squeezeSecs ?: 0)
            // Without a prior Play state, seats take the design positions with the same
            // alternating 2.5 degree tilt that positionSeat uses.
            if (expected == null) for (seat in endFrames.indices) { seats[seat].x = BrickDesign.x(endFrames.size, seat); seats[seat].y = BrickDesign.y(endFrames.size, seat); seats[seat].angle = if (seat % 2 == 0) -2.5f else 2.5f }
            // Seats alive in the last Play state but out in the results get the capture and
            // knockout effects here.
            for (seat in endFrames.indices) if (!endFrames[seat].alive) { val live = (old as? BrickScreen.Play)?.seats?.getOrNull(seat); if (live?.alive == true) { effects.capture(seat, frames[seat].grid); effects.knockout(seat, seconds) } }
        }
        if (value is BrickScreen.End && old !== value) {
            endOverlay?.recycle()
            // The results card is drawn once per End state into a full-screen bitmap, replacing
            // any earlier one; draw() shows it after 5 s.
            val bitmap = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888)
            val c = Canvas(bitmap)
            box(c, 240f, 120f, 1440f, 840f, 0xFF0A0A4A.toInt(), 32f)
            text.draw(c, if (value.solo) if (value.record) "new house record" else "game over" else "ur results", 960f, 210f, 68f, BRICK_SEATS[3], 1300)
            for (row in 0 until minOf(4, value.lines.size)) {
                val line = value.lines[row]
                // Rows are 155 px apart starting at y 340, with at most four lines.
                val y = 340f + row * 155f
                text.draw(c, "${line.place}", 330f, y, 64f, BRICK_SEATS[line.color.coerceIn(0, 3)], 100)
                text.draw(c, line.player.name, 740f, y, 44f, BRICK_DEEP[line.color.coerceIn(0, 3)], 650)
                text.draw(c, "${line.score} score", 1260f, y - 22f, 36f, 0xFF0A0A4A.toInt(), 420)
                text.draw(c, "${line.rows} rows", 1260f, y + 33f, 30f, 0xFF0A0A4A.toInt(), 420)
            }
            endOverlay = bitmap
        }
        screen = value
        // Release effects that were waiting for their tick; keep the rest in order.
        val tick = when (value) { is BrickScreen.Play -> value.tick; is BrickScreen.End -> value.tick; else -> null }
        if (tick != null) {
            // In-place compaction: effects due at or before the new tick fire in queue order,
            // later ones move to the front keeping their order, and the freed slots are nulled.
            var retained = 0
            for (index in 0 until pendingCount) pendingEffects[index]?.let { fx ->
                if (fx.tick <= tick) effects.event(fx.event, seconds, reduced)
                else pendingEffects[retained++] = fx
            }
            for (index in retained until pendingCount) pendingEffects[index] = null
            pendingCount = retained
        }
        // End passes no live flights, only the terminals.
        if (value is BrickScreen.Play) effects.reconcile(value.flights, value.flightTerminals, value.tick, seconds)
        if (value is BrickScreen.End) effects.reconcile(emptyList(), value.flightTerminals, value.tick, seconds)
        if (value is BrickScreen.Play && value.showdown && (old as? BrickScreen.Play)?.showdown != true) effects.freshWells()
        prepareSnapshot()
    }

    /**
     * Queues an effect only while in Play with its tick still ahead and room in the queue; in
     * every other case it fires now, so no effect is dropped.
     */
    fun event(fx: BrickFx) {
        val state = screen as? BrickScreen.Play
        if (state != null && fx.tick > state.tick && pendingCount < pendingEffects.size) pendingEffects[pendingCount++] = fx
        else effects.event(fx.event, seconds, reduced)
    }

    /**
     * The first call only records the timestamp. Later calls clamp the step to 0..0.1 s, so a long
     * stall moves the clock by at most a tenth of a second.
     */
    fun frame(nanos: Long) {
        if (previousNanos != 0L) {
            val dt = ((nanos - previousNanos) / 1_000_000_000f).coerceIn(0f, 0.1f)
            seconds += dt
            for (seat in 0 until 4) {
                // Ends streaks that go stale between state updates; seats that never cleared are
                // skipped.
                if (hotSeats[seat] && seconds - lastClear[seat] >= 30f && lastClear[seat] > -99f) setHot(seat, false)
            }
            // Smoothed frame time; a second of slow frames turns on reduced effects, four fast seconds turn them off.
            ema += ((nanos - previousNanos) - ema) * 0.06
            // Example: at a steady 16.67 ms average, one 40 ms frame lifts the average by about
            // 1.4 ms to 18.07 ms, still under the 20 ms line, so neither run is broken.
            if (ema > 20_000_000) { slowTime += dt; fastTime = 0f } else { fastTime += dt; slowTime = 0f }
            if (slowTime >= 1f) reduced = true
            if (fastTime >= 4f) reduced = false
        }
        // Faces follow the live Play seats, or the end frames on any other screen; on End, seats
        // still alive get the extra flag.
        val live = (screen as? BrickScreen.Play)?.seats ?: endFrames
        for (seat in 0 until minOf(live.size, 4)) seats[seat].updateFace(live[seat], seat, this, screen is BrickScreen.End && live[seat].alive)
        previousNanos = nanos
    }

    /**
     * Fills a rounded rectangle with the shared paint and leaves the paint colour set, so later
     * callers set their own.
     */
    fun box(c: Canvas, x: Float, y: Float, w: Float, h: Float, color: Int, radius: Float = 8f) {
        paint.color = color
        paint.style = Paint.Style.FILL
        rect.set(x, y, x + w, y + h)
        c.drawRoundRect(rect, radius, radius, paint)
    }

    /**
     * Draws nothing when there is no art or no image for the key; alpha goes back to 255
     * afterwards.
     */
    fun image(c: Canvas, key: String, x: Float, y: Float, w: Float, h: Float, alpha: Int = 255) {
        art?.image(key)?.let { bitmap ->
            rect.set(x, y, x + w, y + h)
            paint.alpha = alpha
            c.drawBitmap(bitmap, null, rect, paint)
            paint.alpha = 255
        }
    }

    /**
     * Same pattern for one frame of a sprite sheet, with the shared src Rect passed along to the
     * sheet.
     */
    fun clip(c: Canvas, key: String, frame: Int, x: Float, y: Float, w: Float, h: Float, alpha: Int = 255) {
        art?.clip(key)?.let { sheet ->
            rect.set(x, y, x + w, y + h)
            paint.alpha = alpha
            sheet.draw(c, frame, rect, paint, src)
            paint.alpha = 255
        }
    }

    fun featherClip(c: Canvas, key: String, frame: Int, x: Float, y: Float, w: Float, h: Float, alpha: Int = 255) =
        clip(c, key, frame, x, y, w, h, alpha)
    /**
     * The frame index comes from the sheet for the given age, looping or not.
     */
    fun animation(c: Canvas, key: String, age: Float, x: Float, y: Float, w: Float, h: Float, loop: Boolean = false, alpha: Int = 255) {
        val sheet = art?.clip(key) ?: return
        clip(c, key, sheet.frameAt(age, loop), x, y, w, h, alpha)
    }
    fun icon(c: Canvas, power: Int, x: Float, y: Float, size: Float, tile: Boolean = true, alpha: Int = 255, frozen: Boolean = false, glow: Boolean = false) {
        // With glow, the icons' radial glow sits behind the icon, reaching 30% past it on each side.
        if (glow) icons?.glow(c, x - size * 0.3f, y - size * 0.3f, size * 1.6f, alpha / 255f)
        // The spin frame advances 12 per second, or 4 in calm mode, wrapping at 32; frozen icons
        // hold frame 0.
        icons?.draw(c, power, x, y, size, tile, alpha, if (frozen) 0 else (seconds * if (calmFrame) 4f else 12f).toInt() % 32, calmFrame)
    }
    // Ambient hover: a small vertical bob that freezes in calm mode along with the spin.
    fun powerObject(c: Canvas, power: Int, cx: Float, cy: Float, s: Float, calm: Boolean, col: Int) {
        // Powers outside the key table, or with no spin clip in the art, draw nothing.
        if (power !in 0..POWER_SPIN_KEYS.lastIndex) return
        val key = POWER_SPIN_KEYS[power]
        if (art?.clip(key) == null) return
        // Bob amplitude is 6% of the size, and col shifts the phase so neighbouring objects don't
        // bob together.
        val bob = if (calm) 0f else sin(seconds * 2.4f + col * 1.3f) * s * 0.06f
        val y = cy + bob
        val shadow = s * 1.08f
        // The shadow oval spans 1.2 times the 1.08-scaled size across and sits below centre, 0.48
        // above and 0.72 below.
        rect.set(cx - shadow * 0.6f, y - shadow * 0.48f, cx + shadow * 0.6f, y + shadow * 0.72f)
        c.drawBitmap(powerShadow, null, rect, paint)
        // Staggered per seat so four feeds never turn in lockstep.
        val frame = ((seconds * if (calm) 3f else 12f) + col * 5).toInt() % 24
        // Example: at 2.0 s, col 1, not calm, the frame is (24 + 5) mod 24, which is 5.
        clip(c, key, frame, cx - shadow / 2, y - shadow / 2, shadow, shadow)
    }
    // Contain both axes, anchor the feet, and grey out fighters who are out.
    fun bodySprite(c: Canvas, fighter: Int, x: Float, feet: Float, h: Float, calm: Boolean, attack: Boolean = false, widthLimit: Float = Float.MAX_VALUE, out: Boolean = false, alpha: Int = 255, shadow: Boolean = true) {
        // Widths are in a 300 px tall source space: 171 for fighters 1 and 3, 170 for the rest.
        val sourceW = if (fighter == 1 || fighter == 3) 171f else 170f
        val cutoutW = sourceW * h / 300f
        // Ground shadow oval 84% of the cutout width, straddling the feet line.
        if (shadow) {
        paint.color = 0x400A0A4A
        val rx = cutoutW * 0.42f
        rect.set(x - rx, feet - h * 0.045f, x + rx, feet + h * 0.025f)
        c.drawOval(rect, paint)
        }
        paint.color = 0xFFFFFFFF.toInt()
        if (out) paint.colorFilter = grey
        val passiveAlpha = if (out) 140 else alpha
        val attacking = attack && !out
        val passiveKey = BODY_KEYS[fighter.coerceIn(0, 3)]
        val idle = art?.clip(IDLE_KEYS[fighter.coerceIn(0, 3)])
        if (attacking || idle == null) {
            val key = if (attacking) ATTACK_KEYS[fighter.coerceIn(0, 3)] else passiveKey
            // The colour filter is cleared on this early return too, so a grey filter never
            // carries over to later draws.
            val bitmap = art?.image(key) ?: run { paint.colorFilter = null; return }
            // The height is capped so the width stays within widthLimit. Example: h 300, a 170 by
            // 300 bitmap and widthLimit 100 give 300 times 100 over 170, about 176, so the body
            // draws about 100 wide.
            val drawH = minOf(h, bitmap.height * widthLimit / bitmap.width)
            val attackW = ATTACK_WIDTHS[fighter.coerceIn(0, 3)]
            val attackH = 320f
            // Attack art is scaled from its own width at 320 px tall; idle and still art use the
            // 300 px source width.
            val drawW = if (attacking) attackW * drawH / attackH else sourceW * drawH / 300f
            image(c, key, x - drawW * 0.5f, feet - drawH, drawW, drawH, passiveAlpha)
        } else {
            val drawH = minOf(h, idle.h * widthLimit / idle.w)
            val drawW = sourceW * drawH / 300f
            // Idle runs at 8 frames per second and holds frame 0 in calm mode.
            val frame = if (calm) 0 else (seconds * 8f).toInt() % idle.n
            clip(c, IDLE_KEYS[fighter.coerceIn(0, 3)], frame, x - drawW * 0.5f, feet - drawH, drawW, drawH, passiveAlpha)
        }
        paint.colorFilter = null
    }
    /**
     * An unknown mood falls back to frame 0 of the head sheet; the head is clipped to a rounded
     * square with a 10% corner radius over a dark fill.
     */
    fun facePlate(c: Canvas, fighter: Int, mood: String, x: Float, y: Float, size: Float, border: Float = size * 0.05f) {
        // rounded dark border behind the face
        box(c, x - border, y - border, size + border * 2, size + border * 2, 0xFF0A0A4A.toInt(), size * 0.1f + border)
        val frame = MOODS.indexOfFirst { it == mood }.coerceAtLeast(0)
        c.save()
        rect.set(x, y, x + size, y + size)
        faceClip.reset()
        faceClip.addRoundRect(rect, size * 0.1f, size * 0.1f, Path.Direction.CW)
        c.clipPath(faceClip)
        box(c, x, y, size, size, 0xFF131A44.toInt(), 0f)
        clip(c, HEAD_KEYS[fighter.coerceIn(0, 3)], frame, x, y, size, size)
        c.restore()
    }
    // Neutral outer ring, then a ring in the given colour, then the clipped face.
    fun faceBox(c: Canvas, fighter: Int, mood: String, x: Float, y: Float, size: Float, color: Int) {
        // The outer ring is 2.1 strokes deep and the coloured ring one stroke; each radius grows
        // with its inset so the corners stay concentric.
        val stroke = size * 0.055f
        val inset = stroke * 2.1f
        box(c, x - inset, y - inset, size + inset * 2, size + inset * 2, 0xFF0A0A4A.toInt(), size * 0.1f + inset)
        box(c, x - stroke, y - stroke, size + stroke * 2, size + stroke * 2, color, size * 0.1f + stroke)
        val frame = MOODS.indexOfFirst { it == mood }.coerceAtLeast(0)
        c.save()
        rect.set(x, y, x + size, y + size)
        faceClip.reset()
        faceClip.addRoundRect(rect, size * 0.1f, size * 0.1f, Path.Direction.CW)
        c.clipPath(faceClip)
        box(c, x, y, size, size, 0xFF131A44.toInt(), 0f)
        clip(c, HEAD_KEYS[fighter.coerceIn(0, 3)], frame, x, y, size, size)
        c.restore()
    }

    /**
     * One layer per seat, reused across Play, Pick and End.
     */
    val seats = Array(4) { BrickSeatLayer() }

    // In a showdown the two finalists slide into duel positions and the other
    // seats fly out sideways and are hidden.
    private fun positionSeat(state: BrickScreen.Play, index: Int, calm: Boolean) {
        val count = minOf(state.seats.size, 4)
        val layer = seats[index]
        // Smoothstep easing over 0.5 s. Example: 0.25 s after showdownAt, progress 0.5 gives t
        // 0.5; at 0.125 s, progress 0.25 gives t of about 0.156.
        val progress = if (calm) 1f else ((seconds - showdownAt) / 0.5f).coerceIn(0f, 1f)
        val t = progress * progress * (3f - 2f * progress)
        val normalCell = BrickDesign.cell(count, index)
        val normalX = BrickDesign.x(count, index)
        val normalY = BrickDesign.y(count, index)
        // 0 for the first finalist, 1 for the second, -1 for anyone else.
        val finalOrder = finalists[0].let { first -> if (index == first) 0 else if (index == finalists[1]) 1 else -1 }
        // Every call starts from the normal layout, so leaving the showdown restores the seats
        // without extra state.
        layer.x = normalX
        layer.y = normalY
        layer.cell = normalCell
        layer.scale = 1f
        layer.visible = true
        layer.angle = if (index % 2 == 0) -2.5f else 2.5f
        layer.faceLeft = state.showdown && finalOrder == 1
        if (state.showdown) {
            if (finalOrder >= 0) {
                // Finalists centre on x 528 or 1392, offset by 5.75 cells, and straighten from
                // their tilt as t grows; the second finalist faces left.
                val finalX = (if (finalOrder == 0) 528f else 1392f) - normalCell * 5.75f
                layer.x += (finalX - normalX) * t
                layer.scale = 1f
                layer.angle += (0f - layer.angle) * t
            } else {
                // Other seats slide 1100 px off their nearer side and are hidden at once.
                layer.x += (if (normalX < 960f) -1100f else 1100f) * t
                layer.visible = false
            }
        }
    }

    /**
     * Paint order is fixed: background, hangar base, smoke, hangar, screen content, frame meter,
     * cached overlay, results card, then the pick banner, so each later layer covers the earlier
     * ones.
     */
    fun draw(c: Canvas, calm: Boolean, loading: Boolean, pinups: Boolean = true) {
        calmFrame = calm
        c.drawColor(0xFF0A0A4A.toInt())
        // The loading screen shows only the warning copy and returns before anything else is
        // drawn.
        if (loading || screen === BrickScreen.Loading) {
            loadingOverlay?.let { c.drawBitmap(it, 0f, 0f, null) }
            return
        }
        hangar.drawBase(c)
        // Smoke plays forwards then backwards, screen-blended over the hangar.
        val smoke = art?.clip("smoke")
        if (smoke != null) {
            // Smoke ping-pongs at 14 fps. Example: with 10 frames the cycle is 18 steps, and step
            // 12 shows frame 18 minus 2 minus 12, which is 6.
            val frame = (seconds * 14f).toInt() % (smoke.n * 2 - 2).coerceAtLeast(1)
            paint.xfermode = screenBlend
            clip(c, "smoke", if (frame < smoke.n) frame else smoke.n * 2 - 2 - frame, 0f, 0f, 1920f, 1080f, 56)
            paint.xfermode = null
        }
        // The hangar gets the live Play state, the synthetic end state on End, or null.
        hangar.draw(c, seconds, calm, (screen as? BrickScreen.Play) ?: if (screen is BrickScreen.End) endPlay else null)
        when (val state = screen) {
            is BrickScreen.Play -> {
                val count = minOf(state.seats.size, 4)
                val crew = art?.image("crew")
                for (seat in 0 until count) {
                    positionSeat(state, seat, calm)
                    seats[seat].well(c, state.seats[seat], seat, this, calm, state.showdownCountdown > 0, pinups)
                }
                effects.draw(c, this, state, calm)
                // Crew art is scaled to 300 px tall, keeping its aspect ratio.
                if (crew != null) image(c, "crew", -74.4f, 780.00006f, crew.width * 300f / crew.height, 300f)
                // The banner shows while the countdown is 3 or more; the overlay draws 1 and 2 as
                // numbers.
                if (!state.showdown && state.countdown >= 3) {
                    c.save()
                    c.rotate(-5f, 960f, 470f)
                    image(c, "lets_go", -40f, 285f, 2000f, 365f)
                    c.restore()
                }
            }
            is BrickScreen.Pick -> drawBrickPick(c, this, state, calm)
            is BrickScreen.End -> {
                // End boards draw without pinups and pass whether the seat is still alive.
                for (seat in 0 until minOf(endFrames.size, 4)) seats[seat].well(c, endFrames[seat], seat, this, calm, false, false, endFrames[seat].alive)
                endPlay?.let { effects.draw(c, this, it, calm) }
            }
            else -> Unit
        }
        if (debugFrameMeter) {
            // Bar width is 5 px per millisecond of average frame time, capped at 300; 16.7 ms
            // gives about 83 px, drawn red while reduced.
            box(c, 16f, 1050f, (ema / 1_000_000.0 * 5).toFloat().coerceAtMost(300f), 8f,
                if (reduced) 0xFFFF6B8B.toInt() else 0xFF7BD84B.toInt(), 0f)
        }
        overlay?.let { c.drawBitmap(it, 0f, 0f, paint) }
        // The results card waits 5 s after entering End.
        if (screen is BrickScreen.End && seconds - endingAt >= 5f) endOverlay?.let { c.drawBitmap(it, 0f, 0f, null) }
        val pick = screen as? BrickScreen.Pick
        // Shown once every pick seat has locked; an empty seat list never shows it.
        if (pick != null && pick.seats.isNotEmpty() && pick.seats.all { it.locked }) {
            c.save()
            c.rotate(-5f, 960f, 526f)
            image(c, "lets_go", -96f, 324f, 2112f, 403.2f)
            c.restore()
        }
    }

    /**
     * Redraws only when marked dirty or when switching between warning and game content; the
     * bitmap is allocated once and cleared on each redraw.
     */
    private fun ensureOverlay(warningScreen: Boolean) {
        if (!overlayDirty && warning == warningScreen) return
        warning = warningScreen
        overlayDirty = false
        val bitmap = overlay ?: Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888).also { overlay = it }
        bitmap.eraseColor(0)
        val c = Canvas(bitmap)
        if (warningScreen) {
            box(c, 190f, 290f, 1540f, 500f, 0xFF20245D.toInt(), 30f)
            text.draw(c, "heads up", 960f, 400f, 100f)
            text.draw(c, "heads up: this game flashes a lot. calm effects is in settings.", 960f, 565f, 44f, 0xFF0A0A4A.toInt(), 1410)
            text.draw(c, "loading lolbrick", 960f, 700f, 34f)
            return
        }
        when (val state = screen) {
            is BrickScreen.Play -> {
                if (state.showdown) {
                    // During the showdown countdown a centred card shows the number; after it, the
                    // squeeze timer takes its place.
                    if (state.showdownCountdown > 0) {
                        box(c, 755f, 285f, 410f, 365f, 0xFF0A0A4A.toInt(), 24f)
                        text.draw(c, "final two", 960f, 355f, 62f, BRICK_SEATS[3], 370)
                        text.draw(c, state.showdownCountdown.toString(), 960f, 500f, 180f, BRICK_SEATS[3], 350)
                    } else text.draw(c, "squeeze in ${state.squeezeSecs}", 960f, 235f, 38f, 0xFF0A0A4A.toInt(), 390)
                }
                if (!state.showdown && state.countdown in 1..2) text.draw(c, "${state.countdown}", 960f, 475f, 180f)
                if (state.solo) text.draw(c, "house record chase", 960f, 1038f, 30f)
            }
            is BrickScreen.Pick -> buildBrickPickLabels(c, pickText, state)
            is BrickScreen.End -> if (state.solo) text.draw(c, if (state.record) "new house record" else "game over", 960f, 70f, 40f, BRICK_SEATS[3])
            else -> Unit
        }
    }

    /**
     * Frees the bitmaps, caches and renderers, and drops the end state.
     */
    fun release() {
        for (cache in iconCaches) cache.release()
        iconCaches.clear(); icons = null
        endOverlay?.recycle(); endOverlay = null
        powerShadow.recycle()
        hangar.release(); pickBackdrop.recycle()
        loadingOverlay?.recycle(); loadingOverlay = null
        overlay?.recycle(); overlay = null
        for (seat in seats) seat.release()
        text.release(); pickText.release(); wash.release(); effects.release()
        endFrames = emptyList(); endPlay = null
    }

    companion object {
        /**
         * Spin keys for the first 19 powers, indexed by power number in powerObject.
         */
        private val POWER_SPIN_KEYS = Array(19) { "${Power.entries[it].key}_spin" }
        private val ATTACK_WIDTHS = floatArrayOf(135f, 151f, 109f, 107f)
        fun suffix(place: Int) = when (place) { 1 -> "st"; 2 -> "nd"; 3 -> "rd"; else -> "th" }
        /**
         * The four key arrays are indexed by fighter, clamped to 0..3 where they are used.
         */
        val HEAD_KEYS = arrayOf("soldier_heads", "goon_heads", "glam_heads", "dj_heads")
        val BODY_KEYS = arrayOf("soldier_body", "goon_body", "glam_body", "dj_body")
        val IDLE_KEYS = arrayOf("soldier_idle", "goon_idle", "glam_idle", "dj_idle")
        val ATTACK_KEYS = arrayOf("soldier_attack", "goon_attack", "glam_attack", "dj_attack")
        val SIGNATURE_NAMES = arrayOf("air strike", "ground pound", "heartbreaker", "bass drop")
        val SIGNATURE_KEYS = arrayOf("air_strike", "ground_pound", "heartbreaker", "bass_drop")
        /**
         * A mood's position here is the frame drawn from the head sheets.
         */
        val MOODS = arrayOf("steady", "happy", "panic", "hit", "out", "sad", "unsure", "evil", "gasp")
    }

    /**
     * Shared by all drawing helpers; its colour is left as last set, so each caller sets its own.
     */
    val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    /**
     * Scratch rectangles shared by the helpers, so helper calls must not overlap.
     */
    val rect = RectF()
    val src = Rect()
    private val faceClip = Path()

    private val filterPaint = Paint()
    /**
     * Used only by beginLaunchFilter, for the two phases of the launch flash.
     */
    private val contrast = ColorMatrixColorFilter(floatArrayOf(1.063f, 3.576f, .361f, 0f, -510f, 1.063f, 3.576f, .361f, 0f, -510f, 1.063f, 3.576f, .361f, 0f, -510f, 0f, 0f, 0f, 1f, 0f))
    private val inverted = ColorMatrixColorFilter(floatArrayOf(-1.063f, -3.576f, -.361f, 0f, 765f, -1.063f, -3.576f, -.361f, 0f, 765f, -1.063f, -3.576f, -.361f, 0f, 765f, 0f, 0f, 0f, 1f, 0f))
    private val grey = ColorMatrixColorFilter(ColorMatrix().apply { setSaturation(0f) })
    /**
     * A 64 px radial shadow built once and stretched by powerObject, with colour stops at the
     * centre, 60% and the rim.
     */
    private val powerShadow = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).also {
        Canvas(it).drawRect(0f, 0f, 64f, 64f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = RadialGradient(32f, 32f, 32f, intArrayOf(0x9904061E.toInt(), 0x4704061E, 0x0004061E), floatArrayOf(0f, 0.6f, 1f), Shader.TileMode.CLAMP)
        })
    }
    private var icons: BrickIcons? = null
    private var text = BrickText(Typeface.DEFAULT_BOLD)
    private var pickText = BrickText(Typeface.DEFAULT_BOLD, true)
    private var font: Typeface? = null
    private val screenBlend = PorterDuffXfermode(PorterDuff.Mode.SCREEN)
    private var overlay: Bitmap? = null
    /**
     * Starts dirty so the first ensureOverlay call draws.
     */
    private var overlayDirty = true
    private var warning = false
    private var endOverlay: Bitmap? = null
    private var loadingOverlay: Bitmap? = null
    val wash = BrickWash()
    val effects = BrickEffects()
    val pickBackdrop: Bitmap = buildBrickPickBackdrop()
    /**
     * Per-seat lock times on the stage clock, -100 until a seat locks.
     */
    val pickLockAt = FloatArray(4) { -100f }
    private val hangar = BrickHangar()
    var screen: BrickScreen = BrickScreen.Loading
        private set
    private var endFrames: List<SeatFrame> = emptyList()
    private var endingAt = -100f
    private var endPlay: BrickScreen.Play? = null
    private var showdownAt = -100f
    /**
     * Seat indexes of the two showdown finalists, -1 until chosen.
     */
    private val finalists = intArrayOf(-1, -1)

    /**
     * Kept after all property declarations: Kotlin runs initializers in textual order, so
     * prepareSnapshot() here sees text, overlay and the other fields already set.
     */
    init {
        prepareSnapshot()
    }
}
