package com.solvetix.tv.games.doodle

import com.solvetix.tv.audio.Sfx
import com.solvetix.tv.game.GameResult
import com.solvetix.tv.state.Player
import kotlin.random.Random
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay

/**
 * Everything the engine touches: players, randomness, incoming events, the turn plan,
 * screen and phone output, sound, the clock and sleeping.
 */
class DoodleEnv(
    val players: List<Player>,
    val rng: Random,
    val events: Channel<DoodleEvent>,
    val turns: Int,
    /** Offered two per turn: turn 1 gets words 0 and 1. */
    val words: List<String>,
    /** One curse per turn, cycled. */
    val curses: List<Curse>,
    val show: (DoodleScreen) -> Unit,
    val send: suspend (String, DoodlePayload) -> Unit,
    val sfx: (Sfx.Sound, Float) -> Unit = { s, v -> Sfx.play(s, v) },
    val now: () -> Long = { System.currentTimeMillis() },
    val sleep: suspend (Long) -> Unit = { delay(it) },
    val drinking: Boolean = false,
    val tonight: List<GameResult> = emptyList(),
)
