/*
 * Draws the end-of-game podium screen and the pieces it is built from. ToyPodium picks one time
 * source, splits the result rows into a podium of up to three and the rest, and passes both to
 * ToyPodiumContent. AwardCard reads the same elapsed-time lambda to stagger its fade-in. Label
 * wraps FitText for single-line display text, and Crown and AwardGlyph draw small vector icons.
 * PodiumToy crops one frame out of a character sprite sheet by scanning pixel alpha, then places a
 * crown over the top of the art.
 */
package com.solvetix.tv.games.arcade

import android.graphics.BitmapFactory
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvetix.tv.games.arcade.party.LocalJiggleAt
import com.solvetix.tv.games.arcade.party.LocalStageClock
import com.solvetix.tv.games.arcade.party.PartyCream
import com.solvetix.tv.games.arcade.party.PartyInk
import com.solvetix.tv.games.arcade.party.plate
import com.solvetix.tv.games.arcade.party.toyNumber
import com.solvetix.tv.ui.FitText
import com.solvetix.tv.ui.SolvetixColors
import com.solvetix.tv.ui.LocalDisplay
import com.solvetix.tv.ui.LocalMotion
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/// The end-of-game podium: the winning toys, the rest of the field and the award cards.
@Composable
fun ToyPodium(rows: List<ArcadeController.ResultRow>, cards: List<ToyAward>, room: ArcadeRoom, fixed: Long? = null) {
    val motion = LocalMotion.current
    val jiggle = LocalJiggleAt.current
    val clock = LocalStageClock.current
    // A fixed time wins; otherwise the stage clock's elapsed time, otherwise the jiggle moment.
    val t0 = fixed ?: clock?.let { it.now - it.opened } ?: jiggle?.let { (it * 1000).toLong() }
    val elapsed = remember { mutableLongStateOf(0L) }
    // The frame loop runs only when there is no fixed time and motion is on. Its keys are t0 and
    // motion, so it restarts when either changes, and it loops until the effect is cancelled.
    LaunchedEffect(t0, motion) {
        if (t0 != null) return@LaunchedEffect
        if (!motion) return@LaunchedEffect
        // The first frame's timestamp is the zero point, so elapsed counts up from 0 and not from
        // the frame clock's own origin.
        val stamp = withFrameMillis { it }
        while (true) { withFrameMillis { elapsed.longValue = it - stamp } }
    }
    // Without a known time or motion, the podium rests at 8.5 s.
    val now: () -> Long = remember(t0, motion) { { t0 ?: if (motion) elapsed.longValue else 8_500L } }
    val winners = remember(rows) { toyHeroes(rows) }
    val winnersTop3 = remember(rows, winners) {
        // When there are no winners the podium is empty. Otherwise the winners are padded to three
        // with the first non-winning rows in list order; for example, two winners get one more row
        // appended.
        if (winners.isEmpty()) emptyList() else winners + rows.filter { it !in winners }.take(3 - winners.size)
    }
    // With no winners the podium is empty, so every row lands in others.
    val others = remember(rows, winnersTop3) { rows.filter { it !in winnersTop3 } }
    val heroism = remember { listOf(SolvetixColors.cyan, SolvetixColors.pink, SolvetixColors.yellow) }
    // The podium leader's colour comes from its colorIndex. floorMod keeps negative indexes in
    // range; with a palette of 6, index -1 gives 5. With no podium the colour falls back to cyan.
    val shared = winnersTop3.firstOrNull()?.let { SolvetixColors.playerPalette[Math.floorMod(it.player.colorIndex, SolvetixColors.playerPalette.size)] } ?: SolvetixColors.cyan
    BoxWithConstraints(Modifier.fillMaxSize()) {
        ToyPodiumContent(rows, room, winners, now, winnersTop3, others, heroism, motion, t0, shared, cards)
    }
}

