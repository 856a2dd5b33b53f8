/*
 * Turns host actions for the VoteFaces subgame into a StateFlow of ScreenState that starts at
 * Intro. The host's subgameScreen builds the flow from the players and scope and hands each
 * action's key and argument map to the lambda below. PlayerSurface draws nothing, so players have
 * no input surface.
 */
package com.solvetix.tv.games.votefaces

import com.solvetix.tv.game.SubgameContext
import com.solvetix.tv.game.SubgameController
import com.solvetix.tv.state.Player
import androidx.compose.runtime.Composable
import kotlinx.coroutines.flow.StateFlow

// An action-map screen driver of another design; the class and its screen stand in VoteFacesController.kt.
/** Subgame runtime owning VoteFaces screen/state/timers. */
class VoteFacesController(
    private val ctx: SubgameContext,
) : SubgameController {

    /**
     * Only "phase" actions are mapped; other keys give null. Numeric fields accept any Number and
     * convert it, so a round of 3.0 becomes 3. Missing or mistyped values fall back: round and
     * totalRounds to 1, timeoutMs to 10 000, t and transitionMs to zero. The finale story receives
     * the size of the finalScores list, so four score entries pass 4, or 1 when the list is
     * absent. An unrecognised phase yields Wait.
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
}
