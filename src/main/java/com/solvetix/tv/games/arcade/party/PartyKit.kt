package com.solvetix.tv.games.arcade.party

import android.graphics.BitmapFactory
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvetix.tv.state.Player
import com.solvetix.tv.ui.FitText
import com.solvetix.tv.ui.LocalDisplay
import com.solvetix.tv.ui.SolvetixColors
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sin

// Shared drawing pieces for the party screens:
//
//  * [PartySky] — the sky + clouds floor every party screen is drawn on.
//  * [plate]    — a filled rounded plate with an ink drop shadow and an outline ring.
//  * [toyTag]   — a tag-shaped badge; [Jiggle]/[badgeJiggle] the shared badge wiggle.
//  * [StickerText] — lettering with a colored drop outline, an ink outline and a white core.
//  * [Pill]     — a small ink tag with cream lettering.
//  * [ToyFace]  — a player head on their ring: ink rim + color fill, face = their own sprite.
val PartyInk = Color(0xFF140E2B)

val PartyCream = Color(0xFFFFF4D6)

/** The sky floor: the background and cloud layers drawn on a 1920×1080 grid scaled to the
 *  surface, with one remembered Paint for all layers. */
@Composable
fun PartySky(modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    val context = LocalContext.current
    // A layer that fails to open or decode is null and is skipped, so the background color shows
    // through.
    val layers = remember(context.assets) {
        listOf("bg.webp", "clouds0.webp", "clouds1.webp", "clouds2.webp").map { name ->
            runCatching {
                context.assets.open("party/floor/$name").use { BitmapFactory.decodeStream(it) }
            }.getOrNull()
        }
    }
    val paint = remember { Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG) }
    Box(modifier.fillMaxSize().background(Color(0xFFB5E7FA))) {
        Canvas(Modifier.fillMaxSize()) {
            val c = drawContext.canvas.nativeCanvas
            c.save()
            // Non-uniform scale, so the grid always fills the surface even off 16:9. For example,
            // 1280×720 scales both axes by 0.667.
            c.scale(size.width / 1920f, size.height / 1080f)
            layers.forEachIndexed { i, bmp ->
                if (bmp == null) return@forEachIndexed
                // Layer 0 is stretched over the whole grid; the clouds keep their natural size,
                // centered.
                val w = if (i == 0) 1920f else bmp.width.toFloat()
                val h = if (i == 0) 1080f else bmp.height.toFloat()
                // For example, a 1000×400 cloud layer lands at (460, 340) to (1460, 740).
                c.drawBitmap(
                    bmp, null,
                    RectF((1920f - w) / 2f, (1080f - h) / 2f, (1920f + w) / 2f, (1080f + h) / 2f),
                    paint,
                )
            }
            // Undo the scale before the draw scope ends.
            c.restore()
        }
        // Content comes after the Canvas so it draws above the sky.
        content()
    }
}

/** A rounded plate: an ink copy shifted down by [drop] as its shadow, the [fill] on top, and an
 *  [outline] ring drawn just inside the plate's edge. */
fun Modifier.plate(
    fill: Color = PartyCream,
    radius: Dp = 24.dp,
    outline: Color = PartyInk,
    drop: Dp = 8.dp,
): Modifier = drawBehind {
    val r = CornerRadius(radius.toPx())
    // The shadow is the full plate size shifted down by drop, so it sticks out below the bounds by
    // drop.
    drawRoundRect(PartyInk, topLeft = Offset(0f, drop.toPx()), size = size, cornerRadius = r)
    drawRoundRect(fill, cornerRadius = r)
    val line = 5.dp.toPx()
    // A stroke is centered on its path, so insetting by half the width keeps the whole ring inside
    // the plate.
    val inset = line / 2
    drawRoundRect(
        outline,
        topLeft = Offset(inset, inset),
        size = Size(size.width - line, size.height - line),
        cornerRadius = CornerRadius((radius.toPx() - inset).coerceAtLeast(0f)),
        style = Stroke(width = line),
    )
}

/** A tag-shaped badge: a round head at the left joined to a bar [bar] of the tile's height tall.
 *  Drawn as an ink shape with a [drop] shadow under a [fill] shape inset by [edge]; [tail] trims
 *  the fill's right end so the ink shows past it. */
fun Modifier.toyTag(
    bar: Float,
    fill: Color = PartyCream,
    edge: Dp = 5.dp,
    drop: Dp = 8.dp,
    tail: Dp = 0.dp,
): Modifier = drawBehind {
    val h = size.height
    // For example, h = 100 and bar = 0.6 give a 60px bar starting at y = 20.
    val b = h * bar
    val top = (h - b) / 2
    fun DrawScope.cut(color: Color, inset: Float, dy: Float) {
        val half = h / 2f
        drawCircle(color, radius = half - inset, center = Offset(half, half + dy))
        drawRoundRect(
            color,
            topLeft = Offset(half, top + inset + dy),
            size = Size(size.width - half - inset, b - 2 * inset),
            cornerRadius = CornerRadius(((b / 2) - inset).coerceAtLeast(0f)),
        )
    }
    // The ink drop goes first, then ink in place, then the fill inset by edge on top.
    cut(PartyInk, 0f, drop.toPx())
    cut(PartyInk, 0f, 0f)
    // Only the fill is clipped by the tail trim; the ink shapes run to the full width.
    val edgePx = edge.toPx()
    clipRect(0f, 0f, size.width - tail.toPx(), size.height) { cut(fill, edgePx, 0f) }
}

