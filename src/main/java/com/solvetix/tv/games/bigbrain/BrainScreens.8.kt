package com.solvetix.tv.games.bigbrain

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvetix.tv.ui.FitText
import com.solvetix.tv.ui.LocalDisplay

val Cream = Color(0xFFF2ECFF)
private val Dim = Color(0xFFA99ECB)

val AnswerColors = listOf(Color(0xFFFF3FA4), Cyan, Lime, Color(0xFFFFE23F))

@Composable
private fun QuestionTV(question: BrainScreen.Question) {
    // first throws if no pack matches the card's packId.
    val pack = BrainPacks.all.first { it.id == question.card.question.packId }
    val accent = Color(pack.accent)
    // Text may shrink to 88sp × 0.318 ≈ 28sp before giving up.
    FitText(
        text = question.card.question.q, modifier = at(64, 156, 1330, 248),
        color = Cream, fontSize = 88.sp, weight = FontWeight.ExtraBold,
        family = LocalDisplay.current,
        lineHeight = 92.sp, maxLines = 3, minScale = 0.3181818f,
    )
    // A null leftMs marks the reading phase, so answers and timer stay hidden until it is set.
    val reading = question.leftMs == null
    if (reading) {
        Label("read it. answers in 3 seconds.", 64, 480, 1792, 56, accent, true)
    } else {
        val leftMs = question.leftMs!!
        // Countdown dial with the seconds left, then what a lock is worth right now.
        val secs = ((leftMs + 999) / 1000).toInt()
        Box(at(1450, 166, 190, 190), contentAlignment = Alignment.Center) {
            Canvas(Modifier.fillMaxSize()) {
                // Ring that shrinks as the time runs out.
                val left = (question.leftMs ?: 0L) / 20000f
                // Sweep assumes a 20000 ms answer window: 10000 ms left gives 0.5, a 180° arc
                // drawn clockwise from twelve o'clock.
                drawArc(accent, -90f, 360f * left, false, style = Stroke(width = 14.dp.toPx()))
            }
            FitText(
                text = "$secs", color = accent, fontSize = 72.sp,
                weight = FontWeight.ExtraBold, family = LocalDisplay.current,
            )
        }
        // Points come from elapsed time: 5000 ms left means brainPoints(15000). In wager rounds no
        // number is shown.
        val value = if (question.wagers != null) "ur bet" else "${brainPoints(20000L - leftMs)}"
        val unit  = if (question.wagers != null) "on the line" else "pts on offer"
        Label(value, 1660, 176, 196, 68)
        Label(unit, 1660, 270, 196, 30, Dim)
        // Lays answers out in a 2×2 grid; index 3 lands at x=974, y=620. AnswerColors has four
        // entries, so a fifth answer would throw.
        question.card.answers.forEachIndexed { i, t ->
            val x = 64 + (i % 2) * 910
            val y = 440 + (i / 2) * 180
            Glass(x, y, 882, 150, AnswerColors[i]) {
                Row(
                    modifier = Modifier.fillMaxSize(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        Modifier.width(128.dp).fillMaxHeight()
                            .background(AnswerColors[i], RoundedCornerShape(topStart = 28.dp, bottomStart = 28.dp)),
                        contentAlignment = Alignment.Center,
                    ) { AnswerBadge(i, Color(0xFF140E2B)) }
                    // Floor here is 44sp × 0.636 ≈ 28sp, matching the question text.
                    FitText(
                        text = t, modifier = Modifier.weight(1f).padding(horizontal = 24.dp),
                        color = Cream, fontSize = 44.sp, weight = FontWeight.ExtraBold,
                        family = LocalDisplay.current,
                        minScale = 0.6363636f,
                    )
                }
            }
        }
        Label(lockedLine(question.locked, question.players, question.here),
            64, 800, 1792, 28, accent, true)
    }
    Roster(question.players, question.locked, question.sabotaged, here = question.here)
}
