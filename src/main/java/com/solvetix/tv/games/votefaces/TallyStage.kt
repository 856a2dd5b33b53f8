/*
 * Shows the standings after a round as player and score pairs, in board order, which
 * scoreboardEntries builds highest score first.
 */
package com.solvetix.tv.games.votefaces

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.solvetix.tv.ui.Standings

/** The tally stage: the standings after the round. */
@Composable
internal fun ColumnScope.TallyStage(s: VoteFacesController.ScreenState) {
        // The cast throws unless the state is a TallyPhase.
        val tp = (s as VoteFacesController.ScreenState.TallyPhase)
        Standings(rows = tp.board.map { it.player to it.score }, modifier = Modifier.fillMaxSize())
}
