/*
 * Holds one shared Box content lambda that lays out a row with a cog icon drawn on a canvas,
 * followed by a "settings" label. The row fills its box, with 14 dp side padding and 10 dp between
 * the icon and the label. The icon keeps a fixed 34 dp size, and the label's box takes the
 * remaining width and centres the text.
 */
package com.solvetix.tv.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

internal object ComposableSingletonsLobbyScreenKt {
    val lambda1: @Composable BoxScope.() -> Unit = {
        Row(
            Modifier
                .fillMaxSize()
                .padding(horizontal = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // cog icon: a ring, a hub and eight teeth
            Canvas(Modifier.size(34.dp)) {
                val cx = center.x
                val cy = center.y
                // The ring radius is 30% of the canvas's shorter side, about 10.2 dp on the 34 dp
                // canvas. Teeth reach 1.5 times that, about 15.3 dp, and their round caps add 1.5
                // dp, which still fits inside the 17 dp half-width.
                val r = size.minDimension * 0.30f
                drawCircle(
                    color = SolvetixColors.onBg,
                    radius = r,
                    center = Offset(cx, cy),
                    style = Stroke(width = 3.dp.toPx()),
                )
                // The filled hub is 30% of the ring radius, about 3 dp here.
                drawCircle(SolvetixColors.onBg, radius = r * 0.30f, center = Offset(cx, cy))
                val teeth = 8
                for (i in 0 until teeth) {
                    // Teeth sit 2π/8 (45°) apart, starting on the positive x axis. For example, i
                    // = 2 gives π/2, which points straight down because screen y grows downward.
                    val ang = 2 * PI * i / teeth
                    val dirX = cos(ang).toFloat()
                    val dirY = sin(ang).toFloat()
                    val rOuter = r * 1.50f
                    drawLine(
                        color = SolvetixColors.onBg,
                        start = Offset(cx + r * dirX, cy + r * dirY),
                        end = Offset(cx + rOuter * dirX, cy + rOuter * dirY),
                        strokeWidth = 3.dp.toPx(),
                        cap = StrokeCap.Round,
                    )
                }
            }
            Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                KeyLabel(text = "settings", color = SolvetixColors.onBg)
            }
        }
    }
}
