package com.solvetix.tv.games.votefaces

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import com.solvetix.tv.game.SubgameContext
import com.solvetix.tv.game.SubgameController
import com.solvetix.tv.state.Player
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

/** Subgame runtime owning VoteFaces screen/state/timers. */
class VoteFacesController(
    private val ctx: SubgameContext,
) : SubgameController {

    /**
     * Only "phase" actions produce a state here; every other key yields null. Missing fields fall
     * back to defaults: round and totalRounds 1, an empty question, timeoutMs 10 000 and
     * transitionMs 0. An unrecognised phase value shows Wait. The finale story is built from the
     * finalScores count, or from 1 when that list is absent.
     */
    private val screen: StateFlow<ScreenState> = ctx.host.subgameScreen(
        players = ctx.players,
        scope = ctx.scope,
        emptyState = ScreenState.Intro,
    ) { key, a ->
        when (key) {
            "phase" -> when (a["phase"] as? String) {
                "round" -> ScreenState.Round(
                    round = (a["round"] as? Number)?.toInt() ?: 1,
                    totalRounds = (a["totalRounds"] as? Number)?.toInt() ?: 1,
                    question = a["question"] as? String ?: "",
                    t = (a["t"] as? Number)?.toDouble() ?: 0.0,
                    timeoutMs = (a["timeoutMs"] as? Number)?.toLong() ?: 10_000L,
                    transitionMs = (a["transitionMs"] as? Number)?.toLong() ?: 0L,
                )
                "reveal" -> ScreenState.Reveal(
                    winners = playersFromName(ctx.players, a["winner"]),
                    loser = a["loser"] as? String,
                    waitedOn = playersFromName(ctx.players, a["waitedOn"]),
                    round = (a["round"] as? Number)?.toInt() ?: 1,
                )
                "final" -> ScreenState.FinalPhase(
                    board = namedScores(a["finalScores"], ctx.players),
                    winners = playersFromName(ctx.players, a["finalWinner"]),
                    story = finaleStoryFromAction(a, (a["finalScores"] as? List<*>)?.size ?: 1),
                )
                else -> ScreenState.Wait
            }
            else -> null
        }
    }

    /** No input needed — players literally face each other. */
    @Composable override fun PlayerSurface(own: Player?, otherPlayers: List<Player>) = Unit

    /** Final phase shows the finale board; every other state renders [Content] inside the backdrop. */
    @Composable internal fun ScreenPreview(s: ScreenState, drinking: Boolean = false) {
        if (s is ScreenState.FinalPhase) {
            // When the action carried no story, one is built from the board scores and the
            // drinking flag.
            FinalBoard(
                "ultimate menace",
                s.board.map { it.player to it.score },
                accent = SolvetixColors.pink,
                winnerIds = s.winners.map { it.id }.toSet(),
                story = s.story ?: finaleStory(s.board.map { it.player to it.score }, drinking),
                gameId = "votefaces",
                soundKey = "votefaces",
            )
            // Returning here keeps the finale board from also being drawn inside the backdrop.
            return
        }
        Backdrop {
            Box(Modifier.fillMaxSize().padding(horizontal = screenPadH, vertical = screenPadV)) {
                // Content receives every non-final state, including Intro and Wait.
                Content(s, drinking)
            }
        }
    }

    @Composable override fun TvScreen() {
        // Each new value from the flow recomposes the screen with the latest state.
        val state by screen.collectAsState()
        ScreenPreview(state, ctx.drinking)
    }

    @Composable private fun Hero(
        s: String,
        mod: Modifier = Modifier,
        minFpx: Int = 96,
        maxLines: Int = 3,
    ) {
        FitText(
            s, mod, SolvetixColors.onBg,
            maxFpx = minFpx.sp,
            family = LocalDisplay.current,
            minFpx = minFpx.sp,
            maxLines = maxLines,
        )
    }

    @Composable private fun Label(s: String) {
        FitText(s, color = SolvetixColors.onBgDim, maxFpx = 32.sp, maxLines = 1)
    }

    @Composable private fun Timer(tMs: Int) = GameTimer(tMs)

}
