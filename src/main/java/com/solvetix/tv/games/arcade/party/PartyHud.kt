package com.solvetix.tv.games.arcade.party

import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.LocalTextStyle
import com.solvetix.tv.games.arcade.Scene
import com.solvetix.tv.ui.AvatarChip
import com.solvetix.tv.ui.FitText
import com.solvetix.tv.ui.LocalAvatars
import com.solvetix.tv.ui.SolvetixColors
import kotlin.math.ceil
import kotlin.math.sin

private const val SAFE_X = 96f
private const val SAFE_Y = 56f
private const val PLATE_W = 340f
private const val PLATE_H = 108f
private const val WORD_SECONDS = 1.2
private fun playerColour(index: Int): Int =
    SolvetixColors.playerPalette[Math.floorMod(index, SolvetixColors.playerPalette.size)].toArgb()
private val HUD_INK = 0xFF140E2B.toInt()
private val CREAM = 0xFFFFF4D6.toInt()
private val OUT_PLATE = 0xFFD8D2E4.toInt()
private val OUT_TEXT = Color(0xFF4B4560)
/** Greyscale filter for the faces of players who are out. */
private fun grey(): ColorMatrixColorFilter = ColorMatrixColorFilter(ColorMatrix().apply { setSaturation(0f) })
private val FACE_DISC = 0xFF2B2150.toInt()
private val OUT_DISC = 0xFFB9B2C9.toInt()

/**
 * Plate x in 1920-wide platform pixels. Bottom spreads the plates evenly across the safe area;
 * Top packs the first half from the left edge and the rest against the right edge.
 */
private fun plateX(i: Int, count: Int, layout: PlateLayout): Float =
    if (layout == PlateLayout.Bottom) {
        // Bottom splits the 1728px between the safe edges into equal slots and centres a plate in
        // each; with 4 seats a slot is 432px, so seat 0 is centred at 312 and starts at 142.
        SAFE_X + (1920f - 2 * SAFE_X) / count * (i + 0.5f) - PLATE_W / 2f
    } else {
        // The left group takes the larger half when the count is odd: 5 seats put 3 on the left
        // and 2 on the right. The last right-hand plate starts at 1484, so it ends exactly at
        // 1824, the safe edge.
        val top = (count + 1) / 2
        if (i < top) SAFE_X + i * (PLATE_W + 20f)
        else 20f + (SAFE_X + (1920f - 2 * SAFE_X) - (count - i) * (PLATE_W + 20f))
    }

/**
 * The party HUD over the arena: seat plates, the countdown, floating names and effect words.
 * [poses] holds each seat's toy position so labels and words can keep clear of the toys.
 */
