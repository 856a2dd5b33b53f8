package com.solvetix.tv.ui

import android.graphics.BitmapFactory
import android.graphics.Rect
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.solvetix.tv.state.Player
import kotlin.math.roundToInt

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
    val face = remember(assets, faceId, mirrored) {
        faceId?.let { id ->
            runCatching {
                // Two-digit name, so id 7 opens "cast/h07.webp".
                val bitmap = assets.open("cast/h" + id.toString().padStart(2, '0') + ".webp").use {
                    BitmapFactory.decodeStream(it)
                }
                // Bounding box of the opaque pixels within one third-wide cell of the sheet.
                val third = bitmap.width / 3
                // Mirrored reads the second third-wide cell, columns third until 2*third.
                val inset = if (mirrored) third else 0
                // Start values sit outside the cell. If no pixel is opaque, the clamps below still
                // yield a non-empty rect, so the divisions above never divide by zero.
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
                // Right and bottom get +1 because Rect edges are exclusive.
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
                // Fits the crop inside the box while keeping its aspect ratio. For example, a
                // 50×100 crop in a 200×200 box gives a scale of 2 and draws at 100×200.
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

@Composable
fun WinnerMedallion(label: String, color: Color, modifier: Modifier = Modifier) {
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
        WinnerText(label, Modifier.fillMaxWidth(), fontSize = 32, color = SolvetixColors.bgDeep, center = true)
    }
}
