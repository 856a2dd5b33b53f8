/*
 * Builds the pieces of a winners screen in Jetpack Compose: shrink-to-fit display text, an
 * animated backdrop, player faces cropped from sprite sheets, medal badges, award cards, confetti,
 * outline glyphs, a glass panel look and a counting score. WinnerBadge, WinnerSharedLast and
 * WinnerAwardCard are each assembled from WinnerMedallion, WinnerFace and WinnerText on a
 * winnerGlass panel. Animated parts receive the clock as a lambda and call it inside their draw or
 * derived-state blocks, so every draw reads the current time. WinnerBackdrop records its wordmark
 * into a retained Picture once, and a state flag keeps its tiles off until that recording is done.
 * drawDockPose repeats the winnerGlass layering by hand for a card whose geometry comes from
 * precomputed poses.
 */
package com.solvetix.tv.ui

import android.graphics.Picture
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvetix.tv.state.Player
import android.graphics.BitmapFactory
import android.graphics.Rect
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlin.math.roundToInt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.lerp
import kotlin.math.sin
import kotlin.random.Random
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.structuralEqualityPolicy
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.text.drawText
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.min

/** A single line of extra-bold display text that shrinks to fit its width, down to [minSize]. */
@Composable
fun WinnerText(
    text: String,
    modifier: Modifier = Modifier,
    size: Int = 32,
    color: Color = SolvetixColors.onBg,
    align: Boolean = false,
    minSize: Int = 28,
) {
    // The floor is passed to FitText as a ratio of the full size. The defaults give 28 / 32 =
    // 0.875, and size 30 with minSize 20 gives about 0.67. When minSize exceeds size, the cap
    // holds the ratio at 1, so the floor never lies above the starting size. Line height is 1.1
    // times the font size, e.g. 35.2 sp for size 32.
    FitText(
        text = text,
        modifier = modifier,
        color = color,
        fontSize = size.sp,
        fontWeight = FontWeight.ExtraBold,
        fontFamily = LocalDisplay.current,
        textAlign = if (align) TextAlign.Center else TextAlign.Start,
        lineHeight = (1.1f * size).sp,
        maxLines = 1,
        minScale = (minSize / size.toFloat()).coerceAtMost(1f),
        style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
    )
}

/** The player's colour from the shared palette, wrapping the colour index. */
fun winnerColor(player: Player): Color {
    // floorMod keeps negative indices in range, where % would give a negative index: with a
    // 6-entry palette, index 7 maps to 1 and index -1 to 5. The palette must not be empty, since
    // floorMod by zero throws.
    val pal = SolvetixColors.playerPalette
    return pal[Math.floorMod(player.colorIndex, pal.size)]
}

/**
 * The animated backdrop behind the winner banner: two radial gradient patches plus a
 * drifting, rotated grid of wordmark tiles in two layers.
 *
 * The wordmark is recorded once into a [Picture] retained across frames; the tile grid then
 * draws that picture saved/translated/rotated/scaled per tile.
 */
