package com.solvetix.tv.games.bigbrain

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvetix.tv.state.Player
import com.solvetix.tv.ui.FitText
import com.solvetix.tv.ui.LocalDisplay

private val Lime = Color(0xFFB6FF4A)
private val AnswerColors = listOf(Color(0xFFFF3FA4), Cyan, Lime, Color(0xFFFFE23F))

@Composable
private fun RevealTV(reveal: BrainScreen.Reveal, state: State<Long>) {
    // Thresholds are on the elapsed milliseconds in state; derivedStateOf recomposes only when a
    // threshold is crossed, not every tick. Losers dim after 0.9 s, the right answer fills at 1.8
    // s, gains show at 1.9 s.
    val correctRevealed by remember(state) { derivedStateOf { state.value >= 1_800L } }
    val losersDimmed by remember(state) { derivedStateOf { state.value > 900L } }
    val gainsVisible by remember(state) { derivedStateOf { state.value >= 1_900L } }
    val wagers = reveal.wagers
    // Wager rounds use their own layout and skip everything below.
    if (wagers != null) {
        WagerRevealTV(reveal, correctRevealed, gainsVisible)
        return
    }
    Label("${reveal.card.answers[reveal.card.right]}. ur toys knew.", 64, 138, 1_792, 76)
    reveal.card.answers.forEachIndexed { index, answer ->
        val correct = index == reveal.card.right
        val color = AnswerColors[index]
        // 2×2 grid: index 3 sits at column 1, row 1, so x 974 and y 514. AnswerColors has four
        // entries, so a fifth answer would throw.
        Glass(64 + (index % 2) * 910, 244 + (index / 2) * 270, 882, 250, color, correct) {
            if (correct && correctRevealed) Box(Modifier.fillMaxSize().background(color, RoundedCornerShape(28.dp)))
            Row(at(20, 16, 842, 62), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(20.dp)) {
                Box(Modifier.size(108.dp, 62.dp).background(color, RoundedCornerShape(16.dp)), contentAlignment = Alignment.Center) {
                    AnswerBadge(index, Color(0xFF140E2B))
                }
                // 44 sp × 0.6363636 gives 28 sp as the smallest size the text may shrink to.
                FitText(text = answer, modifier = Modifier.weight(1f), color = if (correct && correctRevealed) Color(0xFF140E2B) else if (losersDimmed) Dim else Cream, fontSize = 44.sp, fontWeight = FontWeight.ExtraBold, fontFamily = LocalDisplay.current, minScale = 0.6363636f)
            }
            val pickers = remember(reveal.players, reveal.locks, index) { reveal.players.filter { reveal.locks[it.id]?.pick == index } }
            pickers.forEachIndexed { chipIndex, player ->
                val cramped = pickers.size > 5
                val pickerX = 28 + (chipIndex % 5) * 166
                val pickerY = if (cramped) 104 + (chipIndex / 5) * 72 else 144
                // age is read only inside graphicsLayer, so each tick redraws the layer without
                // recomposing.
                val age by state
                Face(player, if (cramped) 60 else 88, Modifier.offset(pickerX.dp, pickerY.dp).graphicsLayer {
                    // pickers of the right answer hop once, starting at 1.9 s
                    val jumpPhase = age - 1_900L
                    // Peaks at 18 px up at 2.4 s and settles at 2.9 s.
                    translationY = if (correct && (jumpPhase in 0..1_000)) (-18 * kotlin.math.sin((jumpPhase / 1_000f) * Math.PI)).toFloat() else 0f
                    alpha = if (correct) 1f else 0.7f
                }, correct)
                if (cramped) {
                    // Cramped chips show gains at once, without waiting for gainsVisible.
                    val gain = if (correct) "+${reveal.gains[player.id] ?: 0}" else "0"
                    Label(gain, pickerX + 64, pickerY + 16, 96, 28, if (correct) Color(0xFF140E2B) else Dim)
                }
                if (correct && gainsVisible && !cramped) Label("+${reveal.gains[player.id] ?: 0}", pickerX, 88, 156, 32, Color(0xFF140E2B))
            }
        }
    }
    val correctCount = reveal.gains.count { it.value > 0 }
    Label("$correctCount of u knew. ${reveal.players.size - correctCount} guessed with confidence.", 64, 794, 1_792, 64, Lime)
    Glass(64, 894, 1_792, 146) {
        val fastest = reveal.players.firstOrNull { it.id == reveal.fastest }
        if (fastest != null) {
            Face(fastest, 120, Modifier.offset(24.dp, 12.dp), true)
            Label("fastest", 176, 16, 210, 32, Cyan); Label(fastest.name, 396, 12, 500, 44)
            // getValue throws if the fastest player has no lock entry.
            Label("${seconds(reveal.locks.getValue(fastest.id).elapsedMs)} s", 920, 12, 240, 44, Cyan)
        } else Label("nobody got it. embarrassing for everyone.", 176, 16, 1_580, 40, Orange)
        Label(reveal.card.question.fact, 176, 78, 1_580, 36, Dim)
    }
}
