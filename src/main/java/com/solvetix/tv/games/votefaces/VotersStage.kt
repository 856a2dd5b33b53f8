/*
 * Lays out the voting phase inside a column: the voting prompt in a fixed-height box, a 20dp gap,
 * then the players in a TallyGrid with 224dp tiles. The grid gets an empty map, a null value and
 * the caller's accent colour.
 */
package com.solvetix.tv.games.votefaces

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.solvetix.tv.state.Player
import com.solvetix.tv.ui.TallyGrid

/** The voting stage: the prompt above the faces to pick from. */
@Composable
internal fun ColumnScope.VotersStage(
    players: List<Player>,
    accent: Color,
    controller: VoteFacesController,
    state: VoteFacesController.ScreenState
) {
        // The fixed 160dp height holds the gap and grid in the same place whether the prompt takes
        // one line or two.
        Box(Modifier.fillMaxWidth().height(160.dp), Alignment.TopStart, false) {
            // The cast throws unless the state is VotingPhase.
            controller.Hero(
                (state as VoteFacesController.ScreenState.VotingPhase).prompt,
                size = 64,
                maxLines = 2
            )
        }
        Spacer(Modifier.height(20.dp))
        // The accent colour is passed as the grid's violet argument.
        TallyGrid(
            players,
            emptyMap(),
            null,
            tileHeight = 224.dp,
            violet = accent
        )
}
