package com.solvetix.tv.games.arcade

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvetix.tv.game.SubgameController
import com.solvetix.tv.games.arcade.party.Jiggle
import com.solvetix.tv.games.arcade.party.partyInk
import com.solvetix.tv.games.arcade.party.toyTag
import com.solvetix.tv.ui.FitText
import com.solvetix.tv.ui.LocalDisplay
import kotlin.ranges.coerceIn

class ArcadeController : SubgameController {
    /**
     * A row: an optional label in its own column, then the badge content inside
     * a jiggling tag that fills the rest of the width. [lift] stretches the tag
     * vertically and dims it (1 = normal).
     */
    @Composable
    private fun BadgeRow(
        label: String?,
        rowH: Dp,
        empty: Boolean,
        jiggle: () -> Jiggle,
        lift: Float = 1f,
        xTuck: Dp = 0.dp,
        badge: @Composable RowScope.(radius: Dp) -> Unit,
    ) {
        // Rows of 100dp or more get the roomier layout.
        val tallRow = rowH >= 100.dp
        // The same radius is the tag's vertical inset and is handed to badge, so content can size
        // itself against that inset.
        val coinRadius = if (tallRow) 5.dp else 4.dp
        // Jiggle offsets are in dp; scale them to pixels.
        val rc = LocalDensity.current.density

        Row(
            modifier = Modifier.fillMaxWidth().height(rowH),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Label column -- centred text.
            if (label != null) {
                // The empty case takes precedence over tallRow. Line height is 1.25 times the
                // size, so 52sp gives 65sp.
                val labelSize: TextUnit = if (empty) 44.sp else if (tallRow) 52.sp else 36.sp
                FitText(
                    text = label,
                    modifier = Modifier.width(
                        if (empty || !tallRow) 48.dp else 68.dp,
                    ).padding(end = if (empty) 6.dp else 10.dp),
                    color = partyInk, base = labelSize,
                    weight = FontWeight.ExtraBold,
                    family = LocalDisplay.current,
                    textAlign = TextAlign.Center,
                    lineHeight = labelSize * 1.25f,
                    maxLines = 1,
                )
            }
            // The tag fills the remaining width; the jiggle (offset, tilt and
            // alpha) is applied beneath it.
            val wrapMod = Modifier.weight(1f).fillMaxHeight().graphicsLayer {
                // Reading jiggle inside the layer block means any snapshot state it reads updates
                // only this layer's transform, without recomposing the row.
                val j = jiggle()
                translationX = j.dx * rc
                translationY = j.dy * rc
                // Tilt is in degrees, so unlike the offsets it is not scaled by density.
                rotationZ = j.tilt
                // Layer transforms leave layout size unchanged, so neighbouring rows never move
                // when the tag stretches.
                scaleY = lift // y-only stretch
                // A lift below 1 also dims the tag, down to 45%.
                alpha = j.alpha * lift.coerceIn(0.45f, 1f)
            }
            Row(
                modifier = wrapMod.toyTag(
                    flatAlpha = if (tallRow) 0.76f else 0.84f,
                    insetY = coinRadius,
                    insetEnd = if (tallRow) 8.dp else 6.dp, xTuck = xTuck),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) { badge(coinRadius) }
        }
    }

    /**
     * Face-down placeholder: the spacer takes the tag's full width and is rowH minus twice the
     * radius tall. For example, a 100dp row has a 5dp radius, so the spacer is 90dp tall.
     */
    @Composable
    private fun FaceDownRow(label: String?, rowH: Dp, jiggle: () -> Jiggle) =
        BadgeRow(label, rowH, false, jiggle) { radius ->
            Spacer(Modifier.weight(1f).height(rowH - radius * 2))
        }

}
