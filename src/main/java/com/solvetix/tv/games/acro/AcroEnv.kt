package com.solvetix.tv.games.acro

import com.solvetix.tv.audio.Sfx
import com.solvetix.tv.game.GameResult
import com.solvetix.tv.state.Player
import kotlin.random.Random
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay

/**
 * Everything the controller touches: players, randomness, incoming events,
 * screen and phone output, sound, the clock and sleeping.
 */
class AcroEnv(
    val players: List<Player>,
    val rng: Random,
    val events: Channel<AcroEvent>,
    val plan: List<Int> = acroPlan(ACRO_ROUND_CHOICES.first()),
    val show: (AcroScreen) -> Unit,
    val send: suspend (playerId: String, AcroPayload) -> Unit,
    val sfx: (Sfx.Sound, Float) -> Unit = { s, g -> Sfx.play(s, g) },
    val drumroll: (Boolean) -> Unit = { Sfx.drumroll(it) },
    val now: () -> Long = { System.currentTimeMillis() },
    val sleep: suspend (Long) -> Unit = { delay(it) },
    val drinking: Boolean = false,
    val tonight: List<GameResult> = emptyList(),
)
