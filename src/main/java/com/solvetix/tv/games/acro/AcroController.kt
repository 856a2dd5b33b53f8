package com.solvetix.tv.games.acro

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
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

class AcroController(private val ctx: SubgameContext) : SubgameController {
    private val _screen = MutableStateFlow<AcroScreen>(AcroScreen.Intro)
    val screen: StateFlow<AcroScreen> = _screen.asStateFlow()

    private var roster: List<Player> = emptyList()
    private val events = Channel<AcroEvent>(Channel.UNLIMITED)
    private var job: Job? = null
    private val engine = AcroEngine()
    private val sent = ConcurrentHashMap<String, Int>()

    override suspend fun onStart(players: List<Player>) {
        roster = players
        val env = AcroEnv(
            players = players,
            rng = Random(SecureRandom().nextLong()),
            events = events,
            plan = acroPlan(ctx.rounds?.takeIf { it in ACRO_ROUND_CHOICES } ?: ACRO_ROUND_CHOICES.first()),
            render = { _screen.value = it },
            sendTo = { pid, payload ->
                runCatching { ctx.sendTo(pid, wireJson.encodeToJsonElement(AcroPayload.serializer(), payload)) }
            },
            nowMillis = ctx::nowMillis,
            pause = ctx::pause,
            drinking = ctx.drinking,
            tonight = ctx.tonight,
        )
        // Keep the job so onEnd can cancel it. Cancelling only this job still reaches endGame,
        // because the check below looks at the session scope's job.
        job = ctx.scope.launch {
            try {
                engine.run(env)
            } finally {
                // Report the result unless the whole session scope is being torn down.
                if (!ctx.scope.coroutineContext[Job]!!.isCancelled) {
                    ctx.endGame(result())
                }
            }
        }
    }

    private fun result(): GameResult {
        // A missing score counts as 0. The stable sort keeps roster order among tied players.
        val ranked = roster.map { it to (engine.scores()[it.id] ?: 0) }.sortedByDescending { it.second }
        // There is no winner when the roster is empty or the top score is 0.
        val winnerHost = ranked.firstOrNull()?.takeIf { it.second > 0 }?.first
        return GameResult(
            gameType = "acro",
            winner = winnerHost,
            scores = ranked.map { GameResult.ScoreLine(it.first.id, it.second) },
        )
    }

    override suspend fun onMessage(playerId: String, payload: JsonElement) {
        // Messages from ids outside the roster are dropped. The roster is empty until onStart
        // runs.
        if (roster.none { it.id == playerId }) return
        // Stop accepting input from a player after 400 messages.
        if (sent.merge(playerId, 1) { a, b -> a + b }!! > 400) return
        val p = runCatching { wireJson.decodeFromJsonElement(AcroPayload.serializer(), payload) }.getOrNull() ?: return
        when (p) {
            is AcroPayload.Submit -> events.trySend(
                AcroEvent.Submit(playerId, p.roundNo, if (p.text.length <= 400) p.text else "", System.currentTimeMillis())
            )
            is AcroPayload.Vote -> events.trySend(
                AcroEvent.Vote(playerId, p.roundNo, p.id.take(32), System.currentTimeMillis())
            )
            else -> Unit
        }
    }

    override suspend fun onPlayerLeft(playerId: String) {
        if (roster.any { it.id == playerId }) events.trySend(AcroEvent.Left(playerId))
    }

    override suspend fun onPlayerRejoined(playerId: String) {
        if (roster.any { it.id == playerId }) events.trySend(AcroEvent.Rejoined(playerId))
    }

    override suspend fun onEnd() { job?.cancel() }

    @Composable
    override fun TvScreen() {
        val s by screen.collectAsState()
        AcroScreenPreview(s, ctx.drinking)
    }
}
