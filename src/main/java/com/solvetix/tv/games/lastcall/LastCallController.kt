/*
 * Runs one LastCall sub-game on the TV. Phones send messages to the TV, and the TV runs
 * LastCallEngine and shows screens. onStart picks a round plan, draws the card pools and builds an
 * LcEnv. It then starts the engine in the context scope. The message, leave and rejoin hooks turn
 * phone traffic into LcEvents on an unbounded channel, which the engine reads through LcEnv. The
 * engine writes screens through the env's show callback, and TvScreen draws them. When the engine
 * finishes, the scores and sips it reports become the GameResult.
 */
package com.solvetix.tv.games.lastcall

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.solvetix.tv.game.GameResult
import com.solvetix.tv.game.SubgameContext
import com.solvetix.tv.game.SubgameController
import com.solvetix.tv.games.votefaces.Prompts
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

/**
 * LastCall as a phone-driven sub-game. Phones send [LcPayload.Pick] messages; the TV runs
 * [LastCallEngine] and pushes screen states out.
 */
class LastCallController(private val ctx: SubgameContext) : SubgameController {

    /**
     * Only the env's show lambda writes this state, and TvScreen observes it through screen.
     */
    private val _screen = MutableStateFlow<LcScreen>(LcScreen.Intro)
    val screen: StateFlow<LcScreen> = _screen.asStateFlow()

    private var roster: List<Player> = emptyList()
    /**
     * Unlimited capacity means trySend from the phone hooks never fails because the channel is
     * full.
     */
    private val events = Channel<LcEvent>(Channel.UNLIMITED)
    private val engine = LastCallEngine()
    private var job: Job? = null
    /**
     * Counts every message per player, including ones that fail to decode.
     */
    private val sent = ConcurrentHashMap<String, Int>()

    override suspend fun onStart(players: List<Player>) {
        roster = players
        val rng = Random(SecureRandom().nextLong())

        // If ctx.rounds is null, or is a value not in LC_ROUND_CHOICES, the first choice is used.
        val rounds = (ctx.rounds ?: LC_ROUND_CHOICES.first()).takeIf { it in LC_ROUND_CHOICES }
            ?: LC_ROUND_CHOICES.first()
        val plan = lcPlan(rounds, rng)
        val drinking = ctx.drinking
        val tonight = ctx.tonight

        // Per-kind anti-repeat draws; an empty draw falls back to the whole shuffled pool.
        val nevers = ctx.drawContent(
            LastCallCards.nevers(ctx.afterDark),
            count = plan.count { it == LcKind.NEVER }.coerceAtLeast(1),
            rng = rng,
        ) { "never:$it" }
            .ifEmpty { LastCallCards.nevers(ctx.afterDark).shuffled(rng) }
        // "Most likely" cards reuse the question text of the votefaces prompt pool and get their
        // own "likely:" anti-repeat key.
        val likely = ctx.drawContent(
            Prompts.pool(ctx.afterDark).map { it.question },
            count = plan.count { it == LcKind.LIKELY }.coerceAtLeast(1),
            rng = rng,
        ) { "likely:$it" }
            .ifEmpty { Prompts.pool(ctx.afterDark).map { it.question }.shuffled(rng) }
        // Split cards are keyed by both sides, so the same pair with its sides swapped counts as a
        // different card.
        val splits = ctx.drawContent(
            LastCallCards.splits(ctx.afterDark),
            count = plan.count { it == LcKind.SPLIT }.coerceAtLeast(1),
            rng = rng,
        ) { "split:${it.a}|${it.b}" }
            .ifEmpty { LastCallCards.splits(ctx.afterDark).shuffled(rng) }

        // Every send is wrapped in runCatching, so a failed delivery to one phone cannot throw
        // into the engine.
        val env = LcEnv(
            players = players,
            rng = rng,
            events = events,
            plan = plan,
            nevers = nevers,
            likelies = likely,
            splits = splits,
            show = { _screen.value = it },
            send = { id, p -> runCatching { ctx.sendTo(id, wireJson.encodeToJsonElement(LcPayload.serializer(), p)) } },
            now = ctx::nowMillis,
            sleep = ctx::pause,
            drinking = drinking,
            tonight = tonight,
        )

        // The finally block runs both when the engine returns and when it throws.
        job = ctx.scope.launch {
            try {
                engine.run(env)
            } finally {
                // endGame is skipped only when the job of the shared context scope is cancelled.
                if (!ctx.scope.coroutineContext[Job]!!.isCancelled) ctx.endGame(result())
            }
        }
    }

    private fun result(): GameResult {
        val sips = engine.sips()
        // Players without a score count as 0, and ties go to the player with fewer sips. For
        // example, scores of A=3, B=3 with sips A=2, B=0 rank B before A.
        val ranked = roster.map { it to (engine.scores()[it.id] ?: 0) }
            .sortedWith(compareByDescending<Pair<Player, Int>> { it.second }.thenBy { sips[it.first.id] ?: 0 })
        // There is no host when nobody scored above zero, including when the roster is empty.
        val host = ranked.firstOrNull()?.takeIf { it.second > 0 }?.first
        return GameResult(
            "lastcall",
            host,
            leaderboard = ranked.map { GameResult.ScoreLine(it.first.id, it.second) },
        )
    }

    override suspend fun onMessage(playerId: String, payload: JsonElement) {
        if (roster.none { it.id == playerId }) return
        // The counter goes up before decoding. After 400 messages, every later message from that
        // player is dropped.
        val n = sent.merge(playerId, 1) { a, b -> a + b }!!
        if (n > 400) return
        val p = runCatching { wireJson.decodeFromJsonElement(LcPayload.serializer(), payload) }.getOrNull() ?: return
        if (p is LcPayload.Pick) {
            // The choice is cut to 64 characters, and the event carries the TV's wall-clock time
            // of arrival.
            events.trySend(LcEvent.Pick(playerId, p.cardNo, p.choice.take(64), System.currentTimeMillis()))
        }
    }

    override suspend fun onPlayerLeft(playerId: String) {
        // Leave and rejoin events are forwarded only for players in the starting roster.
        if (roster.any { it.id == playerId }) events.trySend(LcEvent.Left(playerId))
    }

    override suspend fun onPlayerRejoined(playerId: String) {
        if (roster.any { it.id == playerId }) events.trySend(LcEvent.Rejoined(playerId))
    }

    /**
     * Cancels the engine job started in onStart. This does nothing if the game was never started.
     */
    override suspend fun onEnd() { job?.cancel() }

    @Composable
    override fun TvScreen() {
        val s by screen.collectAsState()
        LastCallScreenPreview(s, ctx.drinking)
    }
}
