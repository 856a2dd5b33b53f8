/*
 * Draws the fighter-pick screen on a 1920×1080 canvas: a gradient backdrop built once, a per-frame
 * pass with four fighter columns, seat-coloured rings around chosen fighters and one card per
 * seat, and a label pass with the title, clock, names and seat tags. Module-level Path,
 * PathMeasure, Paint, Rect and banner objects are reused on every call, so drawing must stay on
 * one thread. The heads-up banner is written only by buildBrickPickLabels and copied by
 * drawBrickPick when calm is false, so labels must be built before the banner shows any text.
 */
package com.solvetix.tv.games.lolbrick

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import kotlin.math.max
import kotlin.math.min

private const val PICK_MARGIN = 48f
private const val PICK_FIRST_CENTRE = 267f
/**
 * Column centres come out at 267, 729, 1191 and 1653, symmetric about x = 960.
 */
private const val PICK_PITCH = 462f
private const val PICK_COLUMN = 438f
private const val PICK_GAP = 24f
private const val PICK_CARD_TOP = 916f
private const val PICK_CARD_HEIGHT = 116f
private const val PICK_RING_TOP = 216f
private const val PICK_RING_SIZE = 272f
/**
 * Scratch objects shared by both draw passes so a frame allocates no paths, paints or rects.
 */
private val PICK_RING = Path()
private val PICK_PART = Path()
private val PICK_MEASURE = PathMeasure()
private val PICK_LABEL_PAINT = Paint(Paint.ANTI_ALIAS_FLAG)
private val PICK_LABEL_RECT = RectF()
private val PICK_CAMO = arrayOf("pick_camo_0", "pick_camo_1", "pick_camo_2", "pick_camo_3")
private val PICK_CAMO_SRC = Rect()
private val PICK_PLAYER_LABELS = arrayOf("P1", "P2", "P3", "P4")
private val PICK_READY_LABELS = arrayOf("P1 READY", "P2 READY", "P3 READY", "P4 READY")
private val PICK_CHOOSING_LABELS =
    arrayOf("P1 CHOOSING", "P2 CHOOSING", "P3 CHOOSING", "P4 CHOOSING")
/**
 * Width 1824 equals a full four-seat card row (4 × 438 + 3 × 24), and it is placed at x = 48.
 */
private val PICK_HEADS_UP = Bitmap.createBitmap(1824, 64, Bitmap.Config.ARGB_8888)
private val PICK_HEADS_UP_CANVAS = Canvas(PICK_HEADS_UP)

/**
 * Builds the backdrop once; CLAMP makes everything past the 1600 px radius take the outermost
 * colour.
 */
fun buildBrickPickBackdrop(): Bitmap {
    val b = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888)
    val c = Canvas(b)
    val p = Paint(Paint.ANTI_ALIAS_FLAG)
    p.shader = RadialGradient(
        960f,
        160f,
        1600f,
        intArrayOf(0xFF252E78.toInt(), 0xFF10163F.toInt(), 0xFF070B26.toInt()),
        floatArrayOf(0f, 0.55f, 1f),
        Shader.TileMode.CLAMP
    )
    c.drawRect(0f, 0f, 1920f, 1080f, p)
    return b
}