/** Badge [index]'s jiggle [seconds] after it started; t<0 = idle.
 *  A damped swing (mirrored on odd badges) lasting [JIGGLE_SETTLE] seconds, then a slow drift that
 *  fades in, phased by the index so neighbouring badges don't move in step. */
fun badgeJiggle(index: Int, seconds: Float): Jiggle {
    /**
     * Idle: every offset is zero, and alpha is 0 too.
     */
    if (seconds < 0f) return Jiggle(0f, 0f, 0f, 0f)
    /**
     * Odd badges swing the opposite way.
     */
    val sx = if (index % 2 == 0) 1f else -1f
    val flip = if (seconds < JIGGLE_SETTLE) {
        // The linear taper brings the swing to exactly 0 at JIGGLE_SETTLE, so switching to 0
        // afterwards causes no jump. At t = 0 flip is 1, giving x = ±18px and y = -14.4px.
        exp(-5.0f * seconds) * cos(13f * seconds) * (1f - seconds / JIGGLE_SETTLE)
    } else 0f
    /**
     * Drift is 0 until 0.9s and reaches full strength at 1.5s.
     */
    val drift = ((seconds - JIGGLE_SETTLE) / 0.6f).coerceIn(0f, 1f)   // wobble ramps in as the flip ends
    val wx = sin(1.9f * seconds + 1.7f * index) * drift
    val wy = sin(2.4f * seconds + 2.3f * index) * drift
    return Jiggle(
        dx = JIGGLE_REACH * sx * flip,
        dy = -JIGGLE_BOB * 9.6f * flip + wy * JIGGLE_BOB,
        tilt = sx * JIGGLE_TIP * flip + wx * JIGGLE_SWAY,
        alpha = (seconds / 0.12f).coerceIn(0f, 1f),
    )
}

const val JIGGLE_REACH = 18f    // px of sideways swing at full strength
const val JIGGLE_BOB = 1.5f     // scale of the vertical swing and drift
const val JIGGLE_TIP = 2.2f     // scale of the swing's tilt
const val JIGGLE_SWAY = 0.3f    // scale of the drift added to the tilt
const val JIGGLE_STAGGER = 0.07f
const val JIGGLE_SETTLE = 0.9f          // seconds the damped swing lasts

/** The time badge jiggles are drawn at; null unless a screen provides it. */
val LocalJiggleAt = staticCompositionLocalOf<Float?> { null }

/** Comic lettering: a [fill]-colored outline shifted down as a drop, an ink outline over it, and
 *  a white core on top. The outline width follows [fontSize]. */
@Composable
fun StickerText(
    text: String,
    fontSize: TextUnit,
    modifier: Modifier = Modifier,
    fill: Color = SolvetixColors.pink,
    align: TextAlign? = null,
) {
    val display = LocalDisplay.current
    val density = LocalDensity.current
    // For example, 60sp gives a 6dp stroke and a drop offset of 3.75dp.
    val stroke = with(density) { (fontSize.value / 10).dp.toPx() }
    // The larger bottom padding leaves room for the lowered drop layer.
    Box(modifier.padding(start = 6.dp, top = 6.dp, end = 6.dp, bottom = 14.dp)) {
        // The drop: the outline in the fill color, a little lower, drawn first.
        FitText(
            text, Modifier.fillMaxWidth().offset(y = fontSize.value.dp / 16 * 1).clearAndSetSemantics {},
            fill, fontSize, FontWeight.ExtraBold, display, (fontSize.value * (6f / 300f)).sp, align,
            lineHeight = fontSize * 1.25f,
            maxLines = 1,
            style = TextStyle(drawStyle = Stroke(width = stroke)),
        )
        // Ink outline under the white core.
        FitText(
            text, Modifier.fillMaxWidth().clearAndSetSemantics {},
            PartyInk, fontSize, FontWeight.ExtraBold, display, (fontSize.value * (6f / 300f)).sp, align,
            lineHeight = fontSize * 1.25f,
            maxLines = 1,
            style = TextStyle(drawStyle = Stroke(width = stroke)),
        )
        // Only this white core keeps semantics, so the text is read once. It shares every size
        // argument with the outline layers so all three line up.
        FitText(
            text,
            Modifier.fillMaxWidth(),
            Color.White,
            fontSize,
            FontWeight.ExtraBold,
            display,
            (fontSize.value * (6f / 300f)).sp,
            align,
            lineHeight = fontSize * 1.25f,
            maxLines = 1,
        )
    }
}

