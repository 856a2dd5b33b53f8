package com.solvetix.tv.games.impostor

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import com.solvetix.tv.game.SubgameContext
import com.solvetix.tv.game.SubgameController
import com.solvetix.tv.ui.Backdrop
import com.solvetix.tv.ui.FinalBoard
import com.solvetix.tv.ui.FitText
import com.solvetix.tv.ui.GameTimer
import com.solvetix.tv.ui.LocalDisplay
import com.solvetix.tv.ui.SolvetixColors
import com.solvetix.tv.ui.finaleStory
import com.solvetix.tv.ui.screenPadH
import com.solvetix.tv.ui.screenPadV
import kotlinx.coroutines.flow.StateFlow

class ImpostorController(
    private val ctx: SubgameContext,
    private val screen: StateFlow<ScreenState>,
) : SubgameController {

    @Composable
    private fun Hero(
        text: String,
        modifier: Modifier = Modifier,
        maxFont: Int = 96,
        maxLines: Int = 3,
    ) {
        // minFont is set to maxFont, so FitText is given no range between its two bounds.
        FitText(
            text,
            modifier = modifier,
            color = SolvetixColors.onBg,
            maxFont = maxFont.sp,
            fontFamily = LocalDisplay.current,
            minFont = maxFont.sp,
            maxLines = maxLines,
        )
    }

    @Composable
    private fun Label(text: String) {
        FitText(
            text,
            color = SolvetixColors.onBgDim,
            maxFont = 32.sp,
            maxLines = 1,
        )
    }

    @Composable
    private fun Timer(seconds: Int) {
        GameTimer(seconds)
    }

    /**
     * Renders the current [ScreenState] without any interactivity.
     */
    @Composable
    internal fun ScreenPreview(s: ScreenState, drinking: Boolean = false) {
        // The final phase draws its own board and skips the backdrop and padded content layout.
        if (s is ScreenState.FinalPhase) {
            // Keeps the board's order and pairs each player with their score; the same list feeds
            // the fallback story.
            val finale = s.board.map { it.player to it.score }
            // These are winner ids, not display names, collected into a set for the membership
            // check in FinalBoard.
            val winnerNames = s.winners.map { it.id }.toSet()
            FinalBoard(
                game = "impostor",
                title = "the faces",
                entries = finale,
                accent = SolvetixColors.cyan,
                winnerIds = winnerNames,
                story = s.story ?: finaleStory(finale, drinking),
                subtitle = "impostor minute",
            )
        } else {
            Backdrop {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = screenPadH, vertical = screenPadV),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Content(s, drinking)
                }
            }
        }
    }

    @Composable
    override fun TvScreen() {
        // Recomposes whenever the screen flow emits a new state.
        val live by screen.collectAsState()
        ScreenPreview(live, ctx.drinking)
    }

}
