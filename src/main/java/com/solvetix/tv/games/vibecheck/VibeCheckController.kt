package com.solvetix.tv.games.vibecheck

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import com.solvetix.tv.game.GameResult
import com.solvetix.tv.game.SubgameContext
import com.solvetix.tv.game.SubgameController
import com.solvetix.tv.state.Player
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement

/** Vibe Check controller: feeds player messages to the engine and exposes the screen state. */
class VibeCheckController(private val ctx: SubgameContext) : SubgameController {
    private var job: Job? = null
    private val _screen = MutableStateFlow<VibeScreen>(VibeScreen.Intro)
    val screen: StateFlow<VibeScreen> = _screen.asStateFlow()
    private var roster: List<Player> = emptyList()
    /**
     * Unbounded, so trySend never fails for lack of space.
     */
    private val events = Channel<VibeEvent>(Channel.UNLIMITED)
    private val engine = VibeEngine()
    private val sent = ConcurrentHashMap<String, Int>()
    /**
     * One generator, seeded once from SecureRandom, drives both the card draw and the engine.
     */
    private val rng = Random(SecureRandom().nextLong())

    override suspend fun onStart(players: List<Player>) {
        roster = players
        // Unknown round counts fall back to the first choice.
        val rounds = (ctx.rounds)?.takeIf { it in VIBE_ROUND_CHOICES } ?: VIBE_ROUND_CHOICES.first()
        val cards = ctx.drawContent(VibeCards.pool(ctx.afterDark), rounds, rng) {
            "${it.left}|${it.right}"
        }
        val env = VibeEnv(
            players,
            cards,
            rounds,
            rng,
            events,
            { _screen.value = it },
            { playerId, payload ->
                runCatching {
                    ctx.sendTo(playerId, wireJson.encodeToJsonElement(VibePayload.serializer(), payload))
                }
            },
            nowMillis = ctx::nowMillis,
            pause = ctx::pause,
            drinking = ctx.drinking,
            tonight = ctx.tonight,
        )
        job = ctx.scope.launch {
            try {
                engine.run(env)
            } finally {
                // Runs whether the engine returns or its job is cancelled by onEnd; the result is
                // reported unless the whole scope is cancelled.
                if (!ctx.scope.coroutineContext[Job]!!.isCancelled) {
                    ctx.endGame(result())
                }
            }
        }
    }

    private fun result(): GameResult {
        // Players with no score count as 0. Ties keep roster order because the sort is stable.
        val ranked = roster.map { it to (engine.scores()[it.id] ?: 0) }.sortedByDescending { it.second }
        // Nobody wins when the top score is 0 or the roster is empty.
        return GameResult(
            "vibecheck",
            ranked.firstOrNull()?.takeIf { it.second > 0 }?.first,
            scores = ranked.map { GameResult.ScoreLine(it.first.id, it.second) },
        )
    }

    override suspend fun onMessage(playerId: String, payload: JsonElement) {
        // Unknown ids return before touching the counter, so the map only ever holds roster ids.
        if (roster.none { it.id == playerId }) return
        // Per-player message cap; anything beyond it is dropped.
        if (sent.merge(playerId, 1, Int::plus)!! > 300) return
        val msg = runCatching {
            wireJson.decodeFromJsonElement(VibePayload.serializer(), payload)
        }.getOrNull() ?: return
        // Clue text is cut to 200 characters. Other payload kinds are ignored.
        when (msg) {
            is VibePayload.Clue -> events.trySend(
                VibeEvent.Clue(playerId, msg.roundNo, msg.text.take(200), System.currentTimeMillis())
            )
            is VibePayload.Guess -> events.trySend(
                VibeEvent.Guess(playerId, msg.roundNo, msg.value, System.currentTimeMillis())
            )
            else -> Unit
        }
    }

    override suspend fun onPlayerLeft(playerId: String) {
        if (roster.any { it.id == playerId }) {
            events.trySend(VibeEvent.Left(playerId))
        }
    }

    override suspend fun onPlayerRejoined(playerId: String) {
        if (roster.any { it.id == playerId }) {
            events.trySend(VibeEvent.Rejoined(playerId))
        }
    }

    override suspend fun onEnd() {
        job?.cancel()
    }

    @Composable
    override fun TvScreen() {
        VibeScreenPreview(screen.collectAsState().value, ctx.drinking)
    }
}
