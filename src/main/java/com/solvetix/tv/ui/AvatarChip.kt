/*
 * Draws a player's avatar in two forms: a circular chip of a given size and a rectangular tile
 * that fills whatever box the caller sizes. Both composables follow the same path. They read the
 * avatar bytes from AvatarStore by player id, re-reading whenever the store's version changes.
 * They decode those bytes through decodeAvatar, and when no bitmap results they fall back to a
 * palette-colored block showing the uppercased first character from firstGrapheme. The player's
 * palette color becomes the border or edge strip when a photo is shown, and the background when
 * the letter is shown.
 */
package com.solvetix.tv.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import com.solvetix.tv.state.AvatarStore
import com.solvetix.tv.state.Player

/**
 * Circle badge with the player's first letter. Renders the
 * player's downloaded avatar bitmap when available (clipped to a
 * circle), falling back to the letter badge otherwise.
 */
@Composable
fun AvatarChip(
    player: Player,
    store: AvatarStore,
    size: Dp,
) {
    // The modulo wraps colorIndex onto the palette, so with an eight-entry palette an index of 10
    // selects entry 2.
    val color = SolvetixColors.playerPalette[player.colorIndex % SolvetixColors.playerPalette.size]
    // Observe the store's version flow so when a download lands the
    // composable re-renders.
    val storeVersion by store.version.collectAsState()
    // The keys include storeVersion, so the store is queried again after any store update. A null
    // avatarUrl skips the store entirely and forces the letter badge, even if bytes for this id
    // are present.
    val bytes = remember(player.id, player.avatarUrl, storeVersion) {
        if (player.avatarUrl == null) null else store.get(player.id)
    }
    // Decoding runs only when the bytes reference changes, not on every recomposition.
    val bitmap = remember(bytes) { bytes?.let(::decodeAvatar) }
    if (bitmap != null) {
        // The 5 dp padding leaves a dark ring between the 3 dp colored border and the clipped
        // photo.
        Box(
            modifier = Modifier
                .size(size)
                .background(SolvetixColors.bgDeep, CircleShape)
                .border(3.dp, color, CircleShape)
                .padding(5.dp),
            contentAlignment = Alignment.Center,
        ) {
            Image(
                bitmap = bitmap,
                contentDescription = "${player.name} avatar",
                modifier = Modifier.matchParentSize().clip(CircleShape),
                contentScale = ContentScale.Crop,
            )
        }
    } else {
        Box(
            modifier = Modifier.size(size).background(color, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The letter is sized from the chip diameter, so a 48 dp chip gets 48 × 0.46 = 22.08
            // sp.
            FitText(
                firstGrapheme(player.name),
                color = SolvetixColors.bgDeep,
                fontSize = (size.value * 0.46f).sp,
                fontWeight = FontWeight.Black,
                maxLines = 1,
                style = MaterialTheme.typography.bodyLarge.copy(
                    platformStyle = PlatformTextStyle(includeFontPadding = false),
                ),
            )
        }
    }
}

/**
 * Fills the parent box (caller sets size via Modifier) with the
 * player's downloaded avatar cropped to fill, or a color block + first
 * letter if no bitmap is available yet.
 */
@Composable
fun AvatarTile(
    player: Player,
    store: AvatarStore,
    modifier: Modifier = Modifier,
) {
    val color = SolvetixColors.playerPalette[player.colorIndex % SolvetixColors.playerPalette.size]
    val storeVersion by store.version.collectAsState()
    val bytes = remember(player.id, player.avatarUrl, storeVersion) {
        if (player.avatarUrl == null) null else store.get(player.id)
    }
    val bitmap = remember(bytes) { bytes?.let(::decodeAvatar) }
    // BoxWithConstraints is used so that the letter fallback can read maxHeight.
    BoxWithConstraints(
        modifier = modifier.background(if (bitmap != null) SolvetixColors.bgDeep else color),
        contentAlignment = Alignment.Center,
    ) {
        if (bitmap != null) {
            Image(
                bitmap = bitmap,
                contentDescription = "${player.name} avatar",
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.Crop,
            )
            // Edge strip in the player color on top of the photo.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .width(4.dp)
                    .fillMaxHeight()
                    .background(color),
            )
        } else {
            // The letter is half the tile height, so a 100 dp tall tile gets 50 sp text.
            FitText(
                firstGrapheme(player.name),
                color = SolvetixColors.bgDeep,
                fontSize = (maxHeight.value * 0.5f).sp,
                fontWeight = FontWeight.Black,
                maxLines = 1,
                style = MaterialTheme.typography.bodyLarge.copy(
                    platformStyle = PlatformTextStyle(includeFontPadding = false),
                ),
            )
        }
    }
}

/**
 * Returns null for unreadable, oversized or failing input, which makes both callers show the
 * letter badge.
 */
private fun decodeAvatar(bytes: ByteArray): ImageBitmap? {
    return try {
        // Read the bounds first and reject images outside 1..512 px per side.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds set, BitmapFactory allocates no pixels and only fills outWidth
        // and outHeight. It leaves them at -1 when the data cannot be parsed, and the range checks
        // below reject that value.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        // A 600×400 image fails here because 600 exceeds 512.
        if (options.outWidth !in 1..512) return null
        if (options.outHeight !in 1..512) return null
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
    } catch (_: Throwable) {
        // Catching Throwable also turns errors such as running out of memory into the fallback
        // instead of a crash.
        null
    }
}

/**
 * Uppercased first Unicode code point of the name, or "?" for an
 * empty name.
 */
private fun firstGrapheme(s: String): String {
    if (s.isEmpty()) return "?"
    // codePointAt keeps a surrogate pair together, so a name that starts with an emoji yields the
    // whole emoji rather than half of it.
    val codePoint = s.codePointAt(0)
    // uppercase is not locale-specific and may return more than one character, for example "ß"
    // becomes "SS".
    return String(Character.toChars(codePoint)).uppercase()
}
