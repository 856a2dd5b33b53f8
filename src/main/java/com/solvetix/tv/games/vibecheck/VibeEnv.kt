package com.solvetix.tv.games.vibecheck

import com.solvetix.tv.audio.Sfx
import com.solvetix.tv.game.GameResult
import com.solvetix.tv.state.Player
import kotlin.random.Random
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay

// ── Env ─────────────────────────────────────────────────────────────────────
//
// Every effect the game needs (sound, clock, sleeping, sending) is a constructor arg, so it can
// be swapped out without touching the game itself.

class VibeEnv(
    val players: List<Player>,
    val cards: List<VibeCard>,
    /** Defaults to [vibeRounds] for this crowd. */
    val rounds: Int = vibeRounds(players.size),
    val rng: Random,
    val events: Channel<VibeEvent>,
    val show: (VibeScreen) -> Unit,
    val send: suspend (String, VibePayload) -> Unit,
    val sfx: (Sfx.Sound, Float) -> Unit = { s, v -> Sfx.play(s, v) },
    /** Turns the drumroll on or off. */
    val drumroll: (Boolean) -> Unit = { on -> Sfx.drumroll(on) },
    val now: () -> Long = { System.currentTimeMillis() },
    val sleep: suspend (Long) -> Unit = { delay(it) },
    /** Whether drinking lines are enabled. */
    val drinking: Boolean = false,
    /** Results of the games already played tonight. */
    val tonight: List<GameResult> = emptyList(),
)