@Composable
fun PartyHud(scene: Scene.Party, art: CastArt, poses: List<ToyPose>, layout: PlateLayout, scale: Float, animate: Boolean, time: Long) {
    val s = scene.snapshot
    // The bottom row is lifted by the card's 9px drop shadow.
    val plateY = if (layout == PlateLayout.Top) SAFE_Y else 1080f - SAFE_Y - PLATE_H - 9f

    val avatars = LocalAvatars.current
    // Everything painted in platform pixels, scaled once into the (possibly downscaled) canvas.
    Canvas(Modifier.fillMaxSize()) {
        drawContext.canvas.nativeCanvas.apply {
            save()
            scale(size.width / 1920f, size.height / 1080f)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

            // Seat plates: cream cards with a dark border, greyed for players who are out.
            s.seats.forEachIndexed { i, seat ->
                val x = plateX(i, s.seats.size, layout)
                val rect = RectF(x, plateY, x + PLATE_W, plateY + PLATE_H)
                val cardFill = if (seat.out) OUT_PLATE else CREAM
                drawCard(paint, this, rect, 28f, cardFill, HUD_INK)
                // Face disc: dark ring, then the inner disc.
                val cx = x + 47f
                val cy = plateY + PLATE_H / 2f
                paint.color = HUD_INK
                drawCircle(cx, cy, 35f, paint)
                paint.color = if (seat.out) OUT_DISC else FACE_DISC
                drawCircle(cx, cy, 30f, paint)
                // Painted hero face, unless an avatar chip is drawn over this seat.
                val t = toyNumber(seat.player)
                val face = art.heroes[t]
                // Keep this the exact opposite of the chip condition below, so each seat shows
                // either the painted face or the avatar chip, never both.
                if (face != null && (seat.player.faceId != null || seat.player.avatarUrl == null)) {
                    // The clip makes the square bitmap round. The surrounding save and restore
                    // remove the clip again.
                    save(); clipPath(Path().apply { addCircle(cx, cy, 30f, Path.Direction.CW) })
                    if (seat.out) paint.colorFilter = grey()
                    drawBitmap(face, art.faceCrops[t], RectF(cx - 30f, cy - 30f, cx + 30f, cy + 30f), paint)
                    paint.colorFilter = null; restore()
                }
            }

            // Countdown pill, pink and pulsing for the last five seconds.
            val warn = s.seconds <= 5.0
            // Scale runs from 1.0 to 1.04, and the card is drawn at 1/pulse, so it shrinks by up
            // to about 4% around its centre. One cycle lasts 2π × 100 ≈ 628 time units.
            val pulse = if (animate && warn) (1.0 + (sin(time / 100.0) + 1.0) * 0.02).toFloat() else 1f
            save(); scale(1f / pulse, 1f / pulse, 960f, 100f)
            drawCard(paint, this, RectF(850f, 56f, 1070f, 164f), 46f, if (warn) SolvetixColors.pink.toArgb() else HUD_INK, CREAM)
            // clock icon
            paint.color = SolvetixColors.lime.toArgb(); paint.style = Paint.Style.STROKE; paint.strokeWidth = 5f; paint.strokeCap = Paint.Cap.ROUND
            drawCircle(915f, 102f, 16f, paint)
            drawLine(915f, 93f, 915f, 102f, paint); drawLine(915f, 102f, 921f, 106f, paint)
            drawLine(909f, 80f, 921f, 80f, paint)
            // time number
            paint.style = Paint.Style.FILL; paint.color = android.graphics.Color.WHITE; paint.textSize = 64f
            paint.typeface = art.font; paint.textAlign = Paint.Align.CENTER
            // Rounds up, so 4.2 seconds shows 5 and only exactly 0 shows 0.
            val secs = ceil(s.seconds).toInt().toString()
            // Shifting the baseline by half of ascent plus descent centres the glyphs vertically
            // on y = 100.
            drawText(secs, 990f, 100f - (paint.ascent() + paint.descent()) / 2f, paint)
            restore()

            // Names float on a dark pill 1.32 metres above each fighter still in play (or
            // ghosting), only while the snapshot has no phase.
            val plates = java.util.ArrayList<RectF>()
            if (s.phase.isEmpty()) {
                val toyPlates = java.util.ArrayList<RectF>()
                // poses is read by the same index as seats, so it needs an entry for every seat.
                poses.forEachIndexed { k, p ->
                    if (!s.seats[k].out || s.seats[k].ghost) {
                        val pr = scene.stage.project(p.x, p.y, p.lift)
                        toyPlates += RectF(pr.x.toFloat() - 100f, pr.y.toFloat() - 190f,
                                           pr.x.toFloat() + 100f, pr.y.toFloat() + 12f)
                    }
                }
                val maxY = if (layout == PlateLayout.Bottom) 875f else 980f
                s.seats.forEachIndexed { i, seat ->
                    if (seat.out && !seat.ghost) return@forEachIndexed
                    val name = seat.player.name
                    paint.typeface = art.font; paint.textAlign = Paint.Align.CENTER
                    paint.textSize = 32f
                    val maxW = 700f
                    // Clamped to at least 1 so an empty name does not divide by zero below.
                    val metrics = paint.measureText(name).coerceAtLeast(1f)
                    val bw = (metrics + 32f).coerceAtMost(maxW)
                    // Shrink the text to fit when the pill is capped at its maximum width.
                    paint.textSize = (32f * (bw - 32f) / metrics).coerceAtMost(32f)
                    // cx: name coordinates are platform pixels (1920 wide), like everything here.
                    val p = scene.stage.project(poses[i].x, poses[i].y, poses[i].lift)
                    // Keeps the whole pill inside the 96..1824 safe band.
                    val px = p.x.toFloat().coerceIn(96f + bw / 2f, 1824f - bw / 2f)
                    // The name sits 1.32 m (converted by ppm pixels per metre) above the projected
                    // toy point, and is kept between 184 and maxY.
                    val py = (p.y - 1.32 * scene.stage.ppm).toFloat().coerceIn(184f, maxY)
                    val cx = px
                    var left = cx - bw / 2f; var right = cx + bw / 2f; val h = 52f
                    // Seat it off any plates and nearby toy silhouettes instead of through them:
                    // step up first, then below the start once the top is reached.
                    var cy = py
                    var box = RectF(left, cy, right, cy + h)
                    var step = -60f
                    // Later names also avoid earlier pills, because each placed box joins plates.
                    // Boxes get an 8px margin. The loop always ends: once the top limit is hit it
                    // only moves down, and it stops past maxY, where the box keeps its last
                    // colliding position.
                    while ((plates + toyPlates).any { RectF.intersects(RectF(it).apply { inset(-8f, -8f) }, box) }) {
                        cy += step; if (cy < 184f) { step = 60f; cy = py + 60f }
                        if (cy > maxY) break
                        box = RectF(left, cy, right, cy + h)
                    }
                    plates += box
                    // Dark backer, then the name in the player's colour, both on a round pill.
                    paint.color = HUD_INK; paint.alpha = if (seat.ghost) 150 else 255
                    drawRoundRect(box, 18f, 18f, paint)
                    paint.color = playerColour(seat.player.colorIndex)
                    paint.alpha = if (seat.ghost) 215 else 255
                    // The baseline is centred on the pill's middle, which is 26 = h/2.
                    drawText(name, cx, box.top + 26 - (paint.ascent() + paint.descent()) / 2f, paint)
                    paint.alpha = 255
                }
            }

            // Effect words rise over their spot and are moved clear of the toys, the name
            // pills and earlier words.
            val burstPlates = java.util.ArrayList<RectF>()
            val toyBodies = java.util.ArrayList<RectF>()
            poses.forEachIndexed { k, p ->
                if (!s.seats[k].out || s.seats[k].ghost) {
                    val pr = scene.stage.project(p.x, p.y, p.lift)
                    toyBodies += RectF(pr.x.toFloat() - 110f, pr.y.toFloat() - 285f,
                                       pr.x.toFloat() + 110f, pr.y.toFloat() + 20f)
                }
            }
            s.effects.forEach { fx ->
                val p = scene.stage.project(fx.x, fx.y)
                // Without animation every word is frozen at age 0.30, so all words sit unlifted
                // and fully opaque.
                val ea = if (animate) fx.age.coerceAtLeast(0.0) else 0.30
                val progress = ea / WORD_SECONDS
                val u = progress.coerceIn(0.0, 1.0)
                // Ease-out rise of up to 44px. At u = 0.5 the lift is 44 × 0.75 = 33px.
                val lift = if (animate) 44.0 * (1.0 - (1.0 - u) * (1.0 - u)) else 0.0
                // The word fades only over its last 0.25 s. At age 1.0 the alpha is 255 × 0.2/0.25
                // = 204, and it reaches 0 at 1.2 s. Below 0.95 s it stays fully opaque.
                val alpha = if (animate) (255 * ((WORD_SECONDS - ea) / 0.25).coerceIn(0.0, 1.0)).toInt() else 255
                if (fx.kind.startsWith("+") || fx.kind.startsWith("bye ") || fx.kind == "boo!") {
                    // "boo!" is smaller and starts higher.
                    val minor = fx.kind == "boo!"
                    val sz = if (minor) 44f else 56f
                    paint.typeface = art.font; paint.textSize = sz; paint.textAlign = Paint.Align.CENTER
                    // Caps the word's width at about 1600px by shrinking the size in proportion to
                    // its width.
                    paint.textSize = sz.coerceAtMost(1600f * sz / paint.measureText(fx.kind).coerceAtLeast(1f))
                    val w = paint.measureText(fx.kind) / 2f
                    var tx = p.x.toFloat().coerceIn(116f + w, 1924f - 120f - w)
                    // Start heights above the spot: "boo!" at 350px, score words at 262px, "bye"
                    // words at 120px, all raised by the lift.
                    var ty = (p.y - when {
                        minor -> 350
                        fx.kind.startsWith("+") -> 262
                        else -> 120
                    } - lift).toFloat().coerceIn(220f, 980f)
                    // Each rung climbs 72px and tries left, right, then straight over the spot;
                    // the first free box wins, otherwise the word stays where it started.
                    val starts = listOf(tx - w - 150f, tx + w + 150f, tx)
                    // There are 13 rungs with 3 candidates each. Because the y is clamped at 230,
                    // the higher rungs can repeat the same box. A word that finds no free box is
                    // not added to burstPlates, so later words do not avoid it.
                    burst@ for (rung in 0..12) {
                        for (candidateX in starts) {
                            val bx = candidateX.coerceIn(100f + w, 1820f - w)
                            val by = (ty - rung * 72f).coerceAtLeast(230f)
                            val box = RectF(bx - w - 12f, by + paint.ascent() - 12f,
                                            bx + w + 12f, by + paint.descent() + 20f)
                            if ((toyBodies + plates + burstPlates).none { RectF.intersects(it, box) }) {
                                burstPlates += box; tx = bx; ty = by; break@burst
                            }
                        }
                    }
                    // Sparkle behind score words only.
                    if (fx.kind.startsWith("+"))
                        SoftFx.sparkle(this, tx, ty - sz * 0.35f, 60f + w, if (animate) progress.toFloat() else 0.35f)
                    save(); paint.style = Paint.Style.STROKE; paint.strokeWidth = 12f; paint.strokeJoin = Paint.Join.ROUND
                    paint.color = playerColour(fx.colorIndex); paint.alpha = alpha
                    // The coloured stroke is drawn 7px lower as a drop shadow, then the dark
                    // outline goes over it, then the white fill.
                    drawText(fx.kind, tx, ty + 7, paint)
                    paint.color = HUD_INK; paint.alpha = alpha; paint.style = Paint.Style.STROKE
                    paint.strokeWidth = 12f; paint.strokeJoin = Paint.Join.ROUND
                    drawText(fx.kind, tx, ty, paint)
                    paint.style = Paint.Style.FILL; paint.color = android.graphics.Color.WHITE; paint.alpha = alpha
                    drawText(fx.kind, tx, ty, paint); restore(); paint.alpha = 255
                }
            }
            restore()
        }
    }

    // Real avatar chips sit over the placeholder discs.
    val style = LocalTextStyle.current
    s.seats.forEachIndexed { i, seat ->
        val x = plateX(i, s.seats.size, layout)
        if (seat.player.faceId == null && seat.player.avatarUrl != null) {
            Box(Modifier.offset(((x + 17) * scale).dp, ((plateY + 24) * scale).dp).size((60 * scale).dp).clip(CircleShape)
                .drawWithContent {
                    // Draw the chip through a layer so it can be greyed for players who are out.
                    val canvas = drawContext.canvas.nativeCanvas
                    val paint = Paint()
                    if (seat.out) paint.colorFilter = grey()
                    // Drawing through a layer applies the grey filter to the whole chip when
                    // restore composites it.
                    canvas.saveLayer(0f, 0f, size.width, size.height, paint)
                    drawContent()
                    canvas.restore()
                },
                contentAlignment = Alignment.TopStart) {
                AvatarChip(seat.player, avatars, (60 * scale).dp)
            }
        }
        // Starts 96px into the plate, to the right of the 35px face ring centred at 47.
        Box(Modifier.offset(((x + 96) * scale).dp, ((plateY + 6) * scale).dp).size((228 * scale).dp, (96f * scale).dp),
            contentAlignment = Alignment.CenterStart) {
            Column(verticalArrangement = Arrangement.spacedBy((8 * scale).dp)) {
                FitText(seat.player.name, Modifier.width((228 * scale).dp),
                    if (seat.out) OUT_TEXT else Color(HUD_INK),
                    (38 * scale).sp, FontWeight.ExtraBold, maxLines = 1,
                    style = style.merge(TextStyle(textDecoration = if (seat.out) TextDecoration.LineThrough else TextDecoration.None)))
                FitText(seat.status, Modifier.width((228 * scale).dp),
                    if (seat.out) OUT_TEXT else Color(0xFF5B4A8A), (32 * scale).sp, FontWeight.SemiBold, maxLines = 1)
            }
        }
    }
}

// One sticker card: offset shadow, border, then the inset face in the fill colour.
private fun drawCard(paint: Paint, canvas: android.graphics.Canvas, rect: RectF, radius: Float, fill: Int, border: Int) {
    // Same colour as HUD_INK, with alpha 0x59 (about 35%).
    paint.style = Paint.Style.FILL; paint.color = 0x59140E2B
    val shadow = RectF(rect).apply { offset(0f, 9f) }
    canvas.drawRoundRect(shadow, radius, radius, paint)
    paint.color = border
    canvas.drawRoundRect(rect, radius, radius, paint)
    paint.color = fill
    // The 6px inset leaves the border showing. The radius shrinks by the same amount so the
    // corners stay concentric, e.g. 28 becomes 22.
    val inner = RectF(rect).apply { inset(6f, 6f) }
    canvas.drawRoundRect(inner, radius - 6f, radius - 6f, paint)
}