@Composable
fun WinnerBackdrop(time: () -> Long, modifier: Modifier = Modifier) {
    // Recorded on the wordmark's first draw; reused for every backdrop tile every frame.
    val stickerPicture = remember { Picture() }
    // This is snapshot state, so the write from the wordmark's draw pass below invalidates the
    // Canvas, which reads the flag before drawing tiles. A plain remembered variable would not
    // trigger that redraw.
    var stickersRecorded by remember { mutableStateOf(false) }

    BoxWithConstraints(modifier.background(SolvetixColors.bgDeep)) {
        val density = LocalDensity.current
        val w = with(density) { maxWidth.toPx() }
        val h = with(density) { maxHeight.toPx() }

        // Mesh blob gradients, rebuilt only when the size changes.
        val blobA = remember(w) {
            // Centred on the top-left corner with a radius of 65% of the width, so only a quarter
            // of the gradient falls inside the backdrop. It depends on the width alone, hence the
            // single key.
            Brush.radialGradient(
                listOf(SolvetixColors.pink.copy(alpha = 0.13f), Color.Transparent),
                center = Offset.Zero,
                radius = w * 0.65f,
            )
        }
        val blobB = remember(w, h) {
            // Centred on the bottom-right corner, so both the width and the height are keys.
            Brush.radialGradient(
                listOf(SolvetixColors.violet.copy(alpha = 0.16f), Color.Transparent),
                center = Offset(w, h),
                radius = w * 0.55f,
            )
        }

        // Record the wordmark into the retained picture on its first draw.
        Wordmark(
            fontSize = 100.sp,
            modifier = Modifier.drawWithContent {
                // The wordmark never reaches the screen. On the first draw its content is
                // redirected into the picture, and on later draws this block skips drawContent
                // entirely, so the wordmark serves only as the source for the tiles.
                if (!stickersRecorded) {
                    val canvas = drawContext.canvas
                    // Swapping the draw context's canvas for one that wraps the picture's
                    // recording canvas sends drawContent into the picture. Each side is at least 1
                    // px, so a zero-sized wordmark still yields a recording and a non-zero width
                    // for the scale division in the tile loop.
                    drawContext.canvas = Canvas(
                        stickerPicture.beginRecording(
                            size.width.toInt().coerceAtLeast(1),
                            size.height.toInt().coerceAtLeast(1),
                        )
                    )
                    drawContent()
                    // The original canvas is put back before the recording ends, so nothing drawn
                    // after this block lands in the picture.
                    drawContext.canvas = canvas
                    stickerPicture.endRecording()
                    stickersRecorded = true
                }
            },
            false,
        )

        Canvas(Modifier.matchParentSize()) {
            // Mesh patches go on first so the stickers draw above them.
            drawRect(blobA)
            drawRect(blobB)

            // Until the wordmark has been recorded, only the two gradients draw; flipping the flag
            // then redraws with tiles.
            if (!stickersRecorded) return@Canvas

            // The platform canvas is used for saveLayerAlpha and for replaying the Picture.
            val native = drawContext.canvas.nativeCanvas
            // Two layers: large dim tiles first, then small brighter ones. Each layer's grid
            // drifts with the clock, wrapped by its tile spacing.
            for (i in 0 until 2) {
                // Layer 0 is the far one: 1500 x 900 dp spacing with 680 dp tiles drifting right
                // and down. Layer 1 uses 820 x 560 dp spacing with 210 dp tiles drifting left and
                // up, because its speeds are negative.
                val far = i == 0
                val baseX = if (far) 1500.dp.toPx() else 820.dp.toPx()
                val baseY = if (far) 900.dp.toPx() else 560.dp.toPx()
                val targetSize = if (far) 680.dp.toPx() else 210.dp.toPx()
                // Maps the recorded picture's width onto the target width, and the height follows
                // the same factor. For example, a 500 px recording and a 210 dp target at density
                // 2 (420 px) give 0.84.
                val scale = targetSize / stickerPicture.width.coerceAtLeast(1)
                val clock = time() / 1000.0
                val speedX = if (far) 9.0 else -5.0
                val speedY = if (far) 4.0 else -8.0
                // Kotlin's % keeps the dividend's sign. The far layer's offset therefore runs from
                // 0 up to one spacing and the near layer's from 0 down to minus one spacing, then
                // jumps back; the grid repeats at exactly that spacing, so the jump does not show.
                // At density 1, after 200000 ms the far x offset is 1800 % 1500 = 300 px.
                val offX = ((clock * speedX) % baseX).toFloat()
                val offY = ((clock * speedY) % baseY).toFloat()
                // Each grid gets one layer with a single alpha out of 255 (0x07 far, 0x12 near).
                // The tiles are composited at that opacity together rather than each fading on its
                // own, and the far grid ends up fainter.
                native.saveLayerAlpha(0f, 0f, size.width, size.height, if (far) 0x07 else 0x12)
                // Rows and columns run from -2 to 3, giving 36 tiles per layer. The two negative
                // steps cover the gap left by a negative offset and by the tilt.
                var row = -2
                while (row < 4) {
                    var col = -2
                    while (col < 4) {
                        // For each tile: move to its grid point, tilt -10 degrees about that
                        // point, then scale the picture. restore drops all three, so the next tile
                        // starts from the layer's transform.
                        native.save()
                        native.translate(offX + baseX * col, offY + baseY * row)
                        native.rotate(-10f)
                        native.scale(scale, scale)
                        native.drawPicture(stickerPicture)
                        native.restore()
                        col++
                    }
                    row++
                }
                // Matches the saveLayerAlpha above and composites the layer onto the backdrop.
                native.restore()
            }
        }
    }
}

/**
 * Shows a face cropped from a bundled sprite sheet when the player has a faceId in 0..23 and no
 * avatarUrl. It falls back to AvatarChip otherwise, and also when loading fails. The crop is
 * scaled to fit the box, centred horizontally and set on its bottom edge.
 */
