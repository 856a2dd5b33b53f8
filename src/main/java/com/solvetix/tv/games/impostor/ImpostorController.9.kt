package com.solvetix.tv.games.impostor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solvetix.tv.game.SubgameController
import com.solvetix.tv.state.Player
import com.solvetix.tv.ui.GameStage
import com.solvetix.tv.ui.GameTitle
import com.solvetix.tv.ui.SolvetixColors
import com.solvetix.tv.ui.PhaseHeader
import com.solvetix.tv.ui.TallyGrid
import com.solvetix.tv.ui.WaitingChips

class ImpostorController : SubgameController<ScreenState> {

    @Composable
    private fun Content(state: ScreenState, hasNextRound: Boolean) {
        val cyan = SolvetixColors.cyan
        // Intro returns before the Column, so it gets the title screen alone, with no phase header
        // or stage.
        if (state == ScreenState.Intro) {
            GameTitle(
                kicker         = "impostor",
                kickerCaps     = "impostor minute",
                tagline        = ImpostorGame().tagline,
                kickerColor    = cyan,
            )
            return
        }

        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            // Only the three timed round phases show a round counter. Notice, reveal and final get
            // an empty kicker.
            val kicker = when (state) {
                is ScreenState.IntroRound -> "round ${state.roundNo} / ${state.totalRounds}"
                is ScreenState.ObservePhase -> "round ${state.roundNo} / ${state.totalRounds}"
                is ScreenState.VotingPhase -> "round ${state.roundNo} / ${state.totalRounds}"
                else -> ""
            }
            // Any state not listed here, including FinalPhase, falls through to "final". Notice
            // gets an empty subhead so its text carries the screen.
            val subhead = when (state) {
                is ScreenState.IntroRound -> "watch the room."
                is ScreenState.ObservePhase -> "be normal."
                is ScreenState.VotingPhase -> "accuse someone on ur phone."
                is ScreenState.RevealPhase -> "the verdict:"
                is ScreenState.Notice -> ""
                else -> "final"
            }
            PhaseHeader(
                kicker      = kicker,
                subhead     = subhead,
                timerSecs   = when (state) {
                    is ScreenState.ObservePhase -> state.secondsLeft
                    is ScreenState.VotingPhase -> state.secondsLeft
                    else -> null
                },
                gameId      = "impostor",
                gameName    = "impostor minute",
                kickerColor = cyan,
            )

            when (state) {
                is ScreenState.Notice -> {
                    // weight(1f) gives the stage the height left under the header. During voting,
                    // the chips below it keep their own size.
                    GameStage(Modifier.weight(1f)) {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.CenterStart) {
                            Hero(state.text, big = 72)
                        }
                    }
                }

                is ScreenState.IntroRound -> {
                    GameStage(Modifier.weight(1f)) {
                        IntroRoundStage(cyan = cyan)
                    }
                }

                // ───────────────────────── round play ──────────────────────────

                is ScreenState.ObservePhase -> {
                    GameStage(Modifier.weight(1f)) {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Hero("be normal.", big = 160, weight = 1)
                        }
                    }
                }

                is ScreenState.VotingPhase -> {
                    val players = state.voters.map { v -> Player(v.id, v.name, v.colorIndex, v.avatarUrl) }
                    GameStage(Modifier.weight(1f)) {
                        Hero("who had the task?", big = 80, weight = 1)
                        Spacer(Modifier.height(32.dp))
                        // The grid gets an empty tally map and null, so voting shows no per-player
                        // counts.
                        TallyGrid(players, emptyMap(), null, cellSize = 240.dp, accent = cyan)
                    }
                    // votedIds is always empty. Progress shows only through votedCount in the
                    // label, e.g. "3 / 5 accusations".
                    WaitingChips(
                        players = players,
                        votedIds = emptySet(),
                        label = "${state.votedCount} / ${state.voters.size} accusations",
                    )
                }

                is ScreenState.RevealPhase -> {
                    GameStage(Modifier.weight(1f)) {
                        RevealStage(state = state, accent = cyan)
                    }
                }

                // ───────────────────────── final ───────────────────────────────

                is ScreenState.FinalPhase -> {
                    // Only the header is drawn here.
                }

                else -> {}
            }
        }
    }
}