fun drawBrickPick(c: Canvas, stage: BrickStage, state: BrickScreen.Pick, calm: Boolean) {
    c.drawBitmap(stage.pickBackdrop, 0f, 0f, null)
    // Seats are capped at four because the columns, colour arrays and label arrays all hold four
    // entries.
    val seats = min(4, state.seats.size)
    for (f in 0 until 4) {
        val cx = PICK_FIRST_CENTRE + f * PICK_PITCH
        var who = "steady"
        var locking = false
        for (s in 0 until seats) {
            val pick = state.seats[s]
            // Only locked seats change a fighter's face; if several locked seats share a fighter
            // the last one wins, with an odd colour giving "evil" and an even one "happy".
            if (pick.fighter != f || !pick.locked) continue
            who = if (pick.color % 2 == 1) "evil" else "happy"
            val age = stage.seconds - stage.pickLockAt[s]
            // The body animates while any locked seat's lock is under 1.3 s old; a negative age,
            // with the lock time ahead of the clock, is ignored.
            if (age >= 0f && age < 1.3f) locking = true
        }
        stage.box(c, cx - 112f, 240f, 224f, 224f, 0xFFFFFFFF.toInt(), 26f)
        stage.facePlate(c, f, who, cx - 100f, 252f, 200f, 4f)
        stage.bodySprite(c, f, cx, 824f, 288f, calm, locking, 320f)
    }

    for (s in 0 until seats) {
        val pick = state.seats[s]
        val f = pick.fighter.coerceIn(0, 3)
        val cx = PICK_FIRST_CENTRE + f * PICK_PITCH
        var twins = 0
        var behind = 0
        // twins counts every seat on fighter f, this one included, and behind counts those with a
        // lower index, so each seat gets a distinct slice index from 0 to twins - 1.
        for (j in 0 until seats) {
            if (state.seats[j].fighter.coerceIn(0, 3) == f) {
                twins++
                if (j < s) behind++
            }
        }
        stage.paint.color = BRICK_SEATS[pick.color.coerceIn(0, 3)]
        stage.paint.style = Paint.Style.STROKE
        stage.paint.strokeWidth = 8f
        stage.rect.set(
            cx - PICK_RING_SIZE / 2, PICK_RING_TOP,
            cx + PICK_RING_SIZE / 2, PICK_RING_TOP + PICK_RING_SIZE
        )
        if (twins == 1) {
            c.drawRoundRect(stage.rect, 32f, 32f, stage.paint)
        } else {
            // Seats sharing a fighter each stroke their own slice of the ring
            PICK_RING.rewind()
            PICK_RING.addRoundRect(stage.rect, 32f, 32f, Path.Direction.CW)
            PICK_MEASURE.setPath(PICK_RING, true)
            val length = PICK_MEASURE.length
            PICK_PART.rewind()
            // With three seats on one fighter, the seat with behind = 1 strokes from one third to
            // two thirds of the perimeter.
            PICK_MEASURE.getSegment(
                length * behind / twins, length * (behind + 1) / twins, PICK_PART, true
            )
            c.drawPath(PICK_PART, stage.paint)
        }
        // Style goes back to FILL because stage.paint is shared with the other drawing calls.
        stage.paint.style = Paint.Style.FILL
    }

    // Four seats give a 1824 px row with left = 48; a single seat gives 438 px with left = 741.
    val row = PICK_COLUMN * seats + PICK_GAP * max(0, seats - 1)
    val left = (1920f - row) / 2f
    for (s in 0 until seats) {
        val color = state.seats[s].color.coerceIn(0, 3)
        val x = left + s * (PICK_COLUMN + PICK_GAP)
        stage.box(c, x - 5f, PICK_CARD_TOP - 5f, PICK_COLUMN + 10f, PICK_CARD_HEIGHT + 14f, 0xFF0A0A4A.toInt(), 25f)
        // When there is no art or no image for this colour, a plain seat-coloured card is drawn
        // instead.
        val camo = stage.art?.image(PICK_CAMO[color])
        if (camo == null) {
            stage.box(c, x, PICK_CARD_TOP, PICK_COLUMN, PICK_CARD_HEIGHT, BRICK_SEATS[color], 20f)
            continue
        }
        stage.rect.set(x, PICK_CARD_TOP, x + PICK_COLUMN, PICK_CARD_TOP + PICK_CARD_HEIGHT)
        PICK_RING.rewind()
        PICK_RING.addRoundRect(stage.rect, 20f, 20f, Path.Direction.CW)
        c.save()
        // save/restore limits the rounded clip to this one card.
        c.clipPath(PICK_RING)
        // The source window is 438 × 116, the card's own size, shifted by colour; colour 1 reads
        // (110, 90)–(548, 206), so the camo is not scaled.
        PICK_CAMO_SRC.set(color * 70 + 40, color * 60 + 30, color * 70 + 478, color * 60 + 146)
        stage.paint.color = 0xFFFFFFFF.toInt()
        c.drawBitmap(camo, PICK_CAMO_SRC, stage.rect, stage.paint)
        c.restore()
    }
    if (!calm) {
        c.drawBitmap(PICK_HEADS_UP, PICK_MARGIN, 132f, null)
    }
}

/**
 * Writes the label layer and redraws the shared heads-up banner as a side effect.
 */
fun buildBrickPickLabels(c: Canvas, text: BrickText, s: BrickScreen.Pick) {
    text.raised(c, "PICK UR FIGHTER", 64f, 96f, 72f, 0xFFFF4FA3.toInt(), "left", 1440f)
    // For example, secs = 7 renders as "0:07".
    val clock = "0:" + s.secs.toString().padStart(2, '0')
    text.raised(c, clock, 1856f, 96f, 64f, 0xFF0A0A4A.toInt(), "right", 224f)
    // The banner is cleared to transparent first; otherwise new text would be drawn over the old
    // pixels.
    PICK_HEADS_UP.eraseColor(0)
    text.raised(
        PICK_HEADS_UP_CANVAS,
        "HEADS UP: THIS ONE FLASHES. CALM EFFECTS IS IN SETTINGS.",
        16f, 32f, 28f, 0xFF0A0A4A.toInt(), "left", 1792f
    )

    for (f in 0 until 4) {
        text.raised(c, Fighter.entries[f].display.uppercase(), PICK_FIRST_CENTRE + f * PICK_PITCH, 872f, 40f, 0xFF0A0A4A.toInt(), max = 390f)
    }
    val seats = min(4, s.seats.size)
    for (i in 0 until seats) {
        val seat = s.seats[i]
        val color = seat.color.coerceIn(0, 3)
        // The tag sits 182 px left of the fighter's column centre and is stacked by colour, so
        // colour 2 lands at y = 382 and seats of different colours on one fighter do not overlap.
        val cx = PICK_FIRST_CENTRE + seat.fighter.coerceIn(0, 3) * PICK_PITCH - 182f
        val y = 262f + color * 60f
        PICK_LABEL_PAINT.color = BRICK_SEATS[color]
        PICK_LABEL_RECT.set(cx - 30f, y - 22f, cx + 30f, y + 22f)
        c.drawRoundRect(PICK_LABEL_RECT, 10f, 10f, PICK_LABEL_PAINT)
        text.raised(c, PICK_PLAYER_LABELS[color], cx, y, 28f, 0xFF0A0A4A.toInt(), max = 52f)
    }

    val row = PICK_COLUMN * seats + PICK_GAP * max(0, seats - 1)
    val left = (1920f - row) / 2f
    for (i in 0 until seats) {
        val seat = s.seats[i]
        val color = seat.color.coerceIn(0, 3)
        val x = left + i * (PICK_COLUMN + PICK_GAP) + 24f
        text.raised(c, seat.player.name.uppercase(), x, 950f, 36f, 0xFF0A0A4A.toInt(), "left", 390f)
        // The ready or choosing line depends on the locked flag and is indexed by colour, not by
        // seat.
        val line = if (seat.locked) PICK_READY_LABELS[color] else PICK_CHOOSING_LABELS[color]
        text.raised(c, line, x, 995f, 28f, 0xFF0A0A4A.toInt(), "left", 390f)
    }
}
