package com.solvetix.tv.games.lastcall

import com.solvetix.tv.audio.Sfx
import com.solvetix.tv.game.GameResult
import com.solvetix.tv.state.Player
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlin.random.Random

/**
 * Everything a run of Last Call needs: players, the deck, the input queue, and the clock and
 * audio hooks.
 */
class LcEnv(
    val players: List<Player>,
    val rng: Random,
    val events: Channel<LcEvent>,
    val plan: List<LcKind>,
    val nevers: List<String>,
    val likelies: List<String>,
    val splits: List<LcSplit>,
    val show: (LcScreen) -> Unit,
    val send: suspend (String, LcPayload) -> Unit,
    val sfx: (Sfx.Sound, Float) -> Unit = { s, g -> Sfx.play(s, g) },
    val drumroll: (Boolean) -> Unit = { on -> Sfx.drumroll(on) },
    val now: () -> Long = { System.currentTimeMillis() },
    val sleep: suspend (Long) -> Unit = { delay(it) },
    val drinking: Boolean = false,
    val tonight: List<GameResult> = emptyList(),
)