@Composable
fun WinnerFace(
    player: Player,
    diameter: Dp,
    modifier: Modifier = Modifier,
    mirrored: Boolean = false,
) {
    val context = LocalContext.current
    val assets = context.assets
    val faceId = player.faceId?.takeIf { it in 0..23 && player.avatarUrl == null }
    // Decoding and the pixel scan run again only when the asset manager, the face id or the
    // mirroring changes. Any exception, including a missing asset or a null bitmap from
    // decodeStream, becomes null through getOrNull and selects the AvatarChip fallback.
    val face = remember(assets, faceId, mirrored) {
        faceId?.let { id ->
            runCatching {
                // The id is zero-padded to two digits, so id 7 opens "cast/h07.webp".
                val bitmap = assets.open("cast/h" + id.toString().padStart(2, '0') + ".webp").use {
                    BitmapFactory.decodeStream(it)
                }
                // Bounding box of the opaque pixels within one third-wide cell of the sheet.
                val third = bitmap.width / 3
                // The scanned cell is the top-left square with side width / 3, or the next square
                // to the right when mirrored. inset shifts both the scan and the resulting
                // rectangle by that amount.
                val inset = if (mirrored) third else 0
                // Starts as an inverted box so the first opaque pixel sets all four edges. The
                // loop reads every pixel of the cell with getPixel.
                var left = third
                var top = third
                var right = -1
                var bottom = -1
                for (y in 0 until third) for (x in 0 until third) {
                    if (android.graphics.Color.alpha(bitmap.getPixel(x + inset, y)) > 0) {
                        left = minOf(left, x); right = maxOf(right, x)
                        top = minOf(top, y); bottom = maxOf(bottom, y)
                    }
                }
                // Right and bottom are exclusive, hence the +1: opaque columns 10 to 49 give left
                // 10 and right 50, a crop 40 px wide. minOf and maxOf keep left and top inside the
                // cell and make the rectangle at least 1 px across.
                bitmap.asImageBitmap() to Rect(
                    minOf(left, third - 1) + inset,
                    minOf(top, third - 1),
                    maxOf(right + 1, left + 1) + inset,
                    maxOf(bottom + 1, top + 1),
                )
            }.getOrNull()
        }
    }
    Box(modifier.size(diameter), contentAlignment = Alignment.Center) {
        if (face == null) AvatarChip(player, LocalAvatars.current, diameter) else {
            val (image, crop) = face
            Canvas(Modifier.fillMaxSize()) {
                // Fits the crop inside the canvas. A 40 x 60 crop in a 120 x 120 canvas scales by
                // min(3, 2) = 2 to 80 x 120. It is drawn at x 20 and y 0, because the y offset
                // puts its bottom on the canvas bottom.
                val scale = minOf(size.width / crop.width(), size.height / crop.height())
                val drawWidth = (crop.width() * scale).roundToInt()
                val drawHeight = (crop.height() * scale).roundToInt()
                drawImage(
                    image,
                    srcOffset = IntOffset(crop.left, crop.top),
                    srcSize = IntSize(crop.width(), crop.height()),
                    dstOffset = IntOffset(((size.width - drawWidth) / 2).roundToInt(), (size.height - drawHeight).roundToInt()),
                    dstSize = IntSize(drawWidth, drawHeight),
                )
            }
        }
    }
}

/**
 * A round medal: a three-stop diagonal gradient disc with the given colour in the middle, an outer
 * 3 dp ring in that colour, and a thinner translucent white ring inside after 3 dp of padding,
 * around a centred label. Modifier order matters: the fill and the outer ring use the full size,
 * the inner ring the padded size.
 */
