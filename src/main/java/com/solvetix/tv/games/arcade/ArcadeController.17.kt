package com.solvetix.tv.games.arcade

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.FloatState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solvetix.tv.game.SubgameController
import com.solvetix.tv.games.arcade.party.Jiggle
import com.solvetix.tv.games.arcade.party.LocalJiggleAt
import com.solvetix.tv.games.arcade.party.badgeJiggle
import com.solvetix.tv.ui.LocalMotion

class ArcadeController : SubgameController {

    /** Rank-ordered rows laid out over [columns] columns; rows before [revealFrom] are drawn face-down. */
    @Composable
    private fun Standings(
        rows: List<ResultRow>,
        modifier: Modifier,
        revealFrom: Int = 0,
        columns: Int = 1,
        columnLabels: (ResultRow) -> Pair<String, String>,
    ) {
        // Ceiling division, so every row gets a slot. For example, 7 rows over 2 columns gives (7
        // + 1) / 2 = 4 rows per column, in chunks of 4 and 3.
        val rowsPerColumn = (rows.size + columns - 1) / columns
        // A single column holding many players gets shorter rows and tighter spacing.
        val compact = columns == 1 && rows.size > 6
        val rowHeight = when {
            columns > 1 -> 108.dp
            compact -> 58.dp
            else -> 102.dp
        }
        // Ranks are only shown once somebody has scored at all.
        val anyScored = rows.any { it.score > 0 }
        val motion = LocalMotion.current
        val jiggleAt = LocalJiggleAt.current
        // Jiggle time in seconds, used when no external jiggle time is provided.
        val card = remember { mutableFloatStateOf(0f) }
        // The local clock runs only with motion on and no external jiggle time. Keying on both
        // restarts or stops it when either changes.
        LaunchedEffect(motion, jiggleAt) {
            if (!motion || jiggleAt != null) return@LaunchedEffect
            // The first frame's timestamp is the origin, so the local time starts at 0.
            val start = withFrameNanos { it }
            while (true) {
                withFrameNanos { now -> card.floatValue = (now - start) / 1e9f }
            }
        }

        Row(modifier.fillMaxHeight(),
            horizontalArrangement = Arrangement.spacedBy(24.dp)) {
            // With no rows, rowsPerColumn is 0, and chunked(0) throws, so it is raised to 1.
            rows.chunked(rowsPerColumn.coerceAtLeast(1)).forEachIndexed { col, chunk ->
                Column(
                    Modifier.weight(1f).fillMaxHeight(),
                    verticalArrangement = Arrangement.spacedBy(if (compact) 12.dp else 16.dp,
                        Alignment.CenterVertically)) {
                    chunk.forEachIndexed { i, r ->
                        key(r.player.id) {
                            val (name, detail) = columnLabels(r)
                            // Position in overall rank order across all columns, compared against
                            // revealFrom. For example, column 1, row 0 with 4 rows per column is
                            // 4.
                            val rowIndex = col * rowsPerColumn + i
                            // No seal at all when nobody scored; an empty one for a player without points.
                            val rank = if (!anyScored) null else if (r.score > 0) "${r.rank}" else ""
                            if (rowIndex >= revealFrom) {
                                StandingRow(r, rank, name, detail, rowHeight, columns > 1,
                                    cameLast(rows, r.player.id),
                                    jiggleOf(rowIndex, card))
                            } else {
                                FaceDownRow(if (anyScored) "${r.rank}" else null, rowHeight, jiggleOf(rowIndex, card))
                            }
                        }
                    }
                    // Pad short columns out to the height of the biggest one.
                    repeat(rowsPerColumn - chunk.size) {
                        Spacer(Modifier.height(rowHeight))
                    }
                }
            }
        }
    }

    @Composable
    private fun jiggleOf(index: Int, card: FloatState): () -> Jiggle {
        val jiggleAt = LocalJiggleAt.current
        if (!LocalMotion.current) {
            return remember { { Jiggle.rest } }
        }
        // The jiggle time when this row first appeared, read without subscribing to it.
        val startedAt = remember { Snapshot.withoutReadObservation { card.floatValue } }
        // Rows appearing at the very start are staggered by their position.
        val stagger = if (startedAt < 0.1f) index * 0.07f else 0f
        // The time is read only when the returned lambda is called, not while building it. The row
        // at index 3 starts 0.21 s late.
        return remember(index, jiggleAt, card, stagger) {
            { badgeJiggle(index, (jiggleAt ?: card.floatValue) - startedAt - stagger) }
        }
    }
}
