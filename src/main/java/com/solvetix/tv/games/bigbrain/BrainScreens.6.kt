package com.solvetix.tv.games.bigbrain

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvetix.tv.state.Player
import com.solvetix.tv.ui.FitText
import com.solvetix.tv.ui.LocalDisplay
import com.solvetix.tv.ui.panel

private val Cream = Color(0xFFF2ECFF)
private val Dim = Color(0xFFA99ECB)
private val Cyan = Color(0xFF52E6FF)

// A row of equally wide segments; the selected one is highlighted.
@Composable
private fun SetupSegments(
    items: List<String>,
    selected: Int,
    width: Int,
    textSize: Int,
) {
    Row(
        Modifier.size(width.dp, 80.dp).panel(radius = 28.dp).padding(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // If selected is outside the item indices, no segment is highlighted.
        items.forEachIndexed { i, label ->
            val isSel = i == selected
            // Equal weights split the row's inner width evenly. Example: width 400 minus 12dp of
            // padding leaves 388dp, or about 129dp per segment for three items.
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .then(
                        if (isSel) {
                            Modifier
                                .panel(22.dp)
                                .background(Cyan.copy(alpha = 0.22f), shape = RoundedCornerShape(22.dp))
                                .border(2.dp, Cyan, RoundedCornerShape(22.dp))
                        } else {
                            Modifier
                        }
                    )
                    .padding(horizontal = 12.dp),
                contentAlignment = Alignment.Center
            ) {
                // The label can shrink to no less than 28sp. With textSize 40, minScale is 0.7,
                // and 28 × 1/… stays 28sp.
                FitText(
                    label,
                    color = if (isSel) Cream else Dim,
                    fontSize = textSize.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = LocalDisplay.current,
                    letterSpacing = 0.sp,
                    textAlign = TextAlign.Center,
                    minScale = 28f / textSize,
                )
            }
        }
    }
}

@Composable
private fun SetupChip(text: String, color: Color) {
    Box(
        Modifier
            .height(64.dp)
            .panel(radius = 32.dp)
            .padding(horizontal = 20.dp),
        contentAlignment = Alignment.Center
    ) {
        // A minScale of 1 keeps chip text at 32sp instead of shrinking it.
        FitText(
            text,
            color = color,
            fontSize = 32.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = LocalDisplay.current,
            letterSpacing = 0.sp,
            minScale = 1f,
        )
    }
}

// Counts the locked ids among those present; without a given set, all players count as present.
fun lockedLine(
    locked: Set<String>,
    players: List<Player>,
    here: Set<String>?,
): String {
    // A null set counts every player as present. Building a set collapses duplicate ids, so the
    // total counts distinct ids. Example: locked {a, b, z} and here {a, b, c} gives "2 of 3
    // locked"; z is ignored because it is not present.
    val ids = here ?: players.map { it.id }.toSet()
    val n = locked.count { it in ids }
    return "$n of ${ids.size} locked"
}
