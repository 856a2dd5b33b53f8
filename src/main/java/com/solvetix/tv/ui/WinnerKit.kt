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
    // minScale is the floor ratio. For example, size 32 and minSize 28 give 0.875. The cap at 1
    // stops a minSize above size from enlarging the text.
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
    val pal = SolvetixColors.playerPalette
    // floorMod keeps negative indices in range, so with eight colours an index of -1 maps to 7. An
    // empty palette throws ArithmeticException.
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
    var stickersRecorded by remember { mutableStateOf(false) }

    BoxWithConstraints(modifier.background(SolvetixColors.bgDeep)) {
        val density = LocalDensity.current
        val w = with(density) { maxWidth.toPx() }
        val h = with(density) { maxHeight.toPx() }

        // Mesh blob gradients, rebuilt only when the size changes.
        val blobA = remember(w) {
            Brush.radialGradient(
                listOf(SolvetixColors.pink.copy(alpha = 0.13f), Color.Transparent),
                center = Offset.Zero,
                radius = w * 0.65f,
            )
        }
        val blobB = remember(w, h) {
            Brush.radialGradient(
                listOf(SolvetixColors.violet.copy(alpha = 0.16f), Color.Transparent),
                center = Offset(w, h),
                radius = w * 0.55f,
            )
        }

        // Record the wordmark into the retained picture on its first draw.
        Wordmark(
            size = 100.sp,
            modifier = Modifier.drawWithContent {
                if (!stickersRecorded) {
                    val canvas = drawContext.canvas
                    // Redirects drawing into the picture, clamped to at least 1×1 so a zero-sized
                    // layout still records. The wordmark's content goes only into the picture and
                    // never onto the screen.
                    drawContext.canvas = Canvas(
                        stickerPicture.beginRecording(
                            size.width.toInt().coerceAtLeast(1),
                            size.height.toInt().coerceAtLeast(1),
                        )
                    )
                    drawContent()
                    // The original canvas must be restored before endRecording, or later drawing
                    // would target a finished recording.
                    drawContext.canvas = canvas
                    stickerPicture.endRecording()
                    // Setting this state lets the backdrop Canvas, which returns early until it is
                    // true, start drawing tiles.
                    stickersRecorded = true
                }
            },
            false,
        )

        Canvas(Modifier.matchParentSize()) {
            // Mesh patches go on first so the stickers draw above them.
            drawRect(blobA)
            drawRect(blobB)

            if (!stickersRecorded) return@Canvas

            val native = drawContext.canvas.nativeCanvas
            // Two layers: large dim tiles first, then small brighter ones. Each layer's grid
            // drifts with the clock, wrapped by its tile spacing.
            for (i in 0 until 2) {
                val far = i == 0
                val baseX = if (far) 1500.dp.toPx() else 820.dp.toPx()
                val baseY = if (far) 900.dp.toPx() else 560.dp.toPx()
                val targetSize = if (far) 680.dp.toPx() else 210.dp.toPx()
                // The floor of 1 avoids dividing by zero when the recorded width is 0.
                val scale = targetSize / stickerPicture.width.coerceAtLeast(1)
                val clock = time() / 1000.0
                val speedX = if (far) 9.0 else -5.0
                val speedY = if (far) 4.0 else -8.0
                // Kotlin's % keeps the sign, so negative speeds give negative offsets. For
                // example, at 200 s with speed 9 and a 1500 px spacing, 1800 % 1500 = 300.
                val offX = ((clock * speedX) % baseX).toFloat()
                val offY = ((clock * speedY) % baseY).toFloat()
                // Layer alpha is 0x07 or 0x12 out of 255. This save is matched by the restore
                // after the grid.
                native.saveLayerAlpha(0f, 0f, size.width, size.height, if (far) 0x07 else 0x12)
                var row = -2
                // Rows and columns from -2 to 3 cover the screen at any offset in either
                // direction.
                while (row < 4) {
                    var col = -2
                    while (col < 4) {
                        // Save and restore per tile so the transforms don't accumulate.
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
                native.restore()
            }
        }
    }
}