/** A small ink tag with cream lettering. */
@Composable
fun Pill(
    text: String,
    modifier: Modifier = Modifier,
    fontSize: TextUnit = 32.sp,
) {
    Box(
        modifier = modifier
            .background(PartyInk, RoundedCornerShape(999.dp))
            .padding(horizontal = 24.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        FitText(
            text,
            color = PartyCream,
            fontSize = fontSize,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            lineHeight = fontSize * 1.25f,
            maxLines = 1,
        )
    }
}

/** A player on their ring: an ink circle behind a disc in the player's color, with the toy's own
 *  sprite clipped inside. [face] picks the sprite frame: `idle`, `cheer` or `sad`. */
@Composable
fun ToyFace(
    player: Player,
    size: Dp,
    face: String = "idle",
    ink: Dp = 4.dp,
    lift: Dp = 0.dp,
) {
    val context = LocalContext.current
    val num = toyNumber(player)
    val bitmap = remember(context.assets, num) {
        runCatching {
            // The number is zero-padded to two digits. For example, 7 opens cast/h07.webp. If
            // decoding fails, bitmap is null and only the ring and disc are drawn.
            context.assets.open("cast/h${num.toString().padStart(2, '0')}.webp")
                .use { BitmapFactory.decodeStream(it) }
        }.getOrNull()
    }
    // Crop the chosen frame (the sprite holds three square frames side by side) to the visible
    // head: its opaque width, a little wider, starting just above its top edge.
    val crop = remember(bitmap, face) {
        bitmap?.let { bmp ->
            val cell = bmp.width / 3
            val col = when (face) { "cheer" -> 1; "sad" -> 2; else -> 0 }
            val x0 = col * cell
            // Start values are inverted so the first opaque pixel replaces them. If the frame is
            // fully transparent they stay inverted, and head below falls back to 1.
            var minX = cell; var maxX = 0; var minY = cell
            // The loop reads cell rows, so the sprite must be at least one frame width tall. This
            // per-pixel scan reruns only when the bitmap or face changes.
            for (y in 0 until cell) for (x in 0 until cell) {
                if (android.graphics.Color.alpha(bmp.getPixel(x0 + x, y)) > 0) {
                    if (x < minX) minX = x
                    if (x > maxX) maxX = x
                    if (y < minY) minY = y
                }
            }
            // A square crop, centered on the opaque columns and kept inside the frame.
            val head = (maxX - minX + 1).coerceAtLeast(1)
            // Widen by 4% and cap at the frame. For example, a 100px head gives a 104px side.
            val side = (head * 1.04f).toInt().coerceIn(1, cell)
            // Center the square on the opaque columns. For example, minX 20, maxX 119 and side 104
            // give (139 - 104) / 2 = 17 from the frame's left.
            val left = x0 + ((minX + maxX - side) / 2).coerceIn(0, cell - side)
            // Start six pixels above the topmost opaque row, clamped so the square stays inside
            // the frame. A frame with no opaque pixel leaves minY at cell, so this pins the crop
            // to the frame's bottom edge.
            val top = (minY - 6).coerceIn(0, cell - side)
            Rect(left, top, left + side, top + side)
        }
    }
    // One remembered Paint, so drawing doesn't allocate per frame.
    val paint = remember { Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG) }
    // floorMod keeps a negative colorIndex inside the palette. For example, -1 picks the last
    // color.
    val color = SolvetixColors.playerPalette[Math.floorMod(player.colorIndex, SolvetixColors.playerPalette.size)]
    val shadow = PartyInk
    Canvas(Modifier.size(size)) {
        // The lifted shadow is drawn first, shifted down, so it shows only below the ring.
        if (lift > 0.dp) drawCircle(shadow, center = center + Offset(0f, lift.toPx()))
        drawCircle(shadow)
        // Shrinking the radius by ink leaves an ink ring exactly ink wide.
        drawCircle(color, radius = this@Canvas.size.minDimension / 2f - ink.toPx())
        if (bitmap != null && crop != null) {
            // Clip the sprite to the colored disc.
            val native = drawContext.canvas.nativeCanvas
            native.save()
            // The clip uses the same radius as the colored disc, so the sprite never covers the
            // ink ring.
            native.clipPath(Path().apply {
                addCircle(this@Canvas.size.width / 2f, this@Canvas.size.height / 2f,
                    this@Canvas.size.minDimension / 2f - ink.toPx(), Path.Direction.CW)
            })
            native.drawBitmap(bitmap, crop, RectF(ink.toPx(), ink.toPx(), this@Canvas.size.width - ink.toPx(), this@Canvas.size.height - ink.toPx()), paint)
            native.restore()
        }
    }
}
