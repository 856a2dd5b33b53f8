package com.solvetix.tv.games.bigbrain

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.solvetix.tv.ui.FitText
import com.solvetix.tv.ui.LocalDisplay
import com.solvetix.tv.ui.panel

private val Cream = Color(0xFFF2ECFF)
private val Dim = Color(0xFFA99ECB)
private val Lime = Color(0xFFB6FF4A)
private val Orange = Color(0xFFFF7A3F)

@Composable
private fun StandingsTV(standings: BrainScreen.Standings, state: State<Long>) {
    val table = standings.board
    // A positive value means the row climbed. A row that was 5th and is now 2nd gives 3.
    val movers = table.map { it.was - it.rank }
    val top = movers.maxOrNull() ?: 0
    val bottom = movers.minOrNull() ?: 0
    val climb = if (top > 0) table.filter { it.was - it.rank == top } else emptyList()
    val drop = if (bottom < 0) table.filter { it.was - it.rank == bottom } else emptyList()
    val headline = when {
        standings.half -> "half-time."
        // A climber is named only when they are the sole biggest climber.
        climb.size == 1 -> "${climb.single().player.name} is coming for u."
        else -> "ur brains, ranked."
    }
    Label(headline, 64, 128, 1792, 60, Lime)
    // who sat where before the move — each row slides from there
    val was = remember(table) {
        // Seat breaks ties in the old rank so the starting slots are stable. Each id comes from
        // this same table, so indexOf always finds it.
        table.sortedWith(compareBy<BrainRow> { it.was }.thenBy { it.seat })
            .map { it.player.id }
    }
    table.forEachIndexed { i, r ->
        val origin = was.indexOf(r.player.id)
        val change = r.was - r.rank
        val tone = when { change > 0 -> Lime; change < 0 -> Orange; else -> Dim }
        Box(
            Modifier.offset(64.dp, (206 + i * 84).dp).size(1180.dp, 78.dp)
                .zIndex(if (change > 0) 40f + change else 10f)
                // every row slides from its old slot to its new one; climbers are drawn on top
                .graphicsLayer {
                    // The slide holds until state.value reaches 480 and finishes 900 later, so at
                    // 930 p is 0.5.
                    val p = ((state.value - 480) / 900f).coerceIn(0f, 1f)
                    // Smoothstep eases in and out while keeping 0 and 1 fixed. For example, p 0.25
                    // gives e 0.15625.
                    val e = p * p * (3 - 2 * p)
                    // At e 0 a row sits in its old slot and reaches its own slot at e 1. A row
                    // moving from slot 3 to 1 starts 168dp lower.
                    translationY = (origin - i) * 84.dp.toPx() * (1f - e)
                    // droppers turn see-through while moving; everyone else stays solid
                    alpha = if (change < 0 && e > 0f && e < 1f) 0.55f else 1f
                }
        ) {
            Box(Modifier.fillMaxSize().panel().border(1.dp, tone.copy(alpha = 0.4f), RoundedCornerShape(28.dp)))
            Label("${r.rank}", 16, 10, 58, 44, tone)
            Face(r.player, 64, Modifier.offset(120.dp, 7.dp), change > 0)
            Label(r.player.name, 210, 14, 600, 40)
            // the movement column: arrow, step size and the score share one rail
            // so every row ends at the same x
            Row(
                at(830, 8, 326, 62),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                Row(
                    Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    if (change != 0) MovementArrow(change > 0, tone)
                    FitText(
                        when {
                            change > 0 -> "up $change"; change < 0 -> "down ${-change}"
                            else -> "same"
                        }, color = tone, size = 28.sp, weight = FontWeight.Bold,
                        family = LocalDisplay.current, maxScale = 1f,
                    )
                }
                // The fixed width keeps every score ending at the same right edge.
                FitText(
                    "${r.score}", Modifier.width(154.dp), color = Cream, size = 40.sp,
                    weight = FontWeight.ExtraBold, family = LocalDisplay.current,
                    align = TextAlign.End, maxScale = 0.7f,
                )
            }
        }
    }
    // Half-time shows its awards instead of the mover cards.
    if (standings.half) {
        HalfAwards(standings)
        return
    }
    // The drop card moves to the top slot when nobody climbed.
    listOf(Triple(true, climb, top), Triple(false, drop, -bottom)).filter { it.second.isNotEmpty() }
        .forEachIndexed { i, (up, rows, by) ->
            val tone = if (up) Lime else Orange
            Glass(1272, 210 + i * 416, 584, 414, tone) {
                Label(if (up) "biggest climb" else "biggest drop", 24, 18, 536, 40, tone)
                val who = rows.singleOrNull()
                if (who != null) {
                    Face(who.player, 220, Modifier.offset(28.dp, 86.dp), up)
                    Label(who.player.name, 276, 152, 284, 40)
                    Label(
                        "${if (up) "up" else "down"} $by",
                        276, 216, 284, 44, tone,
                    )
                } else {
                    // several tied movers: overlap their faces across the card
                    val step = (440 / (rows.size - 1)).coerceAtMost(104)
                    rows.forEachIndexed { j, r ->
                        Face(r.player, 96, Modifier.offset((24 + j * step).dp, 96.dp).zIndex(j.toFloat()), up)
                    }
                    Label("${rows.size} of u", 24, 216, 536, 40)
                    Label(
                        "${if (up) "up" else "down"} $by",
                        24, 280, 536, 44, tone,
                    )
                }
            }
        }
}
