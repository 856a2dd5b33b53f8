package com.solvetix.tv.games.bigbrain

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solvetix.tv.state.Player
import com.solvetix.tv.ui.FitText
import com.solvetix.tv.ui.LocalDisplay

import kotlin.text.Regex

private val Dim = Color(0xFFA99ECB)
private val Cyan = Color(0xFF52E6FF)

// Lays out up to ten player tiles in a row and marks each one by the sets it is given.
@Composable
fun Roster(
    players: List<Player>, chosen: Set<String> = emptySet(),
    marked: Set<String> = emptySet(), showCorrect: Boolean = false,
    active: Set<String>? = null
) {
    Row(at(64, 858, 1792, 170), verticalAlignment = Alignment.Top) {
        // Always ten equal-width slots, so tiles keep the same size however many players there
        // are. Empty slots stay blank, and players past the tenth are not shown.
        repeat(10) { i ->
            val p = players.getOrNull(i)
            // Dimming applies only when an active set is given; with null every tile stays fully
            // opaque.
            Column(
                Modifier.weight(1f).alpha(if (p != null && active != null && p.id !in active) 0.35f else 1f),
                horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top
            ) {
                if (p != null) {
                    Box(
                        Modifier.size(96.dp).border(3.dp, if (p.id in chosen) Cyan else Dim.copy(alpha = 0.5f), RoundedCornerShape(48.dp)),
                        contentAlignment = Alignment.Center
                    ) {
                        Face(p, 88)
                        if (p.id in marked) BrainStatusMark(false, Modifier.align(Alignment.BottomEnd).size(32.dp))
                        // Both marks share the bottom-right corner, so this one draws over the
                        // other when a player is both marked and chosen.
                        if (showCorrect && p.id in chosen) BrainStatusMark(true, Modifier.align(Alignment.BottomEnd).size(32.dp))
                    }
                    Spacer(Modifier.height(14.dp))
                    // Splitting on runs of spaces or hyphens gives "Mary-Jane Smith" the initials
                    // "MJ". Empty pieces add nothing.
                    val initials = p.name.split(Regex("[ -]+")).mapNotNull { it.firstOrNull()?.toString() }.take(2).joinToString("")
                    // 0.8235294 × 34sp keeps the shrunk initials at no less than 28sp.
                    FitText(
                        initials, color = if (p.id in chosen) Cyan else Dim, size = 34.sp, weight = FontWeight.ExtraBold,
                        family = LocalDisplay.current, minScale = 0.8235294f
                    )
                }
            }
        }
    }
}
