package com.solvetix.tv.games.bigbrain

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

@Composable
private fun MovementArrow(isUp: Boolean, color: Color) {
    // The draw lambda is remembered per isUp and color, so Canvas receives the same instance while
    // neither changes.
    Canvas(
        Modifier.size(16.dp, 26.dp),
        onDraw = remember<DrawScope.() -> Unit>(isUp, color) {
            {
                val w = size.width
                val h = size.height
                val cx = w / 2f
                val tipY = if (isUp) 4.dp.toPx() else h - 4.dp.toPx()
                val tailY = if (isUp) h - 4.dp.toPx() else 4.dp.toPx()
                // Head wings end 6dp back from the tip. In the 16x26dp box an up arrow runs from
                // tail 22dp to tip 4dp, with wings ending at 10dp.
                val lineEndY = if (isUp) tipY + 6.dp.toPx() else tipY - 6.dp.toPx()
                drawLine(color, Offset(cx, tailY), Offset(cx, tipY), strokeWidth = 2.5.dp.toPx())
                drawLine(color, Offset(2.dp.toPx(), lineEndY), Offset(cx, tipY), strokeWidth = 2.5.dp.toPx())
                drawLine(color, Offset(w - 2.dp.toPx(), lineEndY), Offset(cx, tipY), strokeWidth = 2.5.dp.toPx())
            }
        },
    )
}
