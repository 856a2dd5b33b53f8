package com.solvetix.tv.games.bigbrain

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvetix.tv.ui.FitText
import com.solvetix.tv.ui.LocalDisplay

val Dim = Color(0xFFA99ECB)

@Composable
private fun SetupTV(s: BrainScreen.Setup) {
    Label("ur room. ur questionable knowledge.", 64, 124, 1792, 60, center = true)

    // roster: up to ten faces in one centered row
    Row(
        at(64, 204, 1792, 64),
        horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        for (pl in s.players.take(10)) Face(pl, 64)
    }

    // the brain library
    if (s.pools.isEmpty()) {
        Label("no unused questions in this build. back to the lobby.", 64, 390, 1792, 44, Dim, true)
    } else {
        // three columns; tiles are 80 high unless the rows would not fit into the
        // 550 px band, then they shrink. The grid is centered vertically in that band.
        val cols = 3
        // Ceiling division, so a partial last row still counts. The pool list is non-empty here,
        // so rows is at least 1. For 7 pools: rows = 3, maxH = (550 - 28) / 3 = 174, tileH = 80,
        // gridH = 268, top = 296 + 141 = 437.
        val rows = (s.pools.size + cols - 1) / cols
        val rowGap = 14
        val maxH = (550 - (rows - 1) * rowGap) / rows
        // With 30 pools: rows = 10, maxH = (550 - 126) / 10 = 42, so the tiles shrink to 42 and
        // the grid starts at 298.
        val tileH = minOf(80, maxH)
        val gridH = rows * tileH + (rows - 1) * rowGap
        val top = 296 + (550 - gridH) / 2
        Column(at(64, top, 1792, gridH), verticalArrangement = Arrangement.spacedBy(rowGap.dp)) {
            for (row in 0 until rows) {
                Row(Modifier.fillMaxWidth().height(tileH.dp), horizontalArrangement = Arrangement.spacedBy(26.dp, Alignment.CenterHorizontally), verticalAlignment = Alignment.CenterVertically) {
                    // minOf clips the last row, so it may hold fewer than three tiles. Those tiles
                    // stay centered.
                    for (i in row * cols until minOf(row * cols + cols, s.pools.size)) {
                        val p = s.pools[i]
                        SetupPackTile(p, p.pack.id in s.setup.on, tileH)
                    }
                }
            }
        }
    }

    // This can be null when no player has the host's name. The face is then skipped, but the name
    // line still shows.
    val host = s.players.find { it.name == s.hostName }

    // the bottom bar: mode and length pickers, drinking chip, and who is picking
    Glass(64, 872, 1792, 144) {
        Row(Modifier.fillMaxSize().padding(24.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // An unrecognised mode maps to -1, which lies outside the segment indices 0..2.
            SetupSegments(listOf("one theme", "pick ur packs", "all of it"), when (s.setup.mode) { "one" -> 0; "pick" -> 1; "all" -> 2; else -> -1 }, 640, 32)
            // indexOf yields -1 when the chosen length is not in BRAIN_LENGTHS.
            SetupSegments(BRAIN_LENGTHS.map { it.toString() }, BRAIN_LENGTHS.indexOf(s.setup.questions), 320, 34)

            Spacer(Modifier.weight(1f))
            SetupChip("drinking " + if (s.drinking) "on" else "off", if (s.drinking) Lime else Dim)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                if (host != null) Face(host, 72)
                FitText(s.hostName + " is picking", Modifier.width(350.dp), Cream, 32.sp, FontWeight.Bold, LocalDisplay.current, 0.sp, minScale = 0.875f)
            }
        }
    }
}