/// One award card: glyph, title and value above, detail and unit below. It fades and
/// slides in once its turn comes.
@Composable
internal fun AwardCard(award: ToyAward, index: Int, elapsed: () -> Long, modifier: Modifier) {
    val ink = if (award.dark) PartyCream else PartyInk
    Column(
        modifier
            .heightIn(min = 156.dp)
            .graphicsLayer {
                // Each card starts 5000 ms plus 500 ms per index in and takes 450 ms to appear
                // fully. For index 2, t is 0 at 6000 ms and 1 at 6450 ms, clamped outside that
                // range.
                val t = ((elapsed() - 5_000 - index * 500) / 450f).coerceIn(0f, 1f)
                alpha = t
                // The card rises from 18 dp below to its resting place as t goes from 0 to 1.
                translationY = (1 - t) * 18.dp.toPx()
            }
            .plate(if (award.dark) PartyInk else PartyCream, outline = if (award.dark) SolvetixColors.orange else PartyInk)
            .padding(horizontal = 18.dp, vertical = 8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AwardGlyph(award.title, award.dark)
            Spacer(Modifier.width(10.dp))
            Label(award.title, 30, Modifier.weight(1f), false, ink)
            Label(
                award.value,
                if (award.dark) 54 else 84,
                Modifier.width((if (award.value.length >= 5) 170 else 128).dp),
                false,
                ink,
                TextAlign.End,
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Label(award.detail, 28, Modifier.weight(1f), false, ink)
            // The spacer and unit are added only for a non-empty unit; otherwise the detail takes
            // the whole row.
            if (award.unit.isNotEmpty()) {
                Spacer(Modifier.width(12.dp))
                Label(award.unit, 28, Modifier.width(100.dp), false, ink, TextAlign.End)
            }
        }
    }
}

/// Single-line display text that shrinks to fit its box.
@Composable
internal fun Label(
    text: String,
    size: Int,
    modifier: Modifier,
    center: Boolean = true,
    color: Color = PartyInk,
    align: TextAlign = if (center) TextAlign.Center else TextAlign.Start,
) {
    val family = LocalDisplay.current
    FitText(
        text,
        modifier,
        color,
        size.sp,
        FontWeight.ExtraBold,
        family,
        textAlign = align,
        lineHeight = (1.2f * size).sp,
        maxLines = 1,
        minScale = (28f / size).coerceAtMost(1f),
    )
}

/// A filled yellow crown with an ink outline.
@Composable
private fun Crown(modifier: Modifier) {
    // The path is kept across draws and reset at the start of each one. Without the reset, points
    // would pile up on every redraw.
    val path = remember { Path() }
    Canvas(modifier) {
        path.reset()
        val w = size.width; val h = size.height
        // Points are fractions of the canvas: base corners at 15% and 85% of the width, 85% down,
        // and three peaks at 5%, 50% and 95% of the width. The fill is drawn first so the stroke
        // sits on top.
        path.moveTo(w * 0.15f, h * 0.85f)
        path.lineTo(w * 0.05f, h * 0.25f)
        path.lineTo(w * 0.30f, h * 0.45f)
        path.lineTo(w * 0.50f, h * 0.05f)
        path.lineTo(w * 0.70f, h * 0.45f)
        path.lineTo(w * 0.95f, h * 0.25f)
        path.lineTo(w * 0.85f, h * 0.85f)
        path.close()
        drawPath(path, SolvetixColors.yellow)
        drawPath(path, PartyInk, style = Stroke(width = 4.dp.toPx()))
    }
}

/// The small outline icon beside an award's title.
@Composable
private fun AwardGlyph(title: String, dark: Boolean) {
    // Titles are matched by exact string, so changing the award text changes which glyph is drawn.
    if (title == "the winning margin") { Crown(Modifier.size(28.dp)); return }
    val path = remember { Path() }
    Canvas(Modifier.size(28.dp)) {
        path.reset()
        val w = size.width; val h = size.height
        // The dark check comes first, so a dark card always shows the cup whatever its title.
        if (dark) {                                       // dark cards: a cup
            path.moveTo(w * 0.20f, h * 0.12f); path.lineTo(w * 0.80f, h * 0.12f)
            path.lineTo(w * 0.70f, h * 0.90f); path.lineTo(w * 0.30f, h * 0.90f); path.close()
            path.moveTo(w * 0.24f, h * 0.35f); path.lineTo(w * 0.76f, h * 0.35f)   // rim line
        } else if (title == "most falls" || title == "best single round") {   // lightning bolt
            path.moveTo(w * 0.60f, 0f); path.lineTo(w * 0.15f, h * 0.55f); path.lineTo(w * 0.50f, h * 0.55f)
            path.lineTo(w * 0.40f, h); path.lineTo(w * 0.90f, h * 0.40f); path.lineTo(w * 0.55f, h * 0.40f); path.close()
        } else { // five-point star
            for (i in 0 until 10) {
                // There are ten vertices, alternating an outer radius of 0.48w and an inner radius
                // of 0.22w. They start straight up at -π/2 and step 36° each time. Both radii use
                // w, so the star is centred in the square canvas.
                val angle = -PI / 2 + i * PI / 5
                val radius = if (i % 2 == 0) w * 0.48f else w * 0.22f
                val x = w / 2 + cos(angle).toFloat() * radius; val y = h / 2 + sin(angle).toFloat() * radius
                if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            path.close()
        }
        drawPath(path, if (dark) SolvetixColors.orange else SolvetixColors.pink, style = Stroke(width = 2.dp.toPx()))
    }
}

/// A character at rest on the podium; only the champion gets the crown.
/// `mood` picks the sheet's sad/cheer frame; `crowned` puts the crown on its head.
@Composable
internal fun PodiumToy(
    row: ArcadeController.ResultRow,
    size: Int,
    mood: String,
    crowned: Boolean = false,
    crownFont: Int = 80,
    visible: () -> Boolean = { true },
) {
    val toy = row.player
    val context = LocalContext.current
    val assets = context.assets
    val cell = toyNumber(toy)
    // The asset name pads the cell number to two digits, so cell 7 opens "cast/h07.webp".
    // runCatching turns a failed open or decode into null, and then the canvas draws nothing.
    val sheet = remember(assets, cell) {
        runCatching { assets.open("cast/h${cell.toString().padStart(2, '0')}.webp").use { BitmapFactory.decodeStream(it) } }.getOrNull()
    }
    // "sad" picks column 2, "cheer" column 1 and any other mood column 0. The sheet is read as
    // three square frames side by side, each sheet.width / 3 wide.
    val column = when (mood) { "sad" -> 2; "cheer" -> 1; else -> 0 }
    // Bounding box of the opaque pixels in the chosen frame.
    val source = remember(sheet, column) {
        if (sheet == null) Rect(0, 0, 1, 1) else {
            val frame = sheet.width / 3
            val origin = column * frame
            // Left and top start at frame and right and bottom at -1, so the first opaque pixel
            // tightens all four bounds. The scan visits every pixel, but it is remembered per
            // sheet and column.
            var left = frame; var right = -1; var top = frame; var bottom = -1
            for (y in 0 until frame) for (x in 0 until frame) {
                if (android.graphics.Color.alpha(sheet.getPixel(origin + x, y)) > 0) {
                    if (x < left) left = x; if (x > right) right = x; if (y < top) top = y; if (y > bottom) bottom = y
                }
            }
            // If no pixel is opaque, right stays below left and the whole frame is used. Otherwise
            // the bounds become exclusive; opaque x from 10 to 40 gives left origin+10 and right
            // origin+41.
            if (right < left) Rect(origin, 0, origin + frame, frame)
            else Rect(origin + left, top, origin + right + 1, bottom + 1)
        }
    }
    // Centre-x of the opaque pixels in the top rows, as a fraction of `source`:
    // the crown is placed over this point.
    val brimCenter = remember(sheet, source) {
        if (sheet == null) 0.5f
        else {
            var sum = 0L; var n = 0
            // Only the top six rows of the cropped art are sampled, or fewer if the art is
            // shorter.
            for (py in source.top until minOf(source.top + 6, source.bottom)) for (px in source.left until source.right) {
                if (android.graphics.Color.alpha(sheet.getPixel(px, py)) > 0) { sum += px; n++ }
            }
            // The mean x is made relative to the crop. With left 100, width 50 and a mean of 130,
            // the result is 0.6.
            if (n == 0) 0.5f else ((sum.toFloat() / n) - source.left) / source.width()
        }
    }
    val dest = remember { RectF() }
    val paint = remember { Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG) }
    val sizeF = size.toFloat()
    // Drawn width of the art when it fills the box's height.
    val art = sizeF * source.width() / source.height()
    Box(modifier = Modifier.size(size.dp), contentAlignment = Alignment.TopStart) {
        Canvas(Modifier.fillMaxSize()) {
            val bitmap = sheet ?: return@Canvas
            val end = this.size.height * source.width() / source.height()
            // Half the leftover width centres the art. If the art is wider than the box, pad goes
            // negative and the art spills past both sides.
            val pad = (this.size.width - end) / 2f
            dest.set(pad, 0f, (this.size.width + end) / 2f, this.size.height)
            drawContext.canvas.nativeCanvas.drawBitmap(bitmap, source, dest, paint)
        }
        if (crowned) Crown(
            Modifier
                // Centre the crown over the top of the head, sitting slightly above the box.
                .offset(x = (((sizeF - art) / 2 + art * brimCenter) - crownFont / 2).dp, y = (-crownFont * 0.85f + 6).dp)
                .size(crownFont.dp)
                .graphicsLayer {
                    // visible is read at draw time, so the crown can be hidden through alpha while
                    // keeping its place in the layout. The -7° rotation tilts it.
                    alpha = if (visible()) 1f else 0f
                    rotationZ = -7f
                },
        )
    }
}
