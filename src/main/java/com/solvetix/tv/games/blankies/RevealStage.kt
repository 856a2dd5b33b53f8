/*
 * Renders the reveal screen: the prompt on one line at the top, then every answer line as a key in
 * a grid of one or two columns that fills the remaining height. Lines become visible from the end
 * of the list as the reveal count grows, and shown lines tied for the highest nonzero vote count
 * are drawn as winners.
 */
package com.solvetix.tv.games.blankies

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.solvetix.tv.ui.GameKey

@Composable
internal fun ColumnScope.RevealStage(
    state: BlankiesController.ScreenState,
    controller: BlankiesController,
    accent: Color,
) {
    // The state must be a Reveal, or this cast throws ClassCastException.
    val reveal = state as BlankiesController.ScreenState.Reveal
    Box(Modifier.fillMaxWidth().height(40.dp)) {
        controller.Hero(reveal.prompt, sizePx = 32, maxLines = 1)
    }
    Spacer(Modifier.height(8.dp))
    // The maximum is taken over all lines, hidden ones included, and is 0 for an empty list.
    val maxVotes = reveal.lines.maxOfOrNull { it.votes } ?: 0
    // More than five lines are laid out in two columns.
    val columns = if (reveal.lines.size > 5) 2 else 1
    Column(
        modifier = Modifier.weight(1f),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Indices are attached before chunking so each key keeps its position in the full list;
        // for example, 7 lines give rows of 2, 2, 2 and 1.
        for (row in reveal.lines.withIndex().toList().chunked(columns)) {
            Row(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                for ((index, line) in row) {
                    key(line.authorId) {
                        // Lines are revealed starting from the end of the list.
                        val shown = index >= reveal.lines.size - reveal.shown
                        // Requiring votes > 0 means a round with no votes has no winner, and ties
                        // all light up.
                        val winner = shown && line.votes > 0 && line.votes == maxVotes
                        GameKey(
                            Modifier.weight(1f).fillMaxHeight(),
                            accent,
                            winner,
                            padding = 4.dp,
                        ) {
                            RevealLineBox(line, shown)
                        }
                    }
                }
                // Keeps a lone key in a short row at column width.
                if (row.size < columns) {
                    Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}