@Composable
fun WinnerMedallion(label: String, color: Color, modifier: Modifier = Modifier) {
    // The brush is rebuilt only when the colour changes.
    val fill = remember(color) {
        Brush.linearGradient(listOf(Color(0xFFFFF9DF), color, Color(0xFF8B602B)))
    }
    Box(
        modifier
            .background(fill, CircleShape)
            .border(3.dp, color, CircleShape)
            .padding(3.dp)
            .border(2.dp, Color.White.copy(.6f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        WinnerText(label, Modifier.fillMaxWidth(), size = 32, color = SolvetixColors.bgDeep, align = true)
    }
}

/** A ranked winner card: a glass panel with a medal, the player's face and name, the score,
 *  and either a detail line or a drawn progress bar with an optional label. */
@Composable
fun WinnerBadge(
    player: Player,
    score: Int,
    rank: Int,
    segments: Int,
    modifier: Modifier = Modifier,
    label: String? = null,
    detail: String? = null,
    progress: () -> Float = { 1f },
) {
    // Ranks 2 and 3 get fixed medal colours; rank 1 and every other rank use the player's colour.
    val color = winnerColor(player)
    val medal = when (rank) {
        2 -> Color(0xFFDCE8F4)
        3 -> Color(0xFFDB9B6D)
        else -> color
    }
    // Two layouts share this box. With a detail line the card is 132 dp, the score sits in the top
    // row, and the detail and label sit in the bottom row. Without one the card is 100 dp, and the
    // bottom row holds a progress bar, the label and the score.
    Box(
        modifier
            .height(if (detail == null) 100.dp else 132.dp)
            .winnerGlass(color)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Row(
            Modifier.fillMaxWidth().align(Alignment.TopStart),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Ranks past 3 show the bare number, e.g. "4".
            WinnerMedallion(
                when (rank) {
                    1 -> "1st"; 2 -> "2nd"; 3 -> "3rd"; else -> rank.toString()
                },
                medal,
                Modifier.size(64.dp),
            )
            WinnerFace(player, 60.dp)
            // Weight 1 gives the name whatever width the medal, the face and the spacing leave.
            WinnerText(player.name, Modifier.weight(1f).height(44.dp), 36)
            if (detail != null) {
                WinnerText(score.toString(), Modifier.width(112.dp).height(44.dp), 36, color)
            }
        }
        if (detail != null) {
            Row(
                Modifier.fillMaxWidth().align(Alignment.BottomStart),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top,
            ) {
                WinnerText(detail, Modifier.weight(1f).height(38.dp), 28, SolvetixColors.orange)
                if (label != null) WinnerText(label, Modifier.width(120.dp).height(38.dp), 28, SolvetixColors.onBgDim)
            }
        } else {
            Row(
                Modifier.fillMaxWidth().height(40.dp).align(Alignment.BottomStart),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                androidx.compose.foundation.Canvas(Modifier.weight(1f).height(10.dp)) {
                    // The bar's total is segments and its filled count is the score, further
                    // scaled by progress().
                    winnerBadgeFill(segments, score, color, progress)
                }
                if (label != null) {
                    WinnerText(label, Modifier.width(100.dp), 28, SolvetixColors.onBgDim)
                }
                WinnerText(score.toString(), Modifier.width(112.dp), 36, color)
            }
        }
    }
}

/**
 * Draws a dark track over the whole canvas, then a fill from the left whose width is done / total,
 * clamped to 0..1, times fraction(). For example, total 10, done 4 and fraction 0.5 fill 20% of
 * the width. With a total of 0 or below nothing is drawn, not even the track. The Float-returning
 * progress lambda fits the Number parameter because function types are covariant in their result.
 */
private fun DrawScope.winnerBadgeFill(total: Int, done: Int, color: Color, fraction: () -> Number) {
    if (total <= 0) return
    val ratio = (done.toFloat() / total.toFloat()).coerceIn(0f, 1f)
    val radius = 8.dp.toPx()
    drawRoundRect(color = Color(0xFF070410), cornerRadius = CornerRadius(radius))
    drawRoundRect(
        color = color,
        topLeft = Offset.Zero,
        size = Size(size.width * ratio * fraction().toFloat(), size.height),
        cornerRadius = CornerRadius(radius),
    )
}

/**
 * Card for several players who share one place: an orange glass panel with the place medal, the
 * players' faces in a row, the shared score and a roast line along the bottom.
 */
@Composable
fun WinnerSharedLast(players: List<Player>, score: Int, place: Int, roast: String, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .height(132.dp)
            .winnerGlass(SolvetixColors.orange)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().align(Alignment.TopStart),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Uses the same place labels as WinnerBadge, but the medal here is always orange.
            val rank = when (place) {
                1 -> "1st"
                2 -> "2nd"
                3 -> "3rd"
                else -> place.toString()
            }
            WinnerMedallion(rank, SolvetixColors.orange, Modifier.size(64.dp))
            // Each face is measured at its own size and placed edge to edge inside the weighted
            // slot by WinnerSharedLastMeasurePolicy.
            Layout(
                content = { players.forEach { player -> WinnerFace(player, 60.dp) } },
                modifier = Modifier.weight(1f).height(60.dp),
                measurePolicy = WinnerSharedLastMeasurePolicy,
            )
            WinnerText(score.toString(), Modifier.width(112.dp).height(44.dp), 36, SolvetixColors.orange)
        }
        WinnerText(roast, Modifier.fillMaxWidth().height(38.dp).align(Alignment.BottomStart), 28, SolvetixColors.orange)
    }
}

// Lays the player faces out side by side from the start edge.
private val WinnerSharedLastMeasurePolicy = MeasurePolicy { measurables, constraints ->
    val placeables = measurables.map { measurable ->
        measurable.measure(constraints.copy(minWidth = 0, minHeight = 0))
    }
    // Children are measured with the minimums dropped, so a fixed-size slot does not stretch them.
    // The reported width is the sum of child widths coerced into the constraints, so a slot with
    // fixed bounds keeps its size whatever the face count. Three 60 dp faces land at x 0, 60 and
    // 120 dp. An empty list reports a width and height of 0, each raised to the constraints'
    // minimum.
    val width = constraints.constrainWidth(placeables.sumOf { placeable -> placeable.width })
    val height = constraints.constrainHeight(placeables.maxOfOrNull { placeable -> placeable.height } ?: 0)

    layout(width, height) {
        // placeRelative mirrors the positions in right-to-left layouts, so the row then starts
        // from the end edge.
        var x = 0
        placeables.forEach { placeable ->
            placeable.placeRelative(x, 0)
            x += placeable.width
        }
    }
}

