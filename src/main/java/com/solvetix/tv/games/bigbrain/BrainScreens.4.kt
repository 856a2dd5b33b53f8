package com.solvetix.tv.games.bigbrain

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvetix.tv.state.Player
import com.solvetix.tv.ui.FitText
import com.solvetix.tv.ui.WinnerFace
import com.solvetix.tv.ui.Wordmark
import com.solvetix.tv.ui.localDisplay

/**
 * The size is read as dp, so 120 gives a 120.dp face.
 */
@Composable
fun Face(p: Player, size: Int, modifier: Modifier = Modifier, highlighted: Boolean = false) =
    WinnerFace(p, size.dp, modifier, highlighted)

@Composable
fun Header(s: BrainScreen) {
    Wordmark(60.sp, Modifier.offset(64.dp, 40.dp), false)
    Glass(282, 46, 244, 58) { Label("BIG BRAIN", 54 / 3, 0, 244, 58, cyan) }

    // Only these four screens show an "n of total" box; any other screen leaves that slot empty.
    val progress = when (s) {
        is BrainScreen.Question -> "${s.no} of ${s.of}"
        is BrainScreen.Reveal -> "${s.no} of ${s.of}"
        is BrainScreen.Standings -> "${s.no} of ${s.of}"
        is BrainScreen.Special -> "${s.state.no} of ${s.state.of}"
        else -> null
    }
    if (progress != null) Glass(554, 46, 180, 58) { Label(progress, 18, 10, 144, 32, cyan, bold = true) }

    // first throws NoSuchElementException if no pack in BrainPacks.all has the card's packId.
    // Standings and any other screen show no pack box.
    val pack = when (s) {
        is BrainScreen.Question -> BrainPacks.all.first { it.id == s.card.question.packId }
        is BrainScreen.Reveal -> BrainPacks.all.first { it.id == s.card.question.packId }
        is BrainScreen.Special -> BrainPacks.all.first { it.id == s.state.card.question.packId }
        else -> null
    }
    if (pack != null) {
        Glass(1280, 46, 576, 58) {
            Row(Modifier.fillMaxSize().padding(horizontal = 20.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                PackIcon(pack, Modifier.size(34.dp))
                // The pack name shrinks to fit the weighted width, but no smaller than 0.875 ×
                // 32sp = 28sp.
                FitText(pack.name, Modifier.weight(1f), Color(pack.accent), 32.sp, FontWeight.Bold, localDisplay.current, minScale = 0.875f)
            }
        }
    }
}
