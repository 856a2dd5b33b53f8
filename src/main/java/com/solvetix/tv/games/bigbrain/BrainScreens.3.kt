package com.solvetix.tv.games.bigbrain

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvetix.tv.ui.FitText
import com.solvetix.tv.ui.LocalDisplay
import com.solvetix.tv.ui.panel

private val Cream = Color(0xFFF2ECFF)
private val Cyan = Color(0xFF52E6FF)

private const val BorderW = 5f

/**
 * The default height h leaves room for one line: size 32 gives 39.
 */
@Composable
fun Label(
    text: String, x: Int, y: Int, w: Int, size: Int = 32,
    color: Color = Cream, center: Boolean = false, h: Int = (size * 1.22f).toInt(),
) {
    // minimumScale keeps shrunk text at or above 28sp. At size 32 it is 0.875.
    FitText(
        text, modifier = at(x, y, w, h), color = color, fontSize = size.sp,
        lineHeight = (size * 1.10f).sp, fontWeight = FontWeight.ExtraBold, fontFamily = LocalDisplay.current,
        minimumScale = 28f / size, textAlign = if (center) TextAlign.Center else TextAlign.Start,
    )
}

@Composable
fun Glass(
    x: Int, y: Int, w: Int, h: Int, color: Color = Cyan, emphasized: Boolean = false,
    content: @Composable BoxScope.() -> Unit = {},
) = Box(
    at(x, y, w, h)
        .panel(corner = 28.dp)
        .border(
            if (emphasized) 3.dp else 1.dp,
            color.copy(alpha = if (emphasized) 1f else 0.24f),
            RoundedCornerShape(28.dp),
        ),
    content = content,
)

@Composable
fun PackIcon(pack: BrainPack, modifier: Modifier, color: Color = Color(pack.accent)) {
    // Parse only when the icon string changes, not on every recomposition.
    val path = remember(pack.icon) {
        PathParser().parsePathString(pack.icon).toPath()
    }
    Canvas(modifier) {
        // Icon paths use a 100-unit box; stretch it to the canvas.
        val scaleX = size.width / 100f
        val scaleY = size.height / 100f
        // The stroke is drawn inside the scale, so BorderW is in icon units: 5 of 100 becomes 10px
        // on a 200px-wide canvas, and it stretches unevenly when the canvas is not square.
        scale(scaleX, scaleY, Offset.Zero) {
            drawPath(
                path = path,
                color = color,
                style = Stroke(
                    width = BorderW,
                ),
            )
        }
    }
}