// Award card: a glyph and title strip on a dark rounded background, then the winner's
// face and name, then a detail line, all inside a glass panel tinted with the winner's colour.
@Composable
fun WinnerAwardCard(
    glyph: String,
    title: String,
    player: Player?,
    detail: String,
    modifier: Modifier = Modifier,
) {
    // Without a player, the card uses violet, shows no face and names "the room".
    val accent = if (player != null) winnerColor(player) else SolvetixColors.violet
    // SpaceBetween pins the title strip to the top and the detail line to the bottom, leaving
    // equal gaps on either side of the name row.
    Column(
        modifier = modifier
            .winnerGlass(accent)
            .padding(10.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0xFF151026), RoundedCornerShape(10.dp)),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The 4 dp spacer plus the 6 dp spacing set the glyph 10 dp in from the strip's
            // rounded edge.
            Spacer(Modifier.width(4.dp))
            WinnerGlyph(glyph, accent, modifier = Modifier.size(24.dp))
            WinnerText(
                text = title,
                modifier = Modifier
                    .weight(1f)
                    .padding(end = 8.dp),
                size = 30,
                color = accent,
                minSize = 20,
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (player != null) {
                WinnerFace(
                    player = player,
                    diameter = 52.dp,
                )
            }
            WinnerText(
                text = player?.name ?: "the room",
                modifier = Modifier.weight(1f),
                size = 34,
                minSize = 20,
            )
        }
        WinnerText(
            text = detail,
            modifier = Modifier.fillMaxWidth(),
            size = 28,
            color = SolvetixColors.onBgDim,
            minSize = 18,
        )
    }
}

/**
 * Confetti made of 96 particles with seeded random parameters, drawn only while age() is between 0
 * and 3200. Even-indexed particles burst from near the centre and odd ones fall from above the top
 * edge. All of them fade together over the last 1.2 seconds.
 */
@Composable
fun WinnerConfetti(
    age: () -> Long,
    seed: Int,
    fallbackColor: Color,
    modifier: Modifier = Modifier,
) {
    // Each particle holds four values in [0, 1): [0] horizontal position, [1] launch speed or
    // start delay, [2] size plus fall speed and sway phase, [3] spin. A seeded Random gives the
    // same pattern for the same seed.
    val particles = remember(seed) {
        val random = Random(seed)
        List(96) {
            floatArrayOf(
                random.nextFloat(),
                random.nextFloat(),
                random.nextFloat(),
                random.nextFloat(),
            )
        }
    }
    Canvas(modifier) {
        val elapsedMillis = age()
        if (elapsedMillis !in 0..3200) return@Canvas
        val elapsed = elapsedMillis / 1000f
        // Full opacity until 2.0 s, then a linear fade to 0 at 3.2 s; at 2.6 s alpha is 0.5.
        val alpha = ((3.2f - elapsed) / 1.2f).coerceIn(0f, 1f)
        particles.forEachIndexed { index, particle ->
            // Even particles burst out from the centre, odd ones fall from the top edge.
            val isBurst = index % 2 == 0
            val x: Float
            val y: Float
            if (isBurst) {
                // spread rises quickly, then levels off toward 1 / 0.6 ≈ 1.67. At 1 s it is 0.625,
                // so a particle with [0] = 1 sits 1.5 × 0.5 × 0.625 ≈ 0.47 widths right of centre.
                val spread = elapsed / (0.6f * elapsed + 1f)
                x = size.width * 0.5f + (particle[0] - 0.5f) * size.width * 1.5f * spread
                // Starts at 42% of the height with an upward speed of 520 to 1140 dp/s. The 620 dp
                // × t² term pulls it back down, so the slowest burst peaks after 520 / 1240 ≈ 0.42
                // s.
                y = size.height * 0.42f - (520f + particle[1] * 620f).dp.toPx() * elapsed +
                    620.dp.toPx() * elapsed * elapsed
            } else {
                // Fallers start up to 0.9 s late and are skipped until then.
                val localElapsed = elapsed - particle[1] * 0.9f
                if (localElapsed < 0f) return@forEachIndexed
                // Each faller sways ±14 dp around its column, with its phase offset by [2] times
                // roughly a full turn.
                x = size.width * particle[0] +
                        sin(localElapsed * 3f + particle[2] * 6.28f) * 14.dp.toPx()
                // Enters 20 dp above the top and falls at a steady 240 to 460 dp/s.
                y = -20.dp.toPx() + (240f + particle[2] * 220f).dp.toPx() * localElapsed
            }
            // Combined with the even/odd split, bursts take lime, white or the fallback colour,
            // and fallers take yellow, cyan or the fallback.
            val color = when (index % 6) {
                0 -> SolvetixColors.lime
                1 -> SolvetixColors.yellow
                2 -> Color.White
                3 -> SolvetixColors.cyan
                else -> fallbackColor
            }
            // From here on, size means the particle's 10 to 18 dp size, shadowing the canvas size
            // for the rest of this lambda.
            val size = (10f + particle[2] * 8f).dp.toPx()
            // Spins at up to 720 degrees per second about its own centre.
            val rotation = particle[3] * 720f * elapsed
            withTransform({ rotate(rotation, pivot = Offset(x, y)) }) {
                // Every third index is a disc; the rest are rectangles 0.65 times as tall as they
                // are wide, roughly centred on the particle.
                if (index % 3 == 0) {
                    drawCircle(color.copy(alpha = alpha), radius = size / 2, center = Offset(x, y))
                } else {
                    drawRect(
                        color = color.copy(alpha = alpha),
                        topLeft = Offset(x - size / 2, y - size * 0.32f),
                        size = Size(size, size * 0.65f),
                    )
                }
            }
        }
    }
}

