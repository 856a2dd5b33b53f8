/*
 * Renders one seat's board each frame in two stages. prepare compares the incoming SeatFrame with
 * the last one and redraws only the cached bitmaps whose inputs changed: panel, glass, header,
 * next piece, labels, and one bitmap per board row. well then composites those bitmaps with
 * effects driven by stage.seconds. prepare must run before well, because well dereferences the
 * cached bitmaps with !! and they exist only after prepare. Pin slide, ceiling ease, face mood and
 * place pop are each stored as a start value plus a start time and evaluated against the clock, so
 * nothing is stepped per frame.
 */
package com.solvetix.tv.games.lolbrick

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.Shader
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/** Per-seat renderer: owns the cached bitmaps, overlays and animation for one board. */
class BrickSeatLayer {
    /**
     * Scale applied in begin about the board's top-left corner (x, y); shake and lift offsets in
     * well are divided by it so their on-screen size stays in pixels.
     */
    var scale = 1f

    var x = 0f

    var y = 0f

    /**
     * Cell size in pixels; the board is 9 by 18 cells. Any change makes the next prepare release
     * and rebuild every cached bitmap at the new size.
     */
    var cell = 31f

    /**
     * Rotation in degrees, applied in begin about the board's center (x + 4.5 cells, y + 9 cells).
     */
    var angle = 0f

    /**
     * When true, the face badge and charge bar sit left of the board instead of right.
     */
    var faceLeft = false

    /**
     * When false, well returns before drawing anything or touching the canvas.
     */
    var visible = true

    private val staticCanvas = Canvas()

    private val headerCanvas = Canvas()

    private val nextCanvas = Canvas()

    private val glassCanvas = Canvas()

    private val labelCanvas = Canvas()

    /**
     * One canvas per board row, bound to the matching rowLayers bitmap while the bitmaps are
     * allocated.
     */
    private val rowCanvases = Array(18) { Canvas() }

    /**
     * Each row bitmap is 9 cells wide and 1 cell tall. It is redrawn in prepare only when one of
     * that row's grid or power values changed.
     */
    private val rowLayers = arrayOfNulls<Bitmap>(18)

    private val rowRect = RectF()

    /**
     * Vertical lift each row received in the current well call, reused so power objects on a row
     * move with it.
     */
    private val rowOffsets = FloatArray(18)

    /**
     * Rounded clip of the 9 by 18 well, rebuilt each frame and applied again after the save stack
     * is unwound in the knocked-out branch.
     */
    private val wellClip = Path()

    /**
     * Cell size the bitmaps were built for. It starts at 0, so the first prepare also goes through
     * release.
     */
    private var cachedCell = 0f

    private var staticLayer: Bitmap? = null

    private var header: Bitmap? = null

    private var nextPiece: Bitmap? = null

    private var glass: Bitmap? = null

    private var settled: Bitmap? = null

    private var labels: Bitmap? = null

    private var placeLabel: Bitmap? = null

    private var winnerLabel: Bitmap? = null

    private var outLabel: Bitmap? = null

    /**
     * Previous frame: compared by reference for the early exit in prepare, and field by field to
     * choose which layers to redraw; null forces a full rebuild.
     */
    private var last: SeatFrame? = null

    private var lastSolo = false

    /**
     * Art source used by block and for the ghost tile; a different object makes prepare rebuild
     * both tiles and mark everything dirty.
     */
    private var blockArt: BrickArt? = null

    private var ghostTile: Bitmap? = null

    private var clearTile: Bitmap? = null

    /**
     * Built once from the first stage passed to prepare and kept across release.
     */
    private var panelBuilder: BrickPanel? = null

    /**
     * Glowing rim for the pinup, sized to the well and rebuilt when the seat color changes.
     */
    private var pinFrame: Bitmap? = null

    /**
     * Pin slide amount at time pinAt; together with pinHot this fully defines pinAmount at any
     * later time.
     */
    private var pinFrom = 0f

    private var pinHot = false

    /**
     * Starts far in the past so the first sweep check in well finds no recent hot switch.
     */
    private var pinAt = -100f

    /**
     * True while the pinup is at least partly visible, including while it slides out.
     */
    fun hasPin(time: Float) = pinAmount(time) > 0f

    /**
     * Starts the new slide from the current amount, so a reversal continues from where it is.
     * Example: at amount 0.6 turning cold at t=10, the amount is 0.2 at t=10.2 and reaches 0 at
     * t=10.3. The index is clamped to the six PINUP_KEYS entries.
     */
    fun setPin(hot: Boolean, time: Float, index: Int) {
        pinFrom = pinAmount(time)
        pinHot = hot
        pinAt = time
        pinIndex = index.coerceIn(0, 5)
    }

    /**
     * Linear ramp clamped to 0..1: rising at 1.5 per second (about 0.67 s to full), falling at 2
     * per second (0.5 s to empty).
     */
    private fun pinAmount(time: Float): Float {
        val rate = if (pinHot) 1.5f else -2f
        return (pinFrom + (time - pinAt) * rate).coerceIn(0f, 1f)
    }

    private var pinIndex = 0
    /**
     * Defined in unit space, a transparent, faint white, transparent band across 0..1; well scales
     * the canvas to the well size before filling with it.
     */
    private val pinShine = LinearGradient(
        0f, 0f, 1f, 0f,
        intArrayOf(0x00ffffff, 0x22ffffff, 0x00ffffff),
        floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP,
    )
    /**
     * Time until which the face stays "sad"; each frame inside a hit's 0.38 to 1 s window pushes
     * it to now + 1.4 s.
     */
    private var sadUntil = -100f
    /**
     * Time of the last mood change; drives the badge pop and burst in well. -100 means no pop.
     */
    private var faceAt = -100f
    private var faceMood = "steady"
    /**
     * Time the finishing place last changed; starts the place label's 0.6 s pop.
     */
    private var placeAt = -100f
    /**
     * Forces prepare to redraw every cached layer instead of only those whose inputs changed.
     */
    private var dirty = true
    fun invalidate() { dirty = true }
    /**
     * Ceiling ease: from ceilingFrom (rows) at ceilingAt toward ceilingTo.
     */
    private var ceilingFrom = 0f

    private var ceilingTo = 0

    private var ceilingAt = -100f

    /**
     * Shared by most drawing here. Steps that switch it to STROKE, lower its alpha or set a shader
     * switch it back, because later steps assume FILL, full alpha and no shader.
     */
    private val p = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    private val r = RectF()

    private val path = Path()

    private val tileDst = RectF()

    /**
     * Screen blend for the impact flash over the pinup, set on the stage's paint only for that one
     * box.
     */
    private val screenBlend = PorterDuffXfermode(PorterDuff.Mode.SCREEN)

    /**
     * Smoothstep over 0.18 s. Example: from 2 toward 4, 0.09 s in note = 0.5, ease = 0.5, so the
     * result is 3 rows.
     */
    private fun ceiling(time: Float): Float {
        val note = ((time - ceilingAt) / 0.18f).coerceIn(0f, 1f)
        val ease = note * note * (3f - 2f * note)
        return ceilingFrom + (ceilingTo - ceilingFrom) * ease
    }

