package com.solvetix.tv.games.lolbrick

import kotlin.math.abs

/**
 * One player's well: grid, current piece with rotation and wall kicks,
 * gravity, lock delay, scoring and the active mods. Pure logic: it consumes
 * inputs and emits events.
 */
class BrickWell(
    private val source: PieceSource,
) {
    /**
     * Row-major with row 0 at the top, so cell (x, y) is y * W + x. 0 is empty and any other value
     * is a block colour.
     */
    val grid = IntArray(W * H)
    /** In-well power cells: -1 = plain block; otherwise a power index. */
    val powers = IntArray(W * H) { -1 }

    // Expiry tick per mod: a mod is active while its expiry is ahead of now.
    private val until = IntArray(Mod.entries.size)
    /** Rows at the top of the well that are closed off; pieces may not enter them. */
    var ceiling = 0
        private set
    var alive = true
        private set
    var secondWind = false            // one free top-out (power)
    private var now = 0               // ticks, advanced by step()

    fun has(mod: Mod): Boolean = until[mod.ordinal] > now
    fun ticksLeft(mod: Mod): Int = (until[mod.ordinal] - now).coerceAtLeast(0)
    fun put(mod: Mod, ticks: Int) {
        // A new put() replaces the expiry rather than adding to it, and ticks 0 ends the mod at
        // once.
        until[mod.ordinal] = now + ticks
        // A freshly narrowed well under the piece: nudge it back in, or
        // settle it if no nudge fits.
        if (mod == Mod.SHRINK && alive && started && !fits(turn, px, py)) {
            val kicks = intArrayOf(1, -1, 2, -2)
            // Tries right before left, one column then two. If none fits, settlePiece() lifts the
            // piece or tops out.
            for (k in kicks) if (fits(turn, px + k, py)) { px += k; return }
            settlePiece()
        }
    }
    fun wash() { for (m in Mod.entries) if (m != Mod.CHILL) until[m.ordinal] = 0 }  // clears every mod except CHILL

    var score = 0
        private set
    var rows = 0
        private set
    var piecePower = -1
        private set
    /** Which shape block of the current piece carries the power cell. */
    var piecePowerBlock = 0
        private set

    // Current piece.
    var shape: Shape = Bricks.all[0]
        private set
    var turn = 0
        private set
    var px = 0
        private set
    var py = 0
        private set

    /** What spawns next. */
    var next: PieceSpec = PieceSpec(0)
        private set

    var taken = 0          // serial index of the NEXT request
        private set

    private var started = false    // spawn happens on the first step
    private var fallCount = 0
    private var lockCount = 0
    // Moves that reset the lock timer during one grounded slot; capped so
    // rotating in place can't hold off the lock forever.
    private var lockResets = 0
    private var soft = false
    // Ticks toward the next turn, counted only with Mod.SPIN.
    private var spinCount = 0

    // Events emitted since the consumer last drained the list.
    val events = ArrayList<WellEvent>(8)

    fun height(): Int {
        // Counts from the first occupied row down to the floor; an empty well gives 0.
        for (y in 0 until H) for (x in 0 until W) if (grid[y * W + x] != 0) return H - y
        return 0
    }

    /** True when the stack has reached the danger line below the ceiling. */
    fun danger(): Boolean = alive && height() >= 14 - ceiling

    /** The allowed column span: SHRINK takes one column off each side. */
    private fun minX() = if (has(Mod.SHRINK)) 1 else 0
    private fun maxX() = if (has(Mod.SHRINK)) W - 2 else W - 1

    private fun fits(r: Int, x: Int, y: Int): Boolean {
        val c = shape.turns[r]
        val xMin = minX(); val xMax = maxX()
        var k = 0
        while (k < c.size) {
            val cx = x + c[k]; val cy = y + c[k + 1]
            if (cx < xMin || cx > xMax || cy >= H) return false
            // Cells above the rim (cy < 0) pass only while no rows are closed.
            if (ceiling > 0 && cy < ceiling) return false   // lowered: the top rows are closed
            if (cy >= 0 && grid[cy * W + cx] != 0) return false
            k += 2
        }
        return true
    }

    /** Y the piece would land at. */
    fun landingY(): Int {
        var y = py
        while (fits(turn, px, y + 1)) y++
        return y
    }

    private fun spawn() {
        val spec = next
        next = source.piece(taken++)
        shape = Bricks.all[spec.shape]
        turn = 0
        px = (W - shape.widths[0]) / 2
        py = ceiling   // spawn just below the lowered band
        piecePower = spec.power
        // Wraps the requested block index into the shape's block count. With no power the index is
        // 0.
        piecePowerBlock = if (spec.power >= 0) spec.powerBlock % shape.blocks else 0
        fallCount = 0; lockCount = 0; lockResets = 0; spinCount = 0
        if (!fits(turn, px, py)) blocked()
    }

    /** No room to spawn = the well is full. */
    private fun blocked() {
        if (secondWind) {
            secondWind = false          // consumed; clear up to six occupied rows from the top
            var cleared = 0
            var y = 0
            while (y < H && cleared != 6) {
                var occupied = false
                for (x in 0 until W) if (grid[y * W + x] != 0) occupied = true
                if (occupied) {
                    for (x in 0 until W) {
                        grid[y * W + x] = 0
                        powers[y * W + x] = -1
                    }
                    cleared++
                }
                y++
            }
            events.add(WellEvent.SecondWind)
            if (!fits(turn, px, py)) alive = false
        } else {
            alive = false
        }
        if (!alive) events.add(WellEvent.KnockedOut)
    }

    /**
     * Starts a fresh run in this well without recreating it: clears the
     * stack, mods and ceiling and takes pieces from serial index [from].
     */
    fun restart(from: Int) {
        // A knocked-out well stays out; restart only resets a live one.
        if (!alive) return
        grid.fill(0)
        powers.fill(-1)
        until.fill(0)
        soft = false
        secondWind = false
        ceiling = 0
        started = true
        // This matches the first step. Serial [from] becomes next, spawn() promotes it and
        // requests from + 1, which leaves taken at from + 2.
        taken = from + 1
        next = source.piece(from)
        spawn()
    }

    fun lowerCeiling(rows: Int) {
        if (!alive || rows <= 0) return
        // Capped at H - 1 so one row always stays open.
        ceiling = (ceiling + rows).coerceAtMost(H - 1)
        if (crushed()) return
        // Push the live piece down below the new ceiling; if it can't get clear, the well is out.
        if (started && !fits(turn, px, py)) {
            val c = shape.turns[turn]
            var top = Int.MAX_VALUE
            var k = 0
            while (k < c.size) { top = minOf(top, py + c[k + 1]); k += 2 }
            val oldCeiling = ceiling
            // The ceiling is zeroed while pushing down so fits() tests only walls and stack. The
            // push stops once the piece's top row reaches the old ceiling: with the top at 1 and
            // the ceiling at 3, it moves at most two rows.
            ceiling = 0
            var dropped = top
            var body = false
            while (dropped < oldCeiling && !body) {
                if (fits(turn, px, py + 1)) { py++; dropped++ } else body = true
            }
            ceiling = oldCeiling
            // Still blocked by the stack, or still overlapping the closed rows, ends the well.
            if (body || !fits(turn, px, py)) { alive = false; events.add(WellEvent.KnockedOut) }
        }
    }
    /**
     * Never goes below 0, and raising alone never moves the piece.
     */
    fun raiseCeiling(rows: Int) { if (alive) ceiling = (ceiling - rows).coerceAtLeast(0) }
    /** Knocks the well out if any block sits inside the closed top rows. */
    private fun crushed(): Boolean {
        for (i in 0 until ceiling * W) if (grid[i] != 0) {
            alive = false; events.add(WellEvent.KnockedOut); return true
        }
        return false
    }

    fun forfeit() {
        if (!alive) return
        alive = false
        events.add(WellEvent.KnockedOut)
    }

    private fun topOut(): Boolean {
        if (secondWind) {
            secondWind = false
            // Clear up to six occupied rows from the top.
            var cleared = 0
            var y = 0
            while (y < H && cleared != 6) {
                var occupied = false
                for (x in 0 until W) if (grid[y * W + x] != 0) occupied = true
                if (occupied) {
                    for (x in 0 until W) {
                        grid[y * W + x] = 0
                        powers[y * W + x] = -1
                    }
                    cleared++
                }
                y++
            }
            events.add(WellEvent.SecondWind)
            return true
        }
        alive = false
        events.add(WellEvent.KnockedOut)
        return false
    }

    /** Replaces the next piece's shape, keeping its power. */
    fun forceNext(shapeId: Int) { next = PieceSpec(shapeId, next.power, next.powerBlock) }

    // ---- control ----

    fun input(move: Move) {
        if (!alive || !started) return
        when (move) {
            Move.LEFT, Move.RIGHT -> {
                var d = if (move == Move.LEFT) -1 else 1
                if (has(Mod.WRONG_WAY)) d = -d
                val moved = shift(d)
                // BUTTER: each accepted tap slides a second cell if there is room.
                if (moved && has(Mod.BUTTER)) shift(d)
                if (moved) touched()
            }
            Move.ROTATE -> if (rotate()) touched()
            Move.SOFT_ON -> soft = true
            Move.SOFT_OFF -> soft = false
            Move.DROP -> {
                var dropped = 0
                // A hard drop scores two points per row fallen and locks at once, skipping lock
                // delay.
                while (fits(turn, px, py + 1)) { py++; dropped++ }
                score += dropped * 2
                lock(true)
            }
        }
    }

    private fun shift(dx: Int): Boolean {
        if (!fits(turn, px + dx, py)) return false
        px += dx
        return true
    }

    private fun rotate(): Boolean {
        // "and 3" wraps the turn into 0..3.
        val to = (turn + 1) and 3
        // Keep the piece centred while turning, then try the kicks in order.
        val ox = px + (shape.widths[turn] - shape.widths[to]) / 2
        val oy = py + (shape.heights[turn] - shape.heights[to]) / 2
        var i = 0
        while (i < KICKS.size) {
            val x = ox + KICKS[i]; val y = oy + KICKS[i + 1]
            // The first kick that fits wins. A negative dy moves the piece up, so the upward kicks
            // are tried last.
            if (fits(to, x, y)) { turn = to; px = ox + KICKS[i]; py = oy + KICKS[i + 1]; return true }
            i += 2
        }
        return false
    }

    /**
     * Any successful move while grounded resets the lock timer — bounded at
     * 8 per grounded slot.
     */
    private fun touched() { if (lockCount > 0 && lockResets < MAX_LOCK_RESETS) { lockCount = 0; lockResets++ } }

    // ---- simulation ----

    /** One tick. [level] sets fall speed. */
    fun step(level: Int) {
        // now advances even in a dead well, so mod expiry keeps running.
        now++
        if (!alive) return
        if (!started) {           // first tick spawns the first piece
            // The first request fills next with serial 0. spawn() then promotes it and asks for
            // serial 1, so taken ends at 2.
            started = true; next = source.piece(taken++); spawn(); return
        }
        // Mod.SPIN turns the piece once every SPIN_EVERY ticks.
        if (has(Mod.SPIN) && ++spinCount >= SPIN_EVERY) {
            spinCount = 0
            rotate()
        }
        val interval = interval(level)
        if (fits(turn, px, py + 1)) {
            lockCount = 0
            if (++fallCount >= interval) {
                fallCount = 0
                py++
                if (soft) score++     // soft-drop points accrue in ticks
            }
        } else {
            fallCount = 0
            // Lock ticks count only while grounded. A soft drop locks after 6 of them instead of
            // 30.
            if (++lockCount >= if (soft) SOFT_LOCK_TICKS else LOCK_TICKS) lock(false)
        }
    }

    private fun interval(level: Int): Int {
        var iv = fallInterval(level)
        // The order matters. With iv 12, GREASED gives 6, CHILL doubles that back to 12, BASS then
        // scales it, and the soft cap applies last.
        if (has(Mod.GREASED)) iv = (iv / 2).coerceAtLeast(1)
        if (has(Mod.CHILL)) iv *= 2
        // BASS: alternates fast (iv/3) and slow (iv*2) every 30 ticks.
        if (has(Mod.BASS)) iv = if ((now / 30) % 2 == 0) (iv / 3).coerceAtLeast(1) else iv * 2
        if (soft) iv = iv.coerceAtMost(SOFT_INTERVAL)
        return iv
    }

    private fun lock(hard: Boolean) {
        val c = shape.turns[turn]
        var blew = false
        var sx = 0f
        var maxY = Int.MIN_VALUE
        var k = 0
        while (k < c.size) {
            val x = px + c[k]; val y = py + c[k + 1]
            sx += x
            if (y > maxY) maxY = y
            // Blocks above the rim are not written; the flag lets topOut() decide after rows are
            // cleared.
            if (y < 0) { blew = true; k += 2; continue }   // locked above the rim
            grid[y * W + x] = shape.color
            if (piecePower >= 0 && k / 2 == piecePowerBlock) powers[y * W + x] = piecePower
            k += 2
        }
        // Reports the mean column of the blocks and the lowest row they reach. Blocks at x 3, 4,
        // 4, 5 give a mean of 4.0.
        events.add(WellEvent.Landed(px, py, hard, sx / (c.size / 2), maxY))
        clearFullRows(true)
        // Rows are cleared before the rim check, and a saved top-out still spawns the next piece.
        if (blew && !topOut()) return     // locked over the rim with no save
        spawn()
    }

    private fun clearFullRows(countScore: Boolean) {
        var n = 0
        var ys: IntArray? = null
        var y = 0
        // Rows are scanned top-down, so the rows that removeRow pulls down into y were already
        // found not full and the scan can move on. Rows below y never move, so the indices kept in
        // ys are those of the stack before any removal.
        while (y < H) {
            var full = true
            for (x in 0 until W) if (grid[y * W + x] == 0) { full = false; break }
            if (full) {
                if (ys == null) ys = IntArray(H)
                ys[n++] = y
                // Report the row's power cells before the row is removed.
                for (x in 0 until W) {
                    val p = powers[y * W + x]
                    if (p >= 0) events.add(WellEvent.Collected(p, x, y))
                }
                removeRow(y)
            }
            y++
        }
        if (n > 0 && ys != null) {
            rows += n
            // Five or more rows at once pay the last entry of ROW_POINTS, 1200.
            if (countScore) score += ROW_POINTS[n.coerceAtMost(ROW_POINTS.size - 1)]
            events.add(WellEvent.Rows(ys.copyOf(n)))
            // Each clear opens one closed row again.
            if (ceiling > 0) ceiling--
        }
    }

    /** Remove one row, falling everything above it down. */
    private fun removeRow(row: Int) {
        var y = row
        // Copies run from the bottom up so each reads a row not yet overwritten; the top row is
        // emptied afterwards.
        while (y > 0) {
            for (x in 0 until W) {
                grid[y * W + x] = grid[(y - 1) * W + x]
                powers[y * W + x] = powers[(y - 1) * W + x]
            }
            y--
        }
        for (x in 0 until W) { grid[x] = 0; powers[x] = -1 }
    }

    /**
     * Changes to the stack made outside step() can leave the active piece
     * overlapping it. Lift the piece clear, or top out if it can't be.
     */
    private fun settlePiece() {
        if (!alive || !started || fits(turn, px, py)) return
        // With no ceiling the piece may be lifted as high as row -4, partly above the rim. With a
        // ceiling, lifting stops at the ceiling row.
        val bottom = if (ceiling > 0) ceiling else -4
        var settled = py
        while (settled > bottom && !fits(turn, px, settled)) settled--
        if (fits(turn, px, settled)) py = settled else {
            if (!topOut()) return
            // After a second-wind save, the piece retries at the spawn row and keeps its column.
            py = ceiling
            if (!fits(turn, px, py)) { alive = false; events.add(WellEvent.KnockedOut) }
        }
    }

    // ---- powers ----

    fun dump(count: Int, gap: (Int) -> Int) {
        if (!alive) return
        repeat(count) {
            // Pushing the stack up would drop an occupied top row off the grid, so that counts as
            // a top-out. A second wind clears rows and the dump carries on.
            if ((0 until W).any { grid[it] != 0 } && !topOut()) return
            for (y in 0 until H - 1) {
                for (x in 0 until W) { grid[y * W + x] = grid[(y + 1) * W + x]; powers[y * W + x] = powers[(y + 1) * W + x] }
            }
            // mod() keeps the hole in 0 until W even for a negative gap; -1 becomes W - 1.
            val hole = gap(it).mod(W)
            // Filler rows use block colour 8.
            for (x in 0 until W) { grid[(H - 1) * W + x] = if (x == hole) 0 else RUBBISH; powers[(H - 1) * W + x] = -1 }
        }
        if (ceiling > 0 && crushed()) return
        settlePiece()
    }

    fun quake(slide: (Int) -> Int) {
        if (!alive) return
        val tmpG = IntArray(W); val tmpP = IntArray(W)
        for (y in 0 until H) {
            val s = slide(y).coerceIn(-1, 1)
            if (s == 0) continue
            // The row is copied to buffers first, because writing shifted cells in place would
            // overwrite cells not yet moved.
            for (x in 0 until W) { tmpG[x] = grid[y * W + x]; tmpP[x] = powers[y * W + x] }
            for (x in 0 until W) {
                // Wraps around the row: with s = -1, column 0 goes to W - 1.
                val nx = ((x + s) % W).let { if (it < 0) it + W else it }
                grid[y * W + nx] = tmpG[x]; powers[y * W + nx] = tmpP[x]
            }
        }
        settlePiece()
    }

    fun collapse(): Int {
        if (!alive || !started) return 0
        var moved = 0
        for (x in 0 until W) {
            // rest is the lowest free row in this column. Blocks drop to it in order, so their
            // vertical order is kept, and moved counts only the cells that changed row.
            var rest = H - 1
            for (y in H - 1 downTo 0) {
                val i = y * W + x
                if (grid[i] != 0) {
                    if (y != rest) {
                        grid[rest * W + x] = grid[i]; powers[rest * W + x] = powers[i]
                        grid[i] = 0; powers[i] = -1; moved++
                    }
                    rest--
                }
            }
        }
        clearFullRows(true)
        settlePiece()
        return moved
    }

    fun mirror() {
        if (!alive) return
        // With an odd W the middle column stays put.
        for (y in 0 until H) for (x in 0 until W / 2) {
            val a = y * W + x; val b = y * W + (W - 1 - x)
            val g = grid[a]; grid[a] = grid[b]; grid[b] = g
            val p = powers[a]; powers[a] = powers[b]; powers[b] = p
        }
        settlePiece()
    }

    fun flush(count: Int) {
        if (!alive) return
        // Each removal drops the whole stack one row. These rows are neither scored nor reported.
        repeat(count) { removeRow(H - 1) }
        settlePiece()
    }

    fun spackle(count: Int) {
        if (!alive) return
        for (y in H - count until H) {
            // Empty rows are skipped. Rows holding a block get their gaps filled with colour 8,
            // and clearFullRows then scores them.
            if ((0 until W).none { grid[y * W + it] != 0 }) continue
            for (x in 0 until W) if (grid[y * W + x] == 0) grid[y * W + x] = RUBBISH
        }
        clearFullRows(true)
        settlePiece()
    }

    fun punch(count: Int, pick: (Int) -> Int) {
        if (!alive) return
        repeat(count) {
            val occupied = grid.count { it != 0 }
            if (occupied == 0) return
            // Picks the n-th occupied cell in row-major order; mod() keeps any pick in range,
            // negatives included.
            var n = pick(occupied).mod(occupied)
            for (i in grid.indices) {
                if (grid[i] == 0) continue
                if (n-- == 0) { grid[i] = 0; powers[i] = -1; break }
            }
        }
    }

    /**
     * Slide the live piece up to |[cells]| columns in the sign's direction,
     * stopping at a wall or the stack.
     */
    fun knock(cells: Int) {
        if (!alive || !started) return
        val step = if (cells < 0) -1 else 1
        // Stops at the first blocked column, and cells 0 does nothing. It does not reset the lock
        // timer.
        repeat(abs(cells)) { if (!shift(step)) return }
    }

    /**
     * The two wells trade their whole stacks, cells and powers; each live
     * piece is then settled against its new stack.
     */
    fun swapStack(other: BrickWell) {
        if (!alive) return
        // The cell-by-cell exchange relies on both wells having W by H cells.
        for (i in grid.indices) {
            val g = grid[i]; grid[i] = other.grid[i]; other.grid[i] = g
            val p = powers[i]; powers[i] = other.powers[i]; other.powers[i] = p
        }
        settlePiece(); other.settlePiece()
    }

    companion object {
        private const val W = WELL_W
        private const val H = WELL_H
        const val LOCK_TICKS = 30
        const val MAX_LOCK_RESETS = 8
        const val SOFT_INTERVAL = 2
        const val SOFT_LOCK_TICKS = 6
        const val SPIN_EVERY = 40
        val ROW_POINTS = intArrayOf(0, 100, 300, 500, 800, 1200)
        // Kick offsets as (dx, dy) pairs, tried in order.
        private val KICKS = intArrayOf(0, 0, -1, 0, 1, 0, -2, 0, 2, 0, 0, -1, -1, -1, 1, -1)
    }
}
