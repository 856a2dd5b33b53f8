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

internal class VoteFacesControllerContentLambda3(
    private val players: List<Player>,
    private val accent: Color,
    private val controller: VoteFacesController,
    private val state: VoteFacesController.ScreenState
) {
    @Composable
    operator fun invoke(gameStage: ColumnScope) {
        // Fixed 160dp height keeps the grid below at the same spot whether the prompt takes one
        // line or two.
        Box(Modifier.fillMaxWidth().height(160.dp), Alignment.TopStart, false) {
            // Only valid while the state is VotingPhase; any other state throws ClassCastException
            // on the cast below.
            this@VoteFacesControllerContentLambda3.controller.Hero(
                (this@VoteFacesControllerContentLambda3.state as VoteFacesController.ScreenState.VotingPhase).prompt,
                size = 64,
                maxLines = 2
            )
        }
        Spacer(Modifier.height(20.dp))
        // Given an empty map, so the grid shows the players with no tallies yet.
        TallyGrid(
            this.players,
            emptyMap(),
            null,
            cellWidth = 224.dp,
            accent = this.accent
        )
    }
}
