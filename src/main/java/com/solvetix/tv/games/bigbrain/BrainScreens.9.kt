package com.solvetix.tv.games.bigbrain

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvetix.tv.ui.FitText
import com.solvetix.tv.ui.LocalDisplay

private val Dim = Color(0xFFA99ECB)

// Countdown ring: a faint full circle with an arc for the time left out of 20 seconds.
private fun DrawScope.drawQuestionTimer(color: Color, question: BrainScreen.Question) {
    // The ring and the arc share one width so the arc lies exactly over the faint track.
    val stroke = 11.dp.toPx()
    drawCircle(
        Dim.copy(alpha = 0.18f),
        style = androidx.compose.ui.graphics.drawscope.Stroke(width = stroke),
    )
    // Starts at 12 o'clock and sweeps clockwise in proportion to time left, so 5000 ms left gives
    // a 90 degree arc.
    drawArc(
        color = color,
        startAngle = -90f,
        sweepAngle = question.leftMs * 360f / 20000L,
        useCenter = false,
        style = androidx.compose.ui.graphics.drawscope.Stroke(width = stroke),
    )
}

@Composable
fun AnswerBadge(i: Int, color: Color) {
    androidx.compose.foundation.layout.Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AnswerMark(i, Modifier.size(36.dp), color)
        // Index 0 is labelled A and 3 is labelled D. The minScale lets the 36.sp letter shrink to
        // about 28.sp when space is short.
        FitText(
            ('A' + i).toString(), color = color, size = 36.sp, weight = FontWeight.ExtraBold,
            family = LocalDisplay.current, minScale = 0.7777778f,
        )
    }
}

// Outline mark per answer index: circle, rounded square, triangle, diamond.
@Composable
private fun AnswerMark(i: Int, modifier: Modifier, color: Color) {
    // Keyed on i so the path is rebuilt only when the index changes. Index 2 joins the top and two
    // low corners into a triangle, and index 3 adds a bottom point to make a diamond. Any index
    // above 3 draws a flat triangle on the middle line.
    val path = remember(i) {
        Path().apply {
            moveTo(0.5f, 0.1f)
            lineTo(0.9f, if (i == 2) 0.85f else 0.5f)
            if (i == 3) lineTo(0.5f, 0.9f)
            lineTo(0.1f, if (i == 2) 0.85f else 0.5f)
            close()
        }
    }
    Canvas(modifier) {
        val stroke = 3.dp.toPx()
        when (i) {
            0 -> drawCircle(
                color, size.minDimension * 0.36f,
                style = androidx.compose.ui.graphics.drawscope.Stroke(width = stroke),
            )
            1 -> drawRoundRect(
                color, topLeft = androidx.compose.ui.geometry.Offset(size.width * 0.15f, size.height * 0.15f),
                size = androidx.compose.ui.geometry.Size(size.width * 0.7f, size.height * 0.7f),
                cornerRadius = androidx.compose.ui.geometry.CornerRadius(5f),
                style = androidx.compose.ui.graphics.drawscope.Stroke(width = stroke),
            )
            // The path is in unit coordinates, so scale it to the canvas and thin the stroke to match.
            else -> withTransform({ scale(size.width, size.height, pivot = Offset.Zero) }) {
                drawPath(
                    path, color,
                    style = androidx.compose.ui.graphics.drawscope.Stroke(width = stroke / size.width),
                )
            }
        }
    }
}