    /**
     * Brings all cached layers in line with frame s. Each layer has its own change test, so an
     * unchanged part costs nothing. Mood and pin hotness are updated before the early exit because
     * they depend on time and stage state, not only on the frame.
     */
    fun prepare(s: SeatFrame, solo: Boolean, text: BrickText, stage: BrickStage, index: Int) {
        // Bitmaps are sized from cell, so a new size drops them all; the null checks below then
        // reallocate.
        if (cachedCell != cell) {
            release()
            cachedCell = cell
        }

        // The winner flag is an End screen with this seat alive. "initial" on the first frame
        // makes the starting mood appear without the pop.
        updateFace(s, index, stage, stage.screen is BrickScreen.End && s.alive, last == null)

        val newHot = stage.isHot(index)
        // Restarting from the current amount keeps the pin slide continuous when hotness flips
        // mid-slide.
        if (newHot != pinHot) { pinFrom = pinAmount(stage.seconds); pinHot = newHot; pinAt = stage.seconds }

        // Skips all layer work when the very same frame object arrives again with the same solo
        // flag and no invalidate.
        if (!dirty && last === s && lastSolo == solo) return

        // Tiles are rebuilt after release (ghostTile null) or when the art object changes. Setting
        // dirty makes every art-based layer redraw this call.
        if (blockArt !== stage.art || ghostTile == null) {
            dirty = true
            clearTile?.recycle()
            // 48 by 48 tile used by drawClear in non-fast mode: shadowed rounded square, gradient
            // body, dark outline and two highlight strokes, later scaled to the cell size.
            clearTile = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888).also { bmp ->
                val c = Canvas(bmp)
                r.set(3.2f, 4f, 46.2f, 47f)
                p.color = 0xff0a0a4a.toInt()
                c.drawRoundRect(r, 9f, 9f, p)
                r.set(2f, 2f, 45f, 45f)
                p.shader = LinearGradient(
                    10f, 6f, 36f, 43f,
                    intArrayOf(0xffffffff.toInt(), 0xffffffff.toInt(), 0xffffffff.toInt(), 0xff0a0a4a.toInt()),
                    floatArrayOf(0f, 0.24f, 0.62f, 1f), Shader.TileMode.CLAMP,
                )
                c.drawRoundRect(r, 9f, 9f, p)
                p.shader = null
                p.color = 0xff0a0a4a.toInt()
                p.style = Paint.Style.STROKE
                p.strokeWidth = 1.8f
                c.drawRoundRect(r, 9f, 9f, p)
                p.color = 0xddffffff.toInt()
                p.strokeWidth = 2.6f
                path.reset()
                path.moveTo(12f, 14f)
                path.lineTo(16f, 10f)
                path.lineTo(29f, 10f)
                c.drawPath(path, p)
                p.color = 0x70ffffff
                p.strokeWidth = 1f
                c.drawLine(10f, 18f, 10f, 25f, p)
                p.style = Paint.Style.FILL
            }
            ghostTile?.recycle()
            // Ghost art if the stage has it, plus a light outline inset 4 px. When the image is
            // missing, only the outline remains.
            ghostTile = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888).also { bmp ->
                val c = Canvas(bmp)
                stage.art?.image("block_ghost")?.let { g ->
                    r.set(0f, 0f, 48f, 48f)
                    c.drawBitmap(g, null, r, p)
                }
                p.color = 0xffd5faff.toInt()
                p.style = Paint.Style.STROKE
                p.strokeWidth = 2f
                c.drawRect(4f, 4f, 44f, 44f, p)
                p.style = Paint.Style.FILL
            }
        }
        blockArt = stage.art

        val z = cell
        // Color is clamped to 0..3 before indexing the three seat palettes.
        val seat = BRICK_SEATS[s.color.coerceIn(0, 3)]
        val deep = BRICK_DEEP[s.color.coerceIn(0, 3)]
        val light = BRICK_LIGHT[s.color.coerceIn(0, 3)]
        // Allocation happens only after release. Sizes are in cells; at cell 31 the static layer
        // is ceil(496) by ceil(930) = 496 by 930 px, and the labels strip is max(96, 93) = 96 px
        // tall.
        if (staticLayer == null) {
            staticLayer = Bitmap.createBitmap(
                ceil(16 * z).toInt(),
                ceil(30 * z).toInt(),
                Bitmap.Config.ARGB_8888,
            )
            header = Bitmap.createBitmap(ceil(16 * z).toInt(), ceil(8 * z).toInt(), Bitmap.Config.ARGB_8888)
            nextPiece = Bitmap.createBitmap(ceil(4 * z).toInt(), ceil(4 * z).toInt(), Bitmap.Config.ARGB_8888)
            staticCanvas.setBitmap(staticLayer)
            headerCanvas.setBitmap(header)
            nextCanvas.setBitmap(nextPiece)
            // 9.9 by 18.9 cells: the 9 by 18 well plus a 0.45 cell margin on each side, matching
            // the -0.45 cell offset where well draws it.
            glass = Bitmap.createBitmap(
                ceil(9.9f * z).toInt(),
                ceil(18.9f * z).toInt(),
                Bitmap.Config.ARGB_8888,
            )
            settled = Bitmap.createBitmap(ceil(9 * z).toInt(), ceil(18 * z).toInt(), Bitmap.Config.ARGB_8888)
            labels = Bitmap.createBitmap(
                ceil(11 * z).toInt(),
                max(96, ceil(3 * z).toInt()),
                Bitmap.Config.ARGB_8888,
            )
            glassCanvas.setBitmap(glass)
            labelCanvas.setBitmap(labels)
            for (row in rowLayers.indices) {
                rowLayers[row] = Bitmap.createBitmap(
                    ceil(9 * z).toInt(),
                    ceil(z).toInt(),
                    Bitmap.Config.ARGB_8888,
                )
                rowCanvases[row].setBitmap(rowLayers[row])
            }
        }

        // Glowing rim drawn over the pinup, in the seat's light color.
        if (pinFrame == null || last == null || last!!.color != s.color) {
            pinFrame?.recycle()
            pinFrame = Bitmap.createBitmap(ceil(9 * z).toInt(), ceil(18 * z).toInt(), Bitmap.Config.ARGB_8888)
            // The shadow layer produces the glow; it is cleared right after so later fills on the
            // shared paint carry no shadow.
            p.color = light
            p.style = Paint.Style.STROKE
            p.strokeWidth = 2.4f
            p.setShadowLayer(7.2f, 0f, 0f, light)
            Canvas(pinFrame!!).drawRect(1.2f, 1.2f, 9 * z - 1.2f, 18 * z - 1.2f, p)
            p.clearShadowLayer()
            p.style = Paint.Style.FILL
        }

        // The first frame snaps to the ceiling. Later changes ease from the currently shown value,
        // so a change during an ease does not jump.
        if (last == null) {
            ceilingFrom = s.ceiling.toFloat()
            ceilingTo = s.ceiling
        } else if (ceilingTo != s.ceiling) {
            ceilingFrom = ceiling(stage.seconds)
            ceilingTo = s.ceiling
            ceilingAt = stage.seconds
        }
        if (panelBuilder == null) panelBuilder = BrickPanel(stage)
        val builder = panelBuilder!!

        if (dirty || last == null || last!!.color != s.color) {
            staticLayer!!.eraseColor(0)
            staticCanvas.save()
            // Panel and header bitmaps are drawn at (x - 3 cells, y - 7 cells) in well.
            // Translating by the same amount lets the builder draw in board-relative coordinates.
            staticCanvas.translate(3 * z, 7 * z)
            builder.premiumPanel(staticCanvas, z, seat, light, deep)
            builder.nextTab(staticCanvas, z, seat, light, deep)
            staticCanvas.restore()
            glass!!.eraseColor(0)
            glassCanvas.save()
            glassCanvas.translate(0.45f * z, 0.45f * z)
            builder.premiumBezel(glassCanvas, z, seat, light, deep)
            builder.premiumRecess(glassCanvas, z, deep)
            glassCanvas.restore()
        }

        if (dirty || last == null || last!!.color != s.color || last!!.player.name != s.player.name) {
            header!!.eraseColor(0)
            headerCanvas.save()
            headerCanvas.translate(3 * z, 7 * z)
            headLettering(headerCanvas, s, z, text, deep)
            headerCanvas.restore()
        }

        if (dirty || last == null || last!!.next != s.next) {
            nextPiece!!.eraseColor(0)
            nextCanvas.save()
            // Shifting by (-7.75, 5.35) cells and adding 7.75 and -5.35 back in ox and oy cancel
            // out. Net effect: cells land in the bitmap at the centering offset only.
            nextCanvas.translate(-7.75f * z, 5.35f * z)
            val shape = Bricks.all[s.next.coerceIn(0, Bricks.all.lastIndex)]
            val blockSize = z * 0.7f
            // Cells are a flat list of x, y pairs. The loop finds the smallest x and y so the
            // piece can be shifted to start at zero.
            val points = shape.turns[0]
            var left = Int.MAX_VALUE
            var top = Int.MAX_VALUE
            var i = 0
            while (i < points.size) {
                left = min(left, points[i])
                top = min(top, points[i + 1])
                i += 2
            }
            // Center the piece's bounding box inside the next tab.
            val ox = 7.75f * z + (2.9f * z - shape.widths[0] * blockSize) / 2f - left * blockSize
            // Centers the piece in a 2.9 cell box at 0.7 cell per block. Example at cell 31 with
            // widths[0] of 4: 4 × 21.7 = 86.8 px inside 89.9 px, so a 1.55 px margin each side.
            val oy = -5.35f * z + (2.9f * z - shape.heights[0] * blockSize) / 2f - top * blockSize
            i = 0
            while (i < points.size) {
                block(nextCanvas, ox + points[i] * blockSize, oy + points[i + 1] * blockSize, blockSize, shape.color)
                i += 2
            }
            nextCanvas.restore()
        }

        if (dirty || last == null || last!!.place != s.place || last!!.color != s.color || lastSolo != solo) {
            placeLabel?.recycle()
            // No place label in solo play. copy gives this layer a bitmap of its own, which the
            // recycle calls here and in release then free.
            placeLabel = if (solo) null else text.get(
                s.place.toString() + BrickStage.suffix(s.place),
                z * 2.35f,
                deep,
                (6.5f * z).toInt(),
            ).copy(Bitmap.Config.ARGB_8888, false)
            // The pop starts only when the place changes between frames, not on the first frame.
            if (last != null && last!!.place != s.place) placeAt = stage.seconds
            winnerLabel?.recycle()
            winnerLabel = text.get("winner", 1.65f * z, deep, (8.5f * z).toInt())
                .copy(Bitmap.Config.ARGB_8888, false)
            outLabel?.recycle()
            outLabel = text.get("out ${s.place}", 1.65f * z, deep, (8.5f * z).toInt())
                .copy(Bitmap.Config.ARGB_8888, false)
        }

        // A row is redrawn when everything is forced, or when any of its 9 grid or power values
        // differs from the last frame. Index is row × 9 + column.
        for (row in 0 until 18) {
            var changed = dirty || last == null || last!!.color != s.color
            if (!changed && last != null) {
                for (column in 0 until 9) {
                    val index = row * 9 + column
                    if (last!!.grid[index] != s.grid[index] || last!!.powers[index] != s.powers[index]) {
                        changed = true
                        break
                    }
                }
            }
            if (!changed) continue

            rowLayers[row]!!.eraseColor(0)
            val drawRow = rowCanvases[row]
            for (column in 0 until 9) {
                val index = row * 9 + column
                // Cells holding a power are left out of the row bitmap; well draws them live as
                // power objects on top.
                if (s.grid[index] > 0 && s.powers[index] < 0)
                    block(drawRow, column * z, 0f, z, s.grid[index])
            }
        }

        // The score strip depends on score, rows, away and color; the "phone lost" note is baked
        // in while away is set.
        if (dirty || last == null || last!!.score != s.score || last!!.rows != s.rows
            || last!!.away != s.away || last!!.color != s.color) {
            labels!!.eraseColor(0)
            labelCanvas.save()
            labelCanvas.translate(z * 0.5f, 0f)
            scoreLine(labelCanvas, s, z, text, deep)
            if (s.away) {
                text.raised(labelCanvas, "phone lost", 4.5f * z, 1.8f * z, z * 0.62f, deep)
            }
            labelCanvas.restore()
        }

        // Records what the cached layers now show; the next call diffs against it.
        last = s
        lastSolo = solo
        dirty = false
    }

    /**
     * Draws the "next" tag and the player name centered in a 7.3 cell slot. A long name first gets
     * a smaller font, then a horizontal squeeze for what still does not fit.
     */
    private fun headLettering(
        c: Canvas,
        seat: SeatFrame,
        z: Float,
        text: BrickText,
        seatDeep: Int,
    ) {
        text.raised(
            c,
            "next",
            8.75f * z,
            -1.25f * z,
            max(28f, 0.65f * z),
            seatDeep,
            max = 2.05f * z,
        )
        // At cell 31 the slot is 226.3 px and the starting name size is 43.4 px.
        val width = 7.5f * z - 0.2f * z
        var size = 1.4f * z
        var fitted = text.raisedWidth(seat.player.name, size) + size * 0.28f
        val fit = width / fitted
        // When the name needs more than about 1.35 times the slot, the font is cut so the
        // remaining ratio is 0.74, but not below 28 px. The width is then measured again for the
        // squeeze.
        if (fit < 0.74f) {
            size = max(28f, size * fit / 0.74f)
            fitted = text.raisedWidth(seat.player.name, size) + size * 0.28f
        }
        val squeeze = min(1f, width / fitted)
        c.save()
        c.translate(0.2f * z + width / 2, -1.05f * z - 5f)
        c.scale(squeeze, 1f)
        text.bubble(c, seat.player.name, 0f, 0f, size, seatDeep)
        c.restore()
    }

    /**
     * Draws "score" and its value side by side, the value 0.22 cells after the label, plus the row
     * count at a fixed x, using "row" only for exactly 1.
     */
    private fun scoreLine(
        c: Canvas,
        seat: SeatFrame,
        z: Float,
        text: BrickText,
        seatDeep: Int,
    ) {
        // Text sizes never go below 28 px, so small cells keep readable labels.
        val labelSize = max(28f, 0.62f * z)
        val valueSize = max(28f, 0.92f * z)
        val labelWidth = text.raisedWidth("score", labelSize) + labelSize * 0.28f
        val x = -0.27f * z
        text.bubble(c, "score", x + labelWidth / 2, 1.0000004f * z, labelSize, seatDeep)
        val scoreText = seat.score.toString()
        val scoreWidth = text.raisedWidth(scoreText, valueSize)
        text.bubble(
            c,
            scoreText,
            x + labelWidth + 0.22f * z + scoreWidth / 2 + valueSize * 0.14f,
            1.0000004f * z,
            valueSize,
            seatDeep,
        )
        text.raised(
            c,
            "${seat.rows} ${if (seat.rows == 1) "row" else "rows"}",
            6.57f * z,
            0.95f * z,
            max(28f, 0.6f * z),
            seatDeep,
        )
    }

    /**
     * Linear blend of the red, green and blue channels, with alpha forced opaque. Example: channel
     * 200 blended toward 10 at t = 0.35 gives 200 × 0.65 + 10 × 0.35 = 133.5, truncated to 133.
     */
    private fun mix(a: Int, b: Int, t: Float): Int {
        return (0xff shl 24) or
            (mixChannel(a, b, t, 16) shl 16) or
            (mixChannel(a, b, t, 8) shl 8) or
            mixChannel(a, b, t, 0)
    }

    private fun mixChannel(a: Int, b: Int, t: Float, shift: Int): Int {
        return (((a ushr shift) and 0xff) * (1f - t) +
            ((b ushr shift) and 0xff) * t).toInt()
    }

    /**
     * Draws one cell tile from the current art. Color is clamped to 1..8, so BLOCK_KEYS' empty
     * slot 0 is never used. Nothing is drawn while blockArt is null or lacks the key.
     */
    fun block(c: Canvas, x: Float, y: Float, size: Float, color: Int, alpha: Int = 255) {
        val key = BLOCK_KEYS[color.coerceIn(1, 8)]
        blockArt?.let { art -> art.image(key)?.let { bitmap ->
            tileDst.set(x, y, x + size, y + size)
            p.alpha = alpha
            c.drawBitmap(bitmap, null, tileDst, p)
            p.alpha = 255
        }}
    }

    /**
     * Opens a save that the final restore in well closes. It scales about (x, y) and rotates about
     * the board center, so position, zoom and tilt apply to the whole seat.
     */
    fun begin(c: Canvas) {
        c.save()
        c.translate(x, y)
        c.scale(scale, scale)
        c.rotate(angle, 4.5f * cell, 9 * cell)
        c.translate(-x, -y)
    }

    /**
     * Chooses the badge mood by priority: out, winner, hit stages, lingering sadness, throwing, a
     * recent clear, then stack height. The change time is stamped for the pop animation.
     */
    fun updateFace(
        s: SeatFrame,
        index: Int,
        stage: BrickStage,
        winner: Boolean = false,
        initial: Boolean = false,
    ) {
        // Throughout the 0.38 to 1 s hit window the sad deadline keeps moving, so "sad" shows for
        // 1.4 s after "hit" ends.
        if (stage.effects.hitAge(index, stage.seconds) > 0.38f && stage.effects.hitAge(index, stage.seconds) < 1f)
            sadUntil = stage.seconds + 1.4f

        var top = 0
        // The grid is scanned top-down in row-major order; the first filled cell gives stack
        // height 18 - row. Example: index 27 is row 3, height 15, "panic"; index 90 is row 10,
        // height 8, "steady".
        for (row in 0 until s.grid.size) {
            if (s.grid[row] > 0) {
                top = 18 - row / 9
                break
            }
        }

        val mood = if (!s.alive) "out" else when {
            winner -> "happy"
            stage.effects.hitAge(index, stage.seconds) in 0f..0.38f -> "gasp"
            stage.effects.hitAge(index, stage.seconds) > 0.38f && stage.effects.hitAge(index, stage.seconds) < 1f -> "hit"
            stage.seconds < sadUntil -> "sad"
            stage.effects.throwing(index, stage.seconds) -> "evil"
            stage.seconds - stage.effects.clearAt[index] < 1.2f -> "happy"
            top > 13 -> "panic"
            top > 10 -> "unsure"
            else -> "steady"
        }

        if (faceMood != mood) {
            faceMood = mood
            faceAt = if (initial) -100f else stage.seconds
        }
    }

    /**
     * Draws the whole seat for this frame from the cached layers and live effect timers. Saves and
     * restores are paired across both branches: begin, the shake save, an optional launch filter
     * save and the ceiling clip save are each closed in order before the badge, charge bar and
     * shield are drawn.
     */
    fun well(
        c: Canvas,
        s: SeatFrame,
        index: Int,
        stage: BrickStage,
        calm: Boolean,
        empty: Boolean,
        pinups: Boolean,
        winner: Boolean = false,
    ) {
        if (!visible) return
        val z = cell
        val gameWidth = 9 * z
        val gameHeight = 18 * z
        begin(c)
        // Summed effect shakes plus a 44 rad/s wobble of 0.12 cells while BASS is active. Dividing
        // by scale keeps the pixel amplitude after begin's zoom.
        val shake = (
            stage.effects.hitShake(index, stage.seconds, z, calm) +
                stage.effects.ceilingShake(index, stage.seconds, calm) +
                stage.effects.collapseShake(index, stage.seconds, z, calm) +
                if (!calm && s.mods[Mod.BASS.ordinal] > 0) sin(stage.seconds * 44f) * z * 0.12f else 0f
            ) / scale
        c.translate(shake, stage.effects.hitLift(index, stage.seconds, z, calm) / scale)

        // Offsets match the translations used when these layers were drawn in prepare.
        c.drawBitmap(staticLayer!!, x - 3 * z, y - 7 * z, null)
        c.drawBitmap(header!!, x - 3 * z, y - 7 * z, null)
        c.drawBitmap(nextPiece!!, x + 7.75f * z, y + -5.35f * z, null)

        placeLabel?.let {
            val age = stage.seconds - placeAt
            // Two Gaussian pulses per 1.15 s cycle, at phases 0.07 and 0.27, the second at 55%
            // height; a peak adds up to 16% to the label scale.
            val bounce = if (calm) 1f else (stage.seconds % 1.15f / 1.15f).let { phase ->
                // Double beat: a lift and a smaller answer every 1.15s.
                val pulse = exp(-(((phase - 0.07f) / 0.045f).let { it * it })) +
                    0.55f * exp(-(((phase - 0.27f) / 0.055f).let { it * it }))
                1f + pulse * 0.16f
            }
            // Damped spring for the first 0.6 s after a place change. At age 0 the scale is 1 +
            // 1.3 + 0.08 = 2.38, settling toward 1.
            val scale = if (!calm && age in 0f..0.6f) {
                val t = age / 0.6f
                1f + 1.3f * exp(-9f * t) * cos(13f * t) + 0.08f * (1f - t)
            } else bounce
            c.save()
            c.translate(x + 0.55f * z, y + -3.95f * z)
            if (!calm && age in 0f..0.6f) {
                // The ring grows from 0.6 to 2.1 times 2.35 cells while its stroke thins; alpha
                // reaches 0 at ring 0.625.
                val ring = age / 0.6f
                p.color = 0xffffffff.toInt()
                p.alpha = (max(0f, 1f - 1.6f * ring) * 178f).toInt()
                p.style = Paint.Style.STROKE
                p.strokeWidth = 0.282f * z * (1f - ring)
                c.drawCircle(0f, 0f, (0.6f + 1.5f * ring) * 2.35f * z, p)
                p.style = Paint.Style.FILL
                p.alpha = 255
            }
            c.rotate(-9f)
            c.scale(scale, scale)
            c.drawBitmap(it, -it.width * 0.5f, -it.height * 0.5f, null)
            c.restore()
        }

        // Scope for the clear side-shake and punch; closed after the alive branch's launch filter,
        // or directly in the knocked-out branch.
        c.save()
        val clearAge = stage.seconds - stage.effects.clearAt[index]
        // The shake lasts longer for bigger clears. Example: 4 rows gives 4 × 0.08 + 0.45 = 0.77
        // s, fading linearly.
        val sideImpact = if (clearAge >= 0f)
            max(0f, 1f - clearAge / (stage.effects.clearCount[index] * 0.08f + 0.45f)) else 0f
        c.translate(sin(stage.seconds * 90f) * sideImpact * z * if (calm) 0.025f else 0.18f, 0f)
        stage.effects.punch(c, index, stage.seconds, z, x, y, calm)
        c.drawBitmap(glass!!, x - 0.45f * z, y - 0.45f * z, null)

        wellClip.reset()
        r.set(x, y, x + gameWidth, y + gameHeight)
        wellClip.addRoundRect(r, 0.2f * z, 0.2f * z, Path.Direction.CW)
        c.clipPath(wellClip)

        // When true, a canvas save is pending. It is restored by the branch that runs: in the
        // knocked-out branch before its own save, otherwise after the ceiling overlay.
        val launchFilter = stage.beginLaunchFilter(c, index, x, y, gameWidth, gameHeight, calm)
        if (s.alive && !empty && !winner) {
            drawWashes(c, s, stage, calm)
            val cutHit = stage.effects.cutHit(index, stage.seconds, calm)
            // Three translucent tinted boxes at a quarter of the cut strength: a wide one shifted
            // 3.6 px left and thin strips on both edges.
            if (cutHit > 0f) {
                val alpha = (cutHit * 0.25f * 255).toInt() shl 24
                stage.box(c, x - 3.6f, y, gameWidth, gameHeight, alpha or 0x42ceef, 0f)
                stage.box(c, x + gameWidth - 0.18f * z, y, 0.18f * z, gameHeight, alpha or 0xff408f, 0f)
                stage.box(c, x, y, 0.18f * z, gameHeight, alpha or 0x5fffff, 0f)
            }

            if (pinups && (stage.isHot(index) || pinAmount(stage.seconds) > 0f)) {
                val key = PINUP_KEYS[pinIndex]
                val twin = stage.art?.pinupSurface(key)
                if (twin != null) {
                    val amount = pinAmount(stage.seconds)
                    // Impact runs from 1 to 0 over the first third of a second after a clear; the
                    // pinup bobs up by at most 1.2% of the well height.
                    val impact = (1f - (stage.seconds - stage.effects.clearAt[index]) * 3f).coerceIn(0f, 1f)
                    val travel = sin(impact * PI).toFloat() * gameHeight * 0.012f
                    // The pinup rises from the bottom as its amount grows. Example: at amount 0.5
                    // its top sits halfway down the well.
                    val top = y + (1f - amount) * gameHeight - travel
                    val bottom = top + gameHeight
                    stage.rect.set(x, top, x + gameWidth, bottom)
                    p.alpha = 216
                    c.drawBitmap(twin, null, stage.rect, p)
                    p.alpha = 255
                    p.alpha = (amount * (0.65f + 0.35f * impact) * 255f).toInt()
                    stage.rect.set(x, top, x + gameWidth, bottom)
                    c.drawBitmap(pinFrame!!, null, stage.rect, p)
                    p.alpha = 255
                    if (impact > 0f) {
                        stage.paint.xfermode = screenBlend
                        stage.box(c, x, top, gameWidth, gameHeight, (impact * 0.035f * 255f).toInt() shl 24 or 0xb4eaff, 0f)
                        stage.paint.xfermode = null
                    }
                    // A light sweep runs across the pinup right after it turns hot.
                    val sweep = stage.seconds - pinAt
                    if (sweep >= 0f && sweep < 0.9f && pinHot) {
                        c.save()
                        // Maps the unit gradient to the well size and moves it from one well width
                        // left of the well to two widths right over 0.9 s, fading as it goes.
                        c.translate(x - gameWidth + sweep / 0.9f * gameWidth * 3f, top)
                        c.scale(gameWidth, gameHeight)
                        p.shader = pinShine
                        p.alpha = ((1f - sweep / 0.9f) * 0.5f * 255f).toInt()
                        c.drawRect(0f, 0f, 1f, 1f, p)
                        p.shader = null
                        p.alpha = 255
                        c.restore()
                    }
                }
            }
            // The fighter fades out as the pinup covers the well; at full pinup floorAlpha is 0
            // and the body is skipped.
            val floorAlpha = if (pinups && (stage.isHot(index) || pinAmount(stage.seconds) > 0f))
                1f - pinAmount(stage.seconds) else 1f
            if (floorAlpha > 0f) {
                c.save()
                c.clipRect(x, y, x + gameWidth, y + gameHeight)
                stage.bodySprite(
                    c, s.fighter, x + gameWidth / 2, y + gameHeight - z * 0.1f, gameHeight * 0.97f,
                    calm, stage.effects.throwing(index, stage.seconds), gameWidth, false, (140 * floorAlpha).toInt(), false,
                )
                c.restore()
            }

            c.save()
            // Hides cells above the ceiling. While easing, the larger of target and current value
            // is used, so the lower edge wins and nothing shows through the moving cap.
            c.clipRect(
                x,
                y + (if (calm) ceilingTo.toFloat() else max(s.ceiling.toFloat(), ceiling(stage.seconds))) * z,
                x + gameWidth,
                y + gameHeight,
            )
            c.save()
            // Halves the board into its lower middle: (x, y) maps to (x + width/4, y + height/2)
            // and the bottom-right corner to (x + 3·width/4, y + height).
            if (s.mods[Mod.SHRINK.ordinal] > 0) {
                c.translate(x + gameWidth * 0.25f, y + gameHeight * 0.5f)
                c.scale(0.5f, 0.5f)
                c.translate(-x, -y)
            }
            c.save()
            val collapseScale = stage.effects.collapseScale(index, stage.seconds, calm)
            // Vertical squash anchored at the board's bottom edge.
            c.scale(1f, collapseScale, x + gameWidth / 2, y + gameHeight)
            val clear = stage.seconds - stage.effects.clearAt[index]
            val cleared = stage.effects.clearCount[index]
            // Largest cleared row index, which is the lowest cleared line on screen; only rows
            // above it (smaller index) get the drop animation.
            var lowestCleared = -1
            for (i in 0 until cleared) {
                lowestCleared = max(lowestCleared, stage.effects.clearRows[index][i])
            }

            for (row in 0 until 18) {
                val impact = stage.effects.hitAge(index, stage.seconds)
                // Hit ripple centered on row 9, fading with distance and over 0.4 s, at most a
                // quarter cell.
                var lift = if (!calm && impact >= 0f && impact < 0.4f)
                    sin((row - 9) * 0.65f - 28f * impact) * z * 0.25f * exp(-abs(row - 9) * 0.18f) * (1f - impact / 0.4f)
                else 0f
                // Rows above the cleared lines hang up, then drop into place.
                if (clear >= 0f && clear < 0.85f && row < lowestCleared) {
                    // Example with 2 rows cleared: rows are drawn 2 cells higher until 0.42 s,
                    // fall to rest by 0.65 s, then wobble at 0.13 cells until 0.85 s.
                    lift = if (clear < 0.42f) -cleared * z
                    else -cleared * z * max(0f, 1f - (clear - 0.42f) / 0.23f) +
                        sin(max(0f, clear - 0.65f) * 30f) * z * 0.13f
                }
                // Landing squash: starts at 1 for a hard landing or 0.55 otherwise and falls 3 per
                // second. Rows containing landed cells lose up to 12% of their height from the
                // top.
                val landFade = (if (stage.effects.landHard[index]) 1f else 0.55f) -
                    (stage.seconds - stage.effects.landAt[index]) * 3f
                val indent = if (stage.effects.landingCells[index].any { it >= 0 && it / 9 == row })
                    1f - 0.12f * landFade.coerceAtLeast(0f) else 1f
                rowOffsets[row] = lift
                rowRect.set(
                    x, y + row * z + lift + (1f - indent) * z, x + gameWidth,
                    y + (row + 1) * z + lift,
                )
                c.drawBitmap(rowLayers[row]!!, null, rowRect, null)
                if (cutHit > 0f) {
                    p.alpha = (cutHit * 0.2f * 255f).toInt()
                    // Faint echo of the row, shifted a quarter cell right and slightly down, while
                    // the cut effect is active.
                    rowRect.offset(z * 0.25f, z * 0.08f)
                    c.drawBitmap(rowLayers[row]!!, null, rowRect, p)
                    p.alpha = 255
                }
            }
            c.restore()

            // Hard drops leave a short streak from each block's origin row to where it landed.
            val land = stage.seconds - stage.effects.landAt[index]
            if (!calm && stage.effects.landHard[index] && land >= 0f && land < 0.18f) {
                val landing = stage.effects.landingCells[index]
                for (k in landing.indices) {
                    val cellIndex = landing[k]
                    if (cellIndex >= 0) {
                        val origin = stage.effects.originRows[index][k]
                        val contact = cellIndex / 9
                        // A streak is drawn only when the cell fell. It is 0.7 cells wide and
                        // spans origin through contact inclusive, so (contact - origin + 1) cells
                        // tall, fading over 0.18 s.
                        if (origin < contact) {
                            val lift = (1f - land / 0.18f) * 0.3f
                            val alpha = (lift * 255f).toInt() shl 24 or 0xffffff
                            stage.box(c,
                                x + (cellIndex % 9 + 0.15f) * z,
                                y + origin * z,
                                0.7f * z, (contact - origin + 1) * z,
                                alpha, 0f)
                        }
                    }
                }
            }

            // Ghost first, so the falling piece draws over it where they overlap.
            drawPiece(c, s, s.landY, ghost = true, stage, calm)
            drawPiece(c, s, s.py, ghost = false, stage, calm)
            c.save()
            // Power objects get the same squash as the rows and their row's lift from rowOffsets,
            // so they stay on their cells.
            c.scale(1f, collapseScale, x + gameWidth / 2, y + gameHeight)
            for (i in s.powers.indices) {
                if (s.powers[i] >= 0) {
                    stage.powerObject(
                        c, s.powers[i], x + (i % 9 + 0.5f) * z,
                        y + (i / 9 + 0.5f) * z + rowOffsets[i / 9], z, calm, i % 9,
                    )
                }
            }
            c.restore()
            drawPiecePowers(c, s, stage, calm)
            // Closes the SHRINK scope; the lights-out cover, conditions and clear effects below
            // are drawn at full size inside the ceiling clip.
            c.restore()
            if (s.mods[Mod.LIGHTS_OUT.ordinal] > 0) {
                stage.box(c, x, y + gameHeight * 0.5f, gameWidth, gameHeight * 0.5f, 0xf2293b50.toInt(), 0f)
                stage.icon(c, Power.LIGHTS_OUT.ordinal, x + gameWidth / 2 - 1.1f * z, y + gameHeight * 0.68f, 2.2f * z)
            }
            drawConditions(c, s, stage, calm)
            drawClear(c, index, stage, calm)

            // A small sparkle visits one of the bottom cells every few seconds.
            val signAt = stage.seconds % 3.7f
            if (!calm && signAt < 0.4f) {
                val column = (stage.seconds / 3.7f).toInt() % 9
                val row = 17 - (stage.seconds / 11.1f).toInt() % 4
                if (s.grid[row * 9 + column] > 0) {
                    val cx = x + (column + 0.7f) * z
                    val cy = y + (row + 0.25f) * z
                    val bob = sin(signAt / 0.4f * PI).toFloat() * z * 0.18f
                    p.color = 0xff0a0a4a.toInt()
                    p.strokeWidth = 3.6f
                    c.drawLine(cx - bob, cy, cx + bob, cy, p)
                    c.drawLine(cx, cy - bob, cx, cy + bob, p)
                    p.color = 0xffffffff.toInt()
                    p.strokeWidth = 1.92f
                    c.drawLine(cx - bob, cy, cx + bob, cy, p)
                    c.drawLine(cx, cy - bob, cx, cy + bob, p)
                }
            }

            // Faint slanted glare band across the well, from 10 to 17% height on the left to 32 to
            // 39% on the right.
            path.reset()
            path.moveTo(x, y + 0.1f * gameHeight)
            path.lineTo(x + gameWidth, y + 0.32f * gameHeight)
            path.lineTo(x + gameWidth, y + 0.39f * gameHeight)
            path.lineTo(x, y + 0.17f * gameHeight)
            path.close()
            p.color = 0x08ffffff
            c.drawPath(path, p)

            // Same fade as the landing squash, drawn as a bright strip along the well floor.
            val landFlash = (if (stage.effects.landHard[index]) 1f else 0.55f) -
                (stage.seconds - stage.effects.landAt[index]) * 3f
            if (landFlash > 0f) stage.box(c, x, y + gameHeight - 0.3f * z, gameWidth, 0.3f * z,
                (0.8f * landFlash * 255f).toInt() shl 24 or 0xffffdc, 0f)

            // Full-well white flash over the first 0.5 s after a clear, starting at alpha 191 and
            // decaying exponentially.
            val clearFlash = 1f - (stage.seconds - stage.effects.clearAt[index]) * 2f
            if (!calm && clearFlash in 0f..1f) stage.box(c, x, y, gameWidth, gameHeight,
                (255f * 0.75f * exp(-7f * (1f - clearFlash))).toInt() shl 24 or 0xffffff, 0f)
            c.restore()
        } else if (!s.alive || winner) {
            val outGet = stage.effects.outAge(index, stage.seconds)
            // Ease-out cubic: the face plate starts sliding 0.5 s after the knockout and arrives
            // 0.45 s later.
            val slide = if (calm) 1f else {
                val note = ((outGet - 0.5f) / 0.45f).coerceIn(0f, 1f)
                1f - (1f - note) * (1f - note) * (1f - note)
            }
            if (!s.alive) {
                stage.effects.knockoutLayers(c, stage, this, index, stage.seconds, calm)
            }
            // Unwinds the launch filter and shake scope before the blast so the blast is drawn
            // without them; the new save is closed after impactCut.
            if (launchFilter) c.restore()
            c.restore()
            c.save()
            if (!s.alive) {
                stage.effects.knockoutBlast(c, stage, this, index, stage.seconds, calm)
            }
            if (winner || calm || outGet >= 0.5f) {
                val size = gameWidth * if (winner) 0.72f else 0.86f
                val style = if (calm) 0f else 0.5f
                val face = if (winner) "happy"
                    else if (outGet < 2.2f + style || ((outGet - style - 2.2f) / 1.3f).toInt() % 2 == 1) "out"
                    else "sad"
                c.save()
                c.translate(
                    x + gameWidth / 2,
                    y + (if (winner) 0.16f else 0.13f) * gameHeight + size / 2 + if (winner) 0f else (1f - slide) * gameHeight,
                )
                // Sway of at most 0.04 radians, converted to degrees for the canvas.
                if (!calm && !winner) c.rotate((sin(outGet * 2.6f) * 0.04f * 180f / PI).toFloat())
                stage.facePlate(c, s.fighter, face, -size / 2, -size / 2, size, 0.2f * z)
                c.restore()
            }
            // The restore above dropped the well clip, so it is applied again for the ceiling
            // overlay.
            c.clipPath(wellClip)
        }

        // The ceiling cap is drawn in both branches, stacked from dark frame, seat color, a darker
        // inner panel and a light rim along its lower edge.
        val visibleCeiling = if (calm) ceilingTo.toFloat() else ceiling(stage.seconds)
        if (visibleCeiling > 0f) {
            val height = visibleCeiling * z
            val bottom = y + height
            stage.box(c, x - 3f, y - 4f, gameWidth + 6f, height + 4f, 0xff0a0a4a.toInt(), 0f)
            stage.box(c, x + 0.15f * z, y + 0.15f * z, gameWidth - 0.3f * z,
                max(height - 0.3f * z, 0f),
                BRICK_DEEP[s.color.coerceIn(0, 3)], 0f)
            val violet = BRICK_DEEP[s.color.coerceIn(0, 3)]
            stage.box(c, x + 0.25f * z, y + 0.22f * z, gameWidth - 0.5f * z,
                max(height - 0.6f * z, 0f),
                mix(violet, 0xff0a0a4a.toInt(), 0.35f), 0.12f * z)
            stage.box(c, x, bottom - 0.34f * z, gameWidth, 0.34f * z, 0xff0a0a4a.toInt(), 0f)
            p.color = BRICK_LIGHT[s.color.coerceIn(0, 3)]
            c.drawRect(x + 3f, bottom - 0.24f * z, x + gameWidth - 3f, bottom - 0.08f * z, p)
        }
        if (launchFilter && s.alive && !winner) c.restore()
        stage.effects.impactCut(c, stage, s, this, calm, index)
        c.restore()
        if (!s.alive || winner) {
            val label = if (winner) winnerLabel else outLabel
            if (label != null) {
                val age = stage.effects.outAge(index, stage.seconds)
                val smash = if (calm || winner) 1f else
                    1f + sin(min(1f, age * 4f) * PI * 3).toFloat() * exp(-age * 5f) * 0.24f
                c.save()
                c.scale(smash, smash, x + gameWidth / 2, y + 0.68f * gameHeight)
                c.drawBitmap(label, x + gameWidth / 2 - label.width / 2, y + 0.68f * gameHeight - label.height / 2, null)
                c.restore()
            }
        }

        if (s.alive && !empty) {
            var shown = 0
            // At most two mod icons, taken in mod order and placed right to left from the well's
            // right edge. The arc shows the remaining fraction. Example: 240 of 480 ticks draws a
            // half circle clockwise from the top.
            for (modIndex in s.mods.indices) {
                if (s.mods[modIndex] <= 0 || shown >= 2) continue
                val center = x + gameWidth - 0.8f * z - shown * 1.9f * z
                val modY = y + 2.6f * z
                stage.icon(c, MOD_POWERS[modIndex], center - 0.65f * z, modY - 0.65f * z, 1.3f * z)
                r.set(center - 0.83f * z, modY - 0.83f * z, center + 0.83f * z, modY + 0.83f * z)
                p.color = 0xffff4fa3.toInt()
                p.style = Paint.Style.STROKE
                p.strokeWidth = 0.13f * z
                val remaining = (s.mods[modIndex].toFloat() / MOD_TICKS[modIndex]).coerceIn(0f, 1f)
                c.drawArc(r, -90f, 360f * remaining, false, p)
                p.style = Paint.Style.FILL
                shown++
            }
        }

        c.drawBitmap(labels!!, x - 0.5f * z, y + gameHeight - 0.15f * z, null)
        // The power bank is left out in solo play, using the flag recorded by the last prepare.
        if (!lastSolo) bank(c, s, stage, index)
        val badgeX = if (faceLeft) x - 3.4f * z else x + gameWidth + 0.2f * z
        val badgeY = y + gameHeight + -3.05f * z
        val badgeSize = 3.2f * z
        val faceGet = stage.seconds - faceAt
        // Mood-change pop: up to 12% larger at 0.09 s, back to normal by 0.18 s.
        val faceScale = if (calm || faceGet > 0.18f) 1f else
            1f + sin(faceGet / 0.18f * PI).toFloat() * 0.12f
        c.save()
        c.scale(faceScale, faceScale, badgeX + badgeSize / 2, badgeY + badgeSize / 2)
        c.rotate(2.57831f, badgeX + badgeSize / 2, badgeY + badgeSize / 2)
        stage.faceBox(c, s.fighter, faceMood, badgeX, badgeY, badgeSize, BRICK_SEATS[s.color.coerceIn(0, 3)])
        // Flash and burst lines when the face changes mood.
        if (!calm && faceGet >= 0f && faceGet < 0.34f) {
            val p01 = faceGet / 0.34f
            val painted = 1f - p01
            val warm = faceMood == "hit" || faceMood == "gasp" || faceMood == "out"
            // Pure white for the first quarter of the 0.34 s burst, then a tint by mood group.
            val stamp = when {
                p01 < 0.25f -> 0xffffffff.toInt()
                warm -> 0xffff5a6e.toInt()
                faceMood == "evil" -> 0xffb26bff.toInt()
                else -> BRICK_LIGHT[s.color.coerceIn(0, 3)]
            }
            c.save()
            r.set(badgeX, badgeY, badgeX + badgeSize, badgeY + badgeSize)
            path.reset()
            path.addRoundRect(r, 0.1f * badgeSize, 0.1f * badgeSize, Path.Direction.CW)
            c.clipPath(path)
            stage.box(c, badgeX, badgeY, badgeSize, badgeSize,
                (0.85f * painted * 255f).toInt() shl 24 or (0xffffff and stamp), 0.1f * badgeSize)
            p.color = 0xffffffff.toInt()
            p.alpha = (0.9f * painted * 255f).toInt()
            p.strokeWidth = 0.02f * badgeSize
            for (spark in 0 until 14) {
                // 14 lines every π/7 radians, rotated by the seat index so seats differ, with
                // inner radii cycling through three lengths.
                val around = spark * PI / 7 + index
                val near = (0.42f + (spark % 3) * 0.1f) * badgeSize
                val far = 0.9f * badgeSize
                c.drawLine(badgeX + badgeSize / 2 + cos(around).toFloat() * near,
                    badgeY + badgeSize / 2 + sin(around).toFloat() * near,
                    badgeX + badgeSize / 2 + cos(around).toFloat() * far,
                    badgeY + badgeSize / 2 + sin(around).toFloat() * far, p)
            }
            p.alpha = 255
            c.restore()
        }
        c.restore()

        if (s.alive) {
            val thickness = 0.13f * badgeSize
            // Charge fills out of 15, never narrower than the bar's thickness. At full charge the
            // fill toggles to pink every 1/6 s.
            val charge = (s.charge.toFloat() / 15f).coerceIn(0f, 1f)
            val energyY = badgeY - 0.3f * badgeSize
            stage.box(c, badgeX - 0.25f * thickness, energyY - 0.25f * thickness, badgeSize + 0.5f * thickness, 1.5f * thickness, 0xff0a0a4a.toInt(), thickness * 0.75f)
            stage.box(c, badgeX, energyY, badgeSize, thickness, 0x30ffffff, thickness / 2f)
            stage.box(c, badgeX, energyY, max(thickness, charge * badgeSize), thickness,
                if (!calm && s.charge >= 15 && (stage.seconds * 6f).toInt() % 2 == 1)
                    0xffff4fa3.toInt() else 0xffffffff.toInt(), thickness / 2f)
        }

        if (s.shield) {
            p.color = 0xff68b044.toInt()
            p.alpha = 178
            p.style = Paint.Style.STROKE
            p.strokeWidth = 0.2f * z
            r.set(x - 0.5f * z, y - 0.5f * z, x + gameWidth + 0.5f * z, y + gameHeight + 0.5f * z)
            c.drawRoundRect(r, 0.7f * z, 0.7f * z, p)
            p.style = Paint.Style.FILL
            p.alpha = 255
        }

        c.restore()
    }

    /**
     * Draws the line-clear animation for up to 1.6 s: cells squash from the row middle outward,
     * three fragments per cell burst up and fall, a ring marks multi-line clears, and one pip per
     * cleared line lights up in turn.
     */
    private fun drawClear(c: Canvas, seatIndex: Int, stage: BrickStage, fast: Boolean) {
        val clear = stage.seconds - stage.effects.clearAt[seatIndex]
        if (clear < 0f || clear > 1.6f) return
        val count = stage.effects.clearCount[seatIndex]
        val z = cell
        for (i in 0 until count) {
            val row = stage.effects.clearRows[seatIndex][i]
            for (column in 0 until 9) {
                // Cells collapse from the middle of the row outward.
                val fastBlock = clear - abs(column - 4) * 0.018f
                if (fastBlock < 0.23f) {
                    c.save()
                    c.translate(x + column * z, y + row * z + z / 2f)
                    // The vertical squash reaches its 0.12 floor at 0.23 s, when the cell stops
                    // being drawn.
                    c.scale(1f, (1f - fastBlock * 3.7f).coerceAtLeast(0.12f))
                    if (fast) block(c, 0f, -z / 2f, z, stage.effects.clearCells[seatIndex][row * 9 + column])
                    else {
                        tileDst.set(0f, -z / 2f, z, z / 2f)
                        clearTile?.let { c.drawBitmap(it, null, tileDst, p) }
                    }
                    path.reset()
                    path.moveTo(2f, -z * 0.3f)
                    path.lineTo(z * 0.5f, 0f)
                    path.lineTo(z * 0.3f, z * 0.3f)
                    p.color = 0xff0a0a4a.toInt()
                    p.style = Paint.Style.STROKE
                    p.strokeWidth = 2.4f
                    c.drawPath(path, p)
                    p.style = Paint.Style.FILL
                    c.restore()
                }
                if (fastBlock > 0.15f && fastBlock < 0.65f) {
                    val burst = (fastBlock - 0.15f) / 0.5f
                    repeat(3) { piece ->
                        val key = FRAGMENT_KEYS[(column + i) % FRAGMENT_KEYS.size]
                        stage.image(
                            c, key,
                            x + column * z + z / 2f + (piece - 1) * z * burst * 2f,
                            y + row * z + z / 2f - z * burst + burst * burst * z * 4f,
                            z * (0.25f + count * 0.04f),
                            z * (0.25f + count * 0.04f),
                            ((1f - burst) * 255f).toInt(),
                        )
                    }
                }
            }
        }
        // Only multi-line clears get the expanding oval, centered on the first recorded cleared
        // row and fading over 0.8 s.
        if (count > 1 && clear < 0.8f) {
            p.color = 0xffbffff4.toInt()
            p.alpha = ((1f - clear / 0.8f) * 255f).toInt()
            p.style = Paint.Style.STROKE
            p.strokeWidth = z * 0.12f
            val rowAt = stage.effects.clearRows[seatIndex][0]
            r.set(x + 4.5f * z - (2 + 10 * clear) * z, y + rowAt * z - (0.6f + clear * 4f) * z,
                x + 4.5f * z + (2 + 10 * clear) * z, y + rowAt * z + (0.6f + clear * 4f) * z)
            c.drawOval(r, p)
            p.style = Paint.Style.FILL
            p.alpha = 255
        }
        // Pips light up 0.09 s apart.
        for (i in 0 until count) {
            stage.box(c, x + i * z * 1.1f, y - 0.65f * z, 0.7f * z, 0.3f * z,
                if (clear > i * 0.09f) 0xfffff7a1.toInt() else 0xff0a0a4a.toInt(), 4.8f)
        }
    }

    /**
     * Three stash slots, 2.7 cells each with 0.45 cell gaps, 19.5 cells below the board top. The
     * slot being thrown right now shows empty.
     */
    private fun bank(c: Canvas, seat: SeatFrame, stage: BrickStage, seatIndex: Int) {
        for (i in 0 until 3) {
            val bankX = x + i * (0.45f * cell + 2.7f * cell)
            val bankY = y + 19.5f * cell
            stage.image(c, "tile_empty", bankX, bankY, 2.7f * cell, 2.7f * cell)
            if (i < seat.stash.size && stage.effects.thrownSlot(seatIndex, stage.seconds) != i) {
                // 1.24 times the slot size, shifted by 0.12 of it, keeps the icon centered on the
                // slot.
                stage.icon(c, seat.stash[i], bankX - 0.12f * 2.7f * cell, bankY - 0.12f * 2.7f * cell, 1.24f * 2.7f * cell)
            }
        }
    }

    /**
     * One wash per active mod, flagged when the mod is CHILL, plus one more for a shield. Fast
     * mode freezes time at 0 and uses a weaker strength.
     */
    private fun drawWashes(c: Canvas, seat: SeatFrame, stage: BrickStage, fast: Boolean) {
        for (i in seat.mods.indices) {
            if (seat.mods[i] <= 0) continue
            stage.wash.draw(c, x, y, 9 * cell, 18 * cell, i == Mod.CHILL.ordinal,
                if (fast) 0f else stage.seconds, if (fast) 0.06f else 0.16f, fast)
        }
        if (seat.shield) {
            stage.wash.draw(c, x, y, 9 * cell, 18 * cell, true,
                if (fast) 0f else stage.seconds, if (fast) 0.06f else 0.16f, fast)
        }
    }

    /**
     * Overlays for three mods: GREASED drips five curves with lengths cycling through 35, 49 and
     * 63% of the height, BASS pulses three rings, and HEARTS plays a clip. In fast mode time is
     * frozen and the clip shows its middle frame.
     */
    private fun drawConditions(c: Canvas, seat: SeatFrame, stage: BrickStage, fast: Boolean) {
        val width = 9 * cell
        val height = 18 * cell
        val time = if (fast) 0f else stage.seconds
        if (seat.mods[Mod.GREASED.ordinal] > 0) {
            p.color = 0x99d9b54b.toInt()
            p.style = Paint.Style.STROKE
            p.strokeWidth = 0.2f * cell
            for (i in 0 until 5) {
                val sx = x + width * (i + 0.5f) / 5f
                path.reset()
                path.moveTo(sx, y)
                path.cubicTo(sx + 12f, y + height * 0.2f, sx - 9.6f, y + height * 0.3f, sx, y + height * (0.35f + (i % 3) * 0.14f))
                c.drawPath(path, p)
            }
            p.style = Paint.Style.FILL
        }
        if (seat.mods[Mod.BASS.ordinal] > 0) {
            p.color = 0x99ff50a8.toInt()
            p.style = Paint.Style.STROKE
            p.strokeWidth = 0.12f * cell
            for (i in 1..3) {
                // Ring radii grow by 1.4 cells per second and wrap every 0.35 s, so the rings
                // appear to move outward continuously.
                val phase = if (fast) 0f else (time * 2f) % 0.7f
                val r = (i * 0.7f + phase) * cell
                c.drawCircle(x + width * 0.5f, y + height * 0.65f, r, p)
            }
            p.style = Paint.Style.FILL
        }
        if (seat.mods[Mod.HEARTS.ordinal] > 0) {
            stage.art?.clip("heartbreaker")?.let { clip ->
                stage.clip(c, "heartbreaker", if (fast) clip.n / 2 else clip.frameAt(time, true), x, y, width, height, 200)
            }
        }
    }

    /**
     * Draws the current piece at row py. Cells are x, y pairs offset from px, py; turn and 3
     * selects one of the four rotations. The ghost uses the ghost tile. The live piece skips the
     * block carrying a piece power, which drawPiecePowers draws instead.
     */
    private fun drawPiece(c: Canvas, seat: SeatFrame, py: Int, ghost: Boolean, stage: BrickStage, fast: Boolean) {
        val shape = Bricks.all[seat.shape.coerceIn(0, Bricks.all.lastIndex)]
        val cells = shape.turns[seat.turn and 3]
        var i = 0
        while (i < cells.size) {
            val px = seat.px + cells[i]
            val left = x + px * cell
            val top = y + (py + cells[i + 1]) * cell
            if (ghost) ghostTile?.let {
                tileDst.set(left, top, left + cell, top + cell)
                c.drawBitmap(it, null, tileDst, p)
            }
            else if (i / 2 != seat.piecePowerBlock || seat.piecePower < 0) block(c, left, top, cell, shape.color)
            i += 2
        }
    }

    /**
     * Draws the power on the live piece's marked block; an index beyond the rotation's cells draws
     * nothing.
     */
    private fun drawPiecePowers(c: Canvas, seat: SeatFrame, stage: BrickStage, fast: Boolean) {
        if (seat.piecePower < 0) return
        val cells = Bricks.all[seat.shape].turns[seat.turn and 3]
        val i = seat.piecePowerBlock * 2
        if (i + 1 < cells.size)
            stage.powerObject(
                c, seat.piecePower, x + (seat.px + cells[i] + 0.5f) * cell,
                y + (seat.py + cells[i + 1] + 0.5f) * cell, cell, fast, seat.px + cells[i],
            )
    }

    /** Releases the cached bitmaps; the next prepare rebuilds them. */
    fun release() {
        // Canvases are detached before their bitmaps are recycled, so none stays bound to a freed
        // bitmap.
        staticCanvas.setBitmap(null)
        headerCanvas.setBitmap(null)
        nextCanvas.setBitmap(null)
        glassCanvas.setBitmap(null)
        labelCanvas.setBitmap(null)
        rowCanvases.forEach { it.setBitmap(null) }
        header?.recycle()
        header = null
        nextPiece?.recycle()
        nextPiece = null
        ghostTile?.recycle()
        ghostTile = null
        clearTile?.recycle()
        clearTile = null
        pinFrame?.recycle()
        pinFrame = null
        rowLayers.indices.forEach { rowLayers[it]?.recycle(); rowLayers[it] = null }
        staticLayer?.recycle(); glass?.recycle(); glass = null
        settled?.recycle(); labels?.recycle(); placeLabel?.recycle(); outLabel?.recycle(); outLabel = null; winnerLabel?.recycle(); winnerLabel = null
        // With last cleared and dirty set, the next prepare redraws every layer, including the pin
        // frame and the ceiling snap.
        staticLayer = null; settled = null; labels = null; placeLabel = null; last = null
        blockArt = null
        dirty = true
    }

    companion object {
        /**
         * Picked per cleared cell as (column + line) mod 7 for the fragment images.
         */
        private val FRAGMENT_KEYS = arrayOf(
            "block_cherry", "block_orange", "block_lemon", "block_lime", "block_sky",
            "block_grape", "block_bubblegum",
        )

        /**
         * Slot 0 is a placeholder so grid color values 1..8 index directly.
         */
        private val BLOCK_KEYS = arrayOf(
            "", "block_cherry", "block_orange", "block_lemon", "block_lime", "block_sky",
            "block_grape", "block_bubblegum", "block_grey",
        )

        /**
         * Six entries, matching the 0..5 clamp on pinIndex.
         */
        private val PINUP_KEYS = arrayOf(
            "pinup_nurse", "pinup_jacket", "pinup_scooter", "pinup_moonlight", "pinup_curls",
            "pinup_lizard",
        )

        /**
         * Indexed by mod ordinal: the icon shown for each active mod.
         */
        val MOD_POWERS = intArrayOf(1, 2, 3, 5, 9, 11, 14, 18, 6)

        /**
         * Indexed by mod ordinal: the tick count that counts as a full ring for that mod.
         */
        val MOD_TICKS = intArrayOf(600, 480, 480, 480, 480, 600, 600, 360, 480)
    }
}
