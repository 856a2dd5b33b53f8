/*
 * Draws one row of a winner list: a plate outlined in the player's colour, with an avatar at its
 * left and a two-part title beside it, faded in over time. The avatar comes from one of three
 * sources, checked in this order. The first is the trimmed first cell of a bundled face sheet. The
 * second is a Picture recorded from WinnerFace. The last is a coloured circle holding the name's
 * first letter. For the recorded case, WinnerFace is drawn into the Picture rather than on screen,
 * and it sets avatarRendered, which the row's draw code checks before replaying the picture.
 */
package com.solvetix.tv.ui

import android.graphics.BitmapFactory
import android.graphics.Picture
import android.graphics.Rect
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.draw
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.LocalTextStyle
import androidx.tv.material3.MaterialTheme
import kotlin.math.max

@Composable
fun WinnerDockingAward(
    award: NightAward,
    index: Int,
    count: Int,
    age: () -> Long,
    modifier: Modifier
) {
    // A cache size of 0 means the measure calls inside drawWithCache lay text out again each time
    // the cache is rebuilt.
    val measurer = rememberTextMeasurer(cacheSize = 0)
    val display = LocalDisplay.current
    val nameStyle = LocalTextStyle.current.merge(
        TextStyle(
            fontWeight = FontWeight.ExtraBold,
            fontFamily = display,
            platformStyle = PlatformTextStyle(includeFontPadding = false)
        )
    )
    val labelMuted = LocalTextStyle.current.merge(MaterialTheme.typography.bodyLarge.copy(platformStyle = PlatformTextStyle(includeFontPadding = false)))
    val initial = remember(award.player.name) {
        // Takes the first code point rather than the first char, so a name starting with a
        // surrogate pair keeps the whole character; an empty name shows "?".
        award.player.name.ifEmpty { "?" }.let { String(Character.toChars(it.codePointAt(0))).uppercase() }
    }
    val accent = winnerColor(award.player)
    val assets = LocalContext.current.assets
    // Built-in faces are only used for players without an uploaded avatar.
    val faceId = award.player.faceId?.takeIf { it in 0..23 && award.player.avatarUrl == null }
    // Face bitmap plus the bounds of its visible pixels inside the first cell of the sheet.
    val ghost = remember(assets, faceId) {
        faceId?.let { id ->
            runCatching {
                val bmp = assets.open("cast/h${id.toString().padStart(2, '0')}.webp").use { stream ->
                    BitmapFactory.decodeStream(stream)
                }
                // The sheet is treated as three cells across, and only the top-left square is
                // scanned; a 300 px wide sheet gives a 100 px cell.
                val cell = bmp.width / 3
                // The minimums start past the cell and the maximums at -1, so the first opaque
                // pixel sets all four bounds.
                var minX = cell
                var maxX = -1
                var minY = cell
                var maxY = -1
                for (y in 0 until cell) for (x in 0 until cell) if (android.graphics.Color.alpha(bmp.getPixel(x, y)) > 0) {
                    if (x < minX) minX = x
                    if (x > maxX) maxX = x
                    if (y < minY) minY = y
                    if (y > maxY) maxY = y
                }
                // Right and bottom are exclusive, so opaque pixels spanning x 10 to 89 give left
                // 10 and right 90. Any exception while opening or decoding makes ghost null, and
                // drawing falls back to the other branches.
                Pair(bmp.asImageBitmap(), Rect(minX.coerceAtMost(cell - 1), minY.coerceAtMost(cell - 1), (maxX + 1).coerceAtLeast(minX + 1), (maxY + 1).coerceAtLeast(minY + 1)))
            }.getOrNull()
        }
    }
    val avatars = LocalAvatars.current
    val avatarVersion by avatars.version.collectAsState()
    // True only when the player has an avatarUrl, avatars.get returns bytes, and a header-only
    // bounds decode reports both sides within 1..512. Keying on avatarVersion re-checks after the
    // avatar store changes.
    val avatarSize = remember(award.player, avatarVersion) {
        val data = if (award.player.avatarUrl != null) avatars.get(award.player.id) else null
        data != null && run {
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(data, 0, data.size, opts)
            opts.outWidth in 1..512 && opts.outHeight in 1..512
        }
    }
    // A fresh Picture and flag per player and version, so an older recording is never replayed for
    // new data.
    val docking = remember(award.player, avatarVersion) { Picture() }
    var avatarRendered by remember(award.player, avatarVersion) { mutableStateOf(false) }
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        if (ghost == null && avatarSize) {
            WinnerFace(award.player, 420.dp, modifier = Modifier.drawWithContent {
                // Record the face into the picture instead of drawing it on screen.
                val recording = Canvas(docking.beginRecording(size.width.toInt(), size.height.toInt()))
                draw(this, layoutDirection, recording, size) { this@drawWithContent.drawContent() }
                docking.endRecording()
                // The guard writes state only once; that first write lets the row's draw pass
                // switch to replaying the picture.
                if (!avatarRendered) avatarRendered = true
            })
        }
        // Alpha rises linearly over 160 units of age: age 80 gives 0.5, and 160 or more gives full
        // opacity.
        Box(modifier = Modifier.fillMaxSize().graphicsLayer { alpha = (age().toFloat() / 160f).coerceIn(0f, 1f) }.drawWithCache {
            val left = 86.dp.toPx()
            val top = 160.dp.toPx()
            val avatar = 44.dp.toPx()
            val row = (90 + 8).dp.toPx()
            // Vertical centre of this row: with index 2 and a 98 dp row, cy is 160 + 2.5 × 98 =
            // 405 dp.
            val cy = top + (index + 0.5f) * row
            val gap = 28.dp.toPx()
            // Caps the plate at 640 dp but keeps it inside the available width after the left
            // offset, margin, avatar and gap.
            val maxTextW = minOf(640.dp.toPx(), size.width - left - 28.dp.toPx() - avatar - gap)
            // Split the title into the name and a dim label shown below it.
            val parts = award.title.split(" · ")
            val mainName = parts.first()
            // "A · B · C" gives the name "A" and the label "B · C"; a title without the separator
            // gets the label "WINNER".
            val labelText = if (parts.size > 1) parts.drop(1).joinToString(" · ") else "WINNER"
            val mainStyle = nameStyle.copy(color = Color.White, fontSize = 20.sp, lineHeight = 36.sp)
            val pad = 8.dp.toPx()
            // Width left for the text after the avatar, the gap and the padding on both sides,
            // clamped at zero for narrow layouts.
            val textW = (maxTextW - avatar - gap - pad * 2f).toInt().coerceAtLeast(0)
            val nameLayout = measurer.measure(mainName, mainStyle, maxLines = 2, overflow = TextOverflow.Ellipsis, constraints = Constraints(maxWidth = textW))
            val labelLayout = measurer.measure(labelText, labelMuted.copy(color = Color(0xFF9E9890)), maxLines = 1, overflow = TextOverflow.Ellipsis, constraints = Constraints(maxWidth = textW))
            val initialLayout = measurer.measure(initial, mainStyle.copy(color = Color.Black))
            val plateW = maxTextW
            // The plate height fits the name and label blocks plus padding above and below, and is
            // centred on cy.
            val plateH = nameLayout.size.height + labelLayout.size.height + pad * 2f
            val plateTop = cy - plateH / 2f
            onDrawWithContent {
                drawContent()
                // Black plate with a thin outline in the winner's color behind the avatar and name.
                val outline = 2.dp.toPx().coerceAtMost(plateW / 3f)
                // An accent rectangle inset 2 dp is covered by a black one inset 3 dp, leaving a 1
                // dp coloured ring; the coercions and max calls keep sizes non-negative on tiny
                // plates.
                drawRect(color = accent, topLeft = Offset(left + outline, plateTop + outline), size = Size(max(plateW - outline * 2f, 0f), max(plateH - outline * 2f, 0f)))
                val inset = 3.dp.toPx().coerceAtMost(plateW / 2f)
                drawRect(color = Color.Black, topLeft = Offset(left + inset, plateTop + inset), size = Size(max(plateW - inset * 2f, 0f), max(plateH - inset * 2f, 0f)))
                // The avatar square sits 4 dp inside the plate's left edge, centred vertically on
                // the row.
                translate(left + 4.dp.toPx(), cy - avatar / 2f) {
                    when {
                        ghost != null -> {
                            val (bmp, r) = ghost
                            drawImage(
                                image = bmp,
                                srcOffset = IntOffset(r.left, r.top),
                                srcSize = IntSize(r.width(), r.height()),
                                dstSize = IntSize(avatar.toInt(), avatar.toInt())
                            )
                        }
                        // drawPicture with a destination rect scales the whole recording into the
                        // avatar square.
                        avatarSize && avatarRendered -> drawIntoCanvas { canvas ->
                            canvas.nativeCanvas.drawPicture(docking, Rect(0, 0, avatar.toInt(), avatar.toInt()))
                        }
                        else -> {
                            drawCircle(color = accent, radius = avatar / 2f, center = Offset(avatar / 2f, avatar / 2f))
                            drawText(initialLayout, topLeft = Offset((avatar - initialLayout.size.width) / 2f, (avatar - initialLayout.size.height) / 2f))
                        }
                    }
                }
                // The text starts after the avatar and the gap; the label is placed directly below
                // the name's measured height.
                val textLeft = left + avatar + gap
                drawText(nameLayout, topLeft = Offset(textLeft, plateTop + pad))
                drawText(labelLayout, topLeft = Offset(textLeft, plateTop + pad + nameLayout.size.height))
            }
        })
    }
}