/**
 * Outline icon chosen by kind: "crown", "bolt", or a star for any other string, stroked in the
 * given colour.
 */
@Composable
fun WinnerGlyph(
    kind: String,
    color: Color,
    modifier: Modifier = Modifier,
) {
    // Glyph outlines are laid out on a 32x32 grid and scaled to the canvas size.
    val path = remember(kind) {
        Path().apply {
            when (kind) {
                "crown" -> {
                    moveTo(5f, 10f); lineTo(10f, 15f); lineTo(16f, 5f); lineTo(22f, 15f); lineTo(27f, 10f)
                    lineTo(24f, 26f); lineTo(8f, 26f); close()
                }
                "bolt" -> {
                    moveTo(19f, 2f); lineTo(6f, 19f); lineTo(15f, 19f); lineTo(12f, 30f); lineTo(27f, 12f); lineTo(18f, 12f); close()
                }
                else -> {
                    moveTo(16f, 3f); lineTo(20f, 12f); lineTo(30f, 13f); lineTo(22f, 20f); lineTo(24f, 30f)
                    lineTo(16f, 25f); lineTo(8f, 30f); lineTo(10f, 20f); lineTo(2f, 13f); lineTo(12f, 12f); close()
                }
            }
        }
    }
    // The stroke width is in grid units and scales with the path, so on screen it is 2.5 × size /
    // 32, about 3.75 px in a 48 px box. A box that is not square stretches the outline and the
    // stroke unevenly.
    val stroke = remember { Stroke(width = 2.5f) }
    Canvas(modifier) {
        withTransform({ scale(size.width / 32f, size.height / 32f, pivot = Offset.Zero) }) {
            drawPath(path, color, style = stroke)
        }
    }
}

/**
 * Glass panel look behind the cards. It clips to 28 dp corners and paints, from the bottom up: a
 * dark base, a 3 dp accent strip at the bottom, a body tinted 7% toward the accent at 92% opacity,
 * a top-down white sheen and a faint 1 dp white outline. drawWithCache rebuilds the brushes and
 * the stroke only when the cache is invalidated, such as on a size change.
 */
fun Modifier.winnerGlass(color: Color): Modifier {
    return clip(RoundedCornerShape(28.dp)).drawWithCache {
        val corner = CornerRadius(28.dp.toPx(), 28.dp.toPx())
        val washColor = lerp(Color(0xFF1B1533), color, 0.07f).copy(alpha = 0.92f)
        val sheen = Brush.verticalGradient(listOf(Color.White.copy(alpha = 0.07f), Color.Transparent))
        val border = Stroke(width = 1.dp.toPx())
        onDrawBehind {
            drawRoundRect(Color(0xFF090515), cornerRadius = corner)
            // Drawn at full size but pushed down 3 dp. The clip cuts off the overflow, which
            // leaves a 3 dp accent strip showing below the body.
            drawRoundRect(color, topLeft = Offset(0f, 3.dp.toPx()), cornerRadius = corner)
            // The body stops 3 dp short of the bottom, e.g. 97 dp on a 100 dp card. The coerce
            // keeps it from going negative on panels shorter than 3 dp.
            val bodyHeight = (size.height - 3.dp.toPx()).coerceAtLeast(0f)
            drawRoundRect(
                Color(0xFF1B1533),
                size = Size(size.width, bodyHeight),
                cornerRadius = corner,
            )
            // The wash lies over the base body, so its 8% transparency lets the base show through.
            drawRoundRect(
                washColor,
                size = Size(size.width, bodyHeight),
                cornerRadius = corner,
            )
            drawRoundRect(
                sheen,
                size = Size(size.width, bodyHeight),
                cornerRadius = corner,
            )
            // The outline stroke is centred on the edge, and because of the clip only its inner
            // half shows.
            drawRoundRect(
                Color.White.copy(alpha = 0.24f),
                cornerRadius = corner,
                style = border,
            )
        }
    }
}

