/*
 * Renders the winner reveal as a left-aligned column: a large hero line naming the winners, then
 * the reveal phase's title in lowercase, quoted, in lime. It is built from the controller, the
 * winner list and the screen state, and is called as a composable with no arguments.
 */
package com.solvetix.tv.games.votefaces

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solvetix.tv.state.Player
import com.solvetix.tv.ui.FitText
import com.solvetix.tv.ui.LocalDisplay
import com.solvetix.tv.ui.SolvetixColors

internal class RevealWinnerBlock(
    private val controller: VoteFacesController,
    private val winners: List<Player>,
    private val state: VoteFacesController.ScreenState,
) {
    @Composable
    operator fun invoke() {
        Column(
            Modifier, Arrangement.spacedBy(8.dp), Alignment.Start
        ) {
            // An empty list shows "no one?", and more than three winners collapse to a count, so
            // five give "5-way tie". One to three names are joined with " & ", so two winners
            // named A and B show "A & B".
            val winnerText = when {
                winners.isEmpty() -> "no one?"
                winners.size > 3 -> "${winners.size}-way tie"
                else -> winners.joinToString(
                    " & "
                ) { it.name }
            }

            controller.Hero(winnerText, size = 64, maxLines = 1)
            // The cast throws if the state is not RevealPhase, so this block may only be invoked
            // during the reveal phase.
            val title = (state as VoteFacesController.ScreenState.RevealPhase).title.lowercase()
            FitText(
                text = "\"$title\"",
                color = SolvetixColors.lime,
                fontSize = 40.sp,
                fontFamily = LocalDisplay.current,
                maxLines = 1
            )
        }
    }
}
