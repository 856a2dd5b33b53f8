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

import com.solvetix.tv.ui.GameArrival
import com.solvetix.tv.ui.TallyGrid

/** The reveal stage: the prompt, the count or the winners, and the votes under their targets. */
@Composable
internal fun ColumnScope.RevealStage(s: VoteFacesController.ScreenState, accent: Color, controller: VoteFacesController) {
        // Throws ClassCastException unless the state is a RevealPhase, so only pass one here.
        val rp = (s as VoteFacesController.ScreenState.RevealPhase)
        Box(modifier = Modifier.fillMaxWidth().height(112.dp), contentAlignment = Alignment.TopStart) {
            controller.Hero(rp.prompt, size = 52, maxLines = 2)
        }
        Box(modifier = Modifier.fillMaxWidth().height(160.dp), contentAlignment = Alignment.CenterStart) {
            if (rp.crowned) {
                // The arrival content gets only the players whose id is in winners, which can be
                // several on a tie.
                GameArrival { RevealWinnerBlock(controller, rp.players.filter { it.id in rp.winners }, s)() }
            } else {
                controller.Hero(
                    if (rp.shown < rp.order.size) "counting the votes" else "and the room says", size = 64, maxLines = 1,
                )
            }
        }
        Spacer(modifier = Modifier.height(16.dp))
        // each revealed vote shows up under its target in the voter's colour
        val colorOf = rp.players.associate { it.id to it.colorIndex }
        // Only the first shown votes count. With shown 3 of 7, three dots appear. A voter missing
        // from players gets colour 0.
        val perTarget: Map<String, List<Int>> = rp.order.take(rp.shown)
        .groupBy(keySelector = { it.targetId }, valueTransform = { colorOf[it.voterId] ?: 0 })

        // Winners stay null until crowned, so the grid highlights nobody mid-count.
        TallyGrid(players = rp.players, tally = perTarget, winnerIds = if (rp.crowned) rp.winners.toSet() else null, tileHeight = 224.dp, violet = accent)
}