// Points counter that fills in proportion to the elapsed share of the duration.
@Composable
fun WinnerCount(
    max: Int,
    time: () -> Long,
    start: Long,
    duration: Long,
    modifier: Modifier,
    px: Int,
    color: Color,
    bold: Boolean = false
) {
    // The elapsed share (time() - start) / duration is clamped to 0..1, multiplied by max and
    // rounded. For example, max 500, duration 2000 and 600 elapsed give 150. Structural equality
    // means readers are notified only when the rounded number changes. The time lambda is one of
    // the keys, so a new lambda instance rebuilds the derived state.
    val counted = remember(max, time, start, duration) {
        derivedStateOf(structuralEqualityPolicy()) {
            (max * ((time() - start) / duration.toFloat()).coerceIn(0f, 1f)).roundToInt()
        }
    }
    // bold goes into WinnerText's fifth parameter, which centres the text; the weight stays
    // extra-bold either way.
    WinnerText("${counted.value} pts", modifier, px, color, bold)
}

/**
 * Draws the docking award card for the current [time]: the pose is picked from [poses] by the
 * time past 1500 ms (clamped to 300 steps), and the card's scale settles with a damped wobble
 * around its center. The face shows the avatar crop when [avatarBitmap] is set, the accent disc
 * with the initial on other cards, and the recorded [photo] on the center card once [cursorOn]
 * is set.
 */
