package com.solvetix.tv.games.blankies

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solvetix.tv.game.SubgameContext
import com.solvetix.tv.game.SubgameController
import com.solvetix.tv.ui.GameStage
import com.solvetix.tv.ui.GameTitle
import com.solvetix.tv.ui.SolvetixColors
import com.solvetix.tv.ui.PhaseHeader
import com.solvetix.tv.ui.WaitingChips

// Draws the main game screen for each phase.
class BlankiesController(private val ctx: SubgameContext) : SubgameController {

    @Composable
    private fun Content(
        screen: ScreenState,
        preview: Boolean,
    ) {
        val pink = SolvetixColors.lime
        // Collecting as state recomposes the screen when the player list changes, so the chips
        // follow joins and leaves.
        val players by ctx.players.collectAsState()
        // Intro returns right after the title, so the phase header and column are never drawn on
        // the intro screen.
        if (screen == ScreenState.Intro) {
            GameTitle(
                label = "blankies",
                display = "blankies",
                tagline = BlankiesGame().tagline,
                color = pink,
            )
            return
        }
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Only Submit, Vote and Reveal show a round line; any other state gets an empty round
            // and the "final" prompt. The timer shows only while submitting or voting, and is null
            // otherwise.
            PhaseHeader(
                round = when (screen) {
                    is ScreenState.Submit -> "round ${screen.roundNo} / ${screen.totalRounds}"
                    is ScreenState.Vote -> "round ${screen.roundNo} / ${screen.totalRounds}"
                    is ScreenState.Reveal -> "round ${screen.roundNo} / ${screen.totalRounds}"
                    else -> ""
                },
                prompt = when (screen) {
                    is ScreenState.Submit -> "type on ur phone"
                    is ScreenState.Vote -> "pick the best. not ur own."
                    is ScreenState.Reveal -> "the verdict:"
                    else -> "final"
                },
                timerSecondsLeft = when (screen) {
                    is ScreenState.Submit -> screen.secondsLeft
                    is ScreenState.Vote -> screen.secondsLeft
                    else -> null
                },
                label = "blankies",
                display = "blankies",
                color = pink,
            )
            when (screen) {
                is ScreenState.Submit -> {
                    // weight(1f) gives the stage all the height left after the header and chips,
                    // which keeps the chips at the bottom.
                    GameStage(modifier = Modifier.weight(1f)) {
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.CenterStart,
                        ) {
                            // The prompt is capped at two lines at 112sp.
                            Hero(screen.prompt, sizeSp = 112, maxLines = 2)
                        }
                    }
                    // The caption counts come from the screen state, not from the chips, e.g. 3 of
                    // 5 submitted reads "3 / 5 locked in".
                    WaitingChips(
                        players = players,
                        submittedIds = emptySet(),
                        caption = "${screen.submittedCount} / ${screen.playerCount} locked in",
                    )
                }
                is ScreenState.Vote -> {
                    GameStage(modifier = Modifier.weight(1f), padding = 16.dp) {
                        VoteStage(screen, pink)
                    }
                    WaitingChips(
                        players = players,
                        submittedIds = emptySet(),
                        caption = "${screen.votedCount} / ${screen.voterCount} voted",
                    )
                }
                is ScreenState.Reveal -> {
                    GameStage(modifier = Modifier.weight(1f), padding = 16.dp) {
                        RevealStage(screen, pink)
                    }
                }
                is ScreenState.Outro -> {}
                else -> {}
            }
        }
    }

    private data class BallotLine(
        val entryId: String,
        val authorId: String,
        val text: String,
    )

    data class OutroLine(
        val playerId: String,
        val name: String,
        val colorIndex: Int,
        val score: Int,
    )
}
