package com.solvetix.tv.games.votefaces

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.solvetix.tv.ui.Standings

internal class VoteFacesControllerContentLambda5(private val s: VoteFacesController.ScreenState) : (@Composable ColumnScope.() -> Unit) {
    @Composable override operator fun invoke(stage: ColumnScope) {
        // Fails unless the state is a TallyPhase; rows keep the board's order.
        val tp = (s as VoteFacesController.ScreenState.TallyPhase)
        Standings(rows = tp.board.map { it.player to it.score }, modifier = Modifier.fillMaxSize())
    }
}