internal fun DrawScope.drawDockPose(
    time: () -> Long,
    poses: Array<DockPose>,
    accentColor: Color,
    bodyTint: Color,
    cornerRadius: CornerRadius,
    stroke: Stroke,
    avatarBitmap: Pair<ImageBitmap, Rect>?,
    avatarOffset: IntOffset?,
    avatarSize: IntSize?,
    isCenter: Boolean,
    scope: CacheDrawScope,
    cursorOn: MutableState<Boolean>,
    cursorBorder: Stroke,
    photo: Picture,
) {
    // poses is indexed by milliseconds past 1500, clamped to 0..300, so it needs at least 301
    // entries. Before 1500 it shows poses[0], at 1650 poses[150], and from 1800 on poses[300].
    val t = time()
    val driftPose = poses[(t - 1500L).coerceIn(0, 300).toInt()]
    val progress = t.toFloat() / 1000f
    // Damped spring on the card's scale.
    val scale =
        1f - exp(-10f * progress) * 0.12f * cos(progress * 16f)
    // Taken once up front. The withTransform blocks below change this same canvas's matrix and
    // clip, so the photo drawn through it later inherits them.
    val nc = drawContext.canvas.nativeCanvas
    withTransform({
        translate(driftPose.x, driftPose.y)
        // The pivot is the card's own centre after the translate, so the wobble grows and shrinks
        // the card in place.
        scale(scale, scale, Offset(driftPose.width / 2f, driftPose.height / 2f))
    }) {
        // Everything on the card is clipped to the card's outline.
        withTransform({
            clipPath(driftPose.clip)
        }) {
            val faceSize = Size(driftPose.width, driftPose.height)
            // The layers mirror winnerGlass: a base, an accent strip showing below a body
            // shortened by px(scope, 3f), the tint, the pose's sheen and a translucent outline.
            val bodySize = Size(
                driftPose.width,
                (driftPose.height - px(scope, 3f)).coerceAtLeast(0f),
            )
            drawRoundRect(Color(0xFF090515), size = faceSize, cornerRadius = cornerRadius)
            drawRoundRect(
                accentColor,
                topLeft = Offset(0f, px(scope, 3f)),
                size = faceSize,
                cornerRadius = cornerRadius,
            )
            drawRoundRect(Color(0xFF1B1533), size = bodySize, cornerRadius = cornerRadius)
            drawRoundRect(
                bodyTint,
                size = bodySize,
                cornerRadius = cornerRadius,
            )
            drawRoundRect(brush = driftPose.sheen, size = bodySize, cornerRadius = cornerRadius)
            drawRoundRect(
                Color.White.copy(alpha = 0.24f),
                size = faceSize,
                cornerRadius = cornerRadius,
                style = stroke,
            )
            // Each text's drop is added to its y, here to the title's rounded(scope, 12f) inset.
            drawText(driftPose.title.layout, accentColor, Offset(rounded(scope, 12f), rounded(scope, 12f) + driftPose.title.drop))

            val cx = driftPose.faceX
            val cy = driftPose.faceY
            when {
                // The face cases apply in priority order: a cropped avatar if one is given;
                // otherwise a coloured disc with the initial on side cards; otherwise, on the
                // centre card, the recorded photo once cursorOn is true.
                avatarBitmap != null -> {
                    // The crop is centered horizontally and sits on the bottom of the face.
                    val (bmp, src) = avatarBitmap
                    // Uses the same fit as WinnerFace: the crop scales into the face square,
                    // centred horizontally and sitting on its bottom. avatarOffset and avatarSize
                    // must be non-null whenever avatarBitmap is, or the !! throws; they pick the
                    // source region, while src only sets the drawn size.
                    val aScale = min(driftPose.face / src.width(), driftPose.face / src.height())
                    val dw = (src.width() * aScale).roundToInt()
                    val dh = (src.height() * aScale).roundToInt()
                    drawImage(bmp, srcOffset = avatarOffset!!, srcSize = avatarSize!!, dstOffset = IntOffset((cx + ((driftPose.face - dw) / 2f).roundToInt()).toInt(), (cy + (driftPose.face - dh).roundToInt()).toInt()), dstSize = IntSize(dw, dh))
                }
                !isCenter -> {
                    drawCircle(
                        accentColor,
                        radius = driftPose.face / 2f,
                        center = Offset(cx + driftPose.face / 2f, cy + driftPose.face / 2f),
                    )
                    // The initial is centred in the disc by its laid-out width and its height,
                    // then shifted by drop.
                    driftPose.initial?.let { letter ->
                        drawText(
                            letter.layout,
                            SolvetixColors.bgDeep,
                            topLeft = Offset(
                                cx + ((driftPose.face - letter.layout.size.width) / 2f).roundToInt(),
                                cy + ((driftPose.face - letter.height) / 2f).roundToInt() + letter.drop,
                            ),
                        )
                    }
                }
                // The center card shows no face until cursorOn is set.
                !cursorOn.value -> {}
                else -> withTransform({
                    // The face is then drawn in coordinates relative to its own top-left corner.
                    translate(cx, cy)
                }) {
                    val faceCenter = Offset(driftPose.face / 2f, driftPose.face / 2f)
                    drawCircle(SolvetixColors.bgDeep, driftPose.face / 2f, faceCenter)
                    // The ring's radius is reduced by half of px(scope, 3f), so the ring sits
                    // inside the dark face disc.
                    drawCircle(accentColor, (driftPose.face - px(scope, 3f)) / 2f, faceCenter, style = cursorBorder)
                    clipPath(driftPose.photoClip) {
                        // Scales the photo about its inset corner so its inner part fills the face.
                        val photoScale = (driftPose.face - px(scope, 10f)) / (photo.width - px(scope, 10f))
                        nc.save()
                        val inset = px(scope, 5f)
                        val rest = 1f - photoScale
                        // Translating by inset × (1 - photoScale) before scaling keeps the photo
                        // point (inset, inset) fixed, because it maps to inset × (1 - s) + inset ×
                        // s = inset. The photo therefore shrinks about that inset corner rather
                        // than about the origin.
                        nc.translate(inset * rest, px(scope, 5f) * rest)
                        nc.scale(photoScale, photoScale)
                        nc.drawPicture(photo)
                        nc.restore()
                    }
                }
            }

            // The name starts at the pose's nameStart, and its bottom sits rounded(scope, 52f)
            // above the card's bottom, shifted by drop.
            drawText(
                driftPose.name.layout,
                SolvetixColors.onBg,
                Offset(driftPose.nameStart, driftPose.height - rounded(scope, 52f) - driftPose.name.height + driftPose.name.drop),
            )
            // The detail line is inset rounded(scope, 16f) from the left, and its bottom sits
            // rounded(scope, 8f) above the card's bottom.
            drawText(
                driftPose.detail.layout,
                SolvetixColors.onBgDim,
                Offset(rounded(scope, 16f), driftPose.height - rounded(scope, 8f) - driftPose.detail.height + driftPose.detail.drop),
            )
        }
    }
}

/**
 * Reads state.value. When called inside a composition or a snapshot-observed block, that read
 * subscribes the caller to the state.
 */
private fun countValue(state: State<Int>): Int = state.value

private fun dockingCountValue(state: State<Int>): Int = state.value
