package com.solvetix.tv.games.bigbrain

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvetix.tv.ui.FitText
import com.solvetix.tv.ui.LocalDisplay
import com.solvetix.tv.ui.panel

private val Cream = Color(0xFFF2ECFF)
private val Dim = Color(0xFFA99ECB)

@Composable
private fun SetupPackTile(pool: BrainPool, selected: Boolean, height: Int) {
    val pack = pool.pack
    val accent = Color(pack.accent)
    val tShape = RoundedCornerShape(28.dp)
    // Check mark in unit coordinates; scaled to the canvas size when drawn.
    val tick = remember { Path().apply { moveTo(0.18f, 0.5f); lineTo(0.42f, 0.74f); lineTo(0.82f, 0.26f) } }
    Row(
        modifier = Modifier.size(580.dp, height.dp).panel(28.dp)
            .background(if (selected) accent.copy(alpha = 0.16f) else Color.Transparent, tShape)
            .border(if (selected) 3.dp else 1.dp,
                accent.copy(alpha = if (selected) 1f else 0.24f), tShape)
            .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(56.dp).background(accent.copy(alpha = 0.2f), RoundedCornerShape(16.dp)),
            contentAlignment = Alignment.Center) {
            PackIcon(pack, Modifier.size(36.dp))
        }
        Spacer(Modifier.width(8.dp))
        // The weight gives the name whatever width the fixed-size icon, spacers, count and tick
        // box leave over.
        FitText(pack.name, Modifier.weight(1f), if (selected) accent else Cream,
            36.sp, FontWeight.Bold, LocalDisplay.current, 0.sp, minScale = 0.7777778f)
        Spacer(Modifier.width(8.dp))
        FitText(pool.questions.size.toString(), Modifier.width(64.dp), Dim, 30.sp,
            FontWeight.Bold, LocalDisplay.current, 0.sp, TextAlign.End, minScale = 0.93333334f)
        // The box keeps its 36dp width even when unselected, so the name and count do not shift
        // when the selection changes.
        Box(Modifier.size(36.dp), contentAlignment = Alignment.Center) {
            if (selected) Canvas(Modifier.size(28.dp)) {
                // The unit-square tick is stretched to the canvas size, so the 0.12 stroke width
                // scales too, to about 3.4dp on the 28dp canvas.
                scale(size.width, size.height, Offset.Zero) {
                    drawPath(tick, accent, style = Stroke(0.12f))
                }
            }
        }
    }
}
