package com.solvetix.tv.games.blankies

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import com.solvetix.tv.game.GameResult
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
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class BlankiesController(
    private val ctx: SubgameContext,
) : SubgameController {

    private val _state = MutableStateFlow<ScreenState>(ScreenState.Idle)
    val screen: StateFlow<ScreenState> = _state.asStateFlow()

    private var initialRoster: List<Player> = emptyList()
    private val scores = mutableMapOf<String, Int>()
    private val dropped = mutableSetOf<String>()
    private val roundLock = Mutex()

    private suspend fun buildResult(): GameResult {
        // The starting roster is read under roundLock; the scores map is read outside it.
        val players = roundLock.withLock { initialRoster }
        // Only scores whose id is in the starting roster reach the board; other ids are left out.
        // The sort is stable, so tied scores keep the map's insertion order.
        val board = scores.entries
            .mapNotNull { (id, s) -> players.firstOrNull { it.id == id }?.let { it to s } }
            .sortedByDescending { it.second }
        // The first board entry is the winner, so a tie goes to whoever was scored first, and an
        // empty board gives a null winner.
        return GameResult(
            "blankies",
            board.firstOrNull()?.first,
            scores = board.map { GameResult.ScoreLine(it.first.id, it.second) },
        )
    }

    /**
     * The roster order is kept, minus dropped ids.
     */
    private fun snapshotActiveRoster(): List<Player> =
        initialRoster.filter { it.id !in dropped }

    // ── Composition ──

    @Composable
    internal fun ScreenPreview(s: ScreenState, drinking: Boolean = false) {
        if (s is ScreenState.Outro) {
            val livePlayers by ctx.players.collectAsState()
            // Players who left mid-game fall back to the starting roster, then to the outro line itself.
            val boardPlayers = s.board.map { line ->
                (livePlayers.firstOrNull { it.id == line.playerId }
                    ?: initialRoster.firstOrNull { it.id == line.playerId }
                    ?: Player(line.playerId, line.name, line.colorIndex)) to line.score
            }
            // The outro fills the screen itself, without the Backdrop and screen padding used for
            // other states. The story is built from the board when the outro state carries none.
            FinalBoard(
                headline = "final cuts",
                boardPlayers = boardPlayers,
                accent = SolvetixColors.lime,
                story = s.story ?: finaleStory(boardPlayers, drinking),
                gameSlug = "blankies",
                gameName = "blankies",
            )
        } else {
            Backdrop {
                Box(Modifier.fillMaxSize().padding(horizontal = screenPadH, vertical = screenPadV)) {
                    Content(s, drinking)
                }
            }
        }
    }

    @Composable
    override fun TvScreen() {
        val state by screen.collectAsState()
        ScreenPreview(state, ctx.drinking)
    }

    // ── Small composables ──

    @Composable
    fun Hero(text: String, modifier: Modifier = Modifier, sizePx: Int = 96, maxLines: Int = 3) {
        // Min and max size are both sizePx, so the hero text keeps one size and only maxLines
        // limits wrapping.
        FitText(
            text, modifier,
            color = SolvetixColors.onBg,
            maxSize = sizePx.sp, fontFamily = LocalDisplay.current, minSize = sizePx.sp, maxLines = maxLines,
        )
    }

    @Composable
    private fun Label(text: String) {
        FitText(text, color = SolvetixColors.onBgDim, maxSize = 32.sp, maxLines = 1)
    }

    @Composable
    private fun Timer(seconds: Int) = GameTimer(seconds)
}
