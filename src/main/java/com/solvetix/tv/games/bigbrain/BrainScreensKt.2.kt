package com.solvetix.tv.games.bigbrain

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvetix.tv.ui.FitText
import com.solvetix.tv.ui.LocalDisplay
import com.solvetix.tv.ui.panel

@Composable
private fun CategoryTV(category: BrainScreen.Category) {
    val accent = Color(category.pack.accent)
    Label("question ${category.no} of ${category.of}", 64, 154, 1792, 40, accent, true)
    // Keyed on accent so the gradient is rebuilt only when the pack colour changes.
    val glow = remember(accent) { Brush.radialGradient(listOf(accent.copy(alpha = 0.18f), Color.Transparent)) }
    Canvas(at(790, 222, 340, 340)) {
        drawCircle(glow)
        drawCircle(accent.copy(alpha = 0.25f), style = Stroke(2.dp.toPx()))
    }
    // The icon sits 20 units inside the 340-unit glow canvas on every side, so the ring surrounds
    // it.
    PackIcon(category.pack, at(810, 242, 300, 300))
    Label(category.pack.name, 64, 572, 1792, 140, accent, true, 172)
    Row(
        at(490, 780, 940, 62),
        horizontalArrangement = Arrangement.spacedBy(32.dp),
    ) {
        // The wager line takes its seconds from brainClock(kind) divided by 1000, so 20000 shows
        // "20 s."; the non-wager lines are fixed text.
        listOf(
            if (category.kind == "realfake") "real or made up?" else "four answers. one correct.",
            if (category.wager) "${brainClock(category.kind) / 1000} s. ur bet on the line."
            else if (category.kind == "realfake") "10 s. 500 down to 250."
            else "20 s. 1000 down to 500."
        ).forEach { stat ->
            Box(Modifier.weight(1f).panel().padding(12.dp), contentAlignment = Alignment.Center) {
                // minScale lets the 30 sp text shrink to about 28 sp (30 × 0.9333) before fitting
                // stops.
                FitText(
                    stat,
                    color = accent,
                    fontSize = 30.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = LocalDisplay.current,
                    minScale = 0.93333334f,
                )
            }
        }
    }
    Roster(category.players)
}
