package com.solvetix.tv.games.doodle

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

/**
 * Wires the wire protocol to the engine, which holds the game state.
 */
class DoodleController(private val ctx: SubgameContext) : SubgameController {

  private val _screen = MutableStateFlow<DoodleScreen>(DoodleScreen.Intro)
  val screen: StateFlow<DoodleScreen> = _screen.asStateFlow()

  private var roster: List<Player> = emptyList()
  /**
   * Unlimited capacity means trySend never drops an event for lack of room.
   */
  private val events = Channel<DoodleEvent>(Channel.UNLIMITED)
  private val engine = DoodleEngine()
  private var job: Job? = null

  // Coarse anti-spam counters, so a noisy client can't flood the channel.
  private val inkSent = ConcurrentHashMap<String, Int>()
  private val otherSent = ConcurrentHashMap<String, Int>()

  override suspend fun onStart(players: List<Player>) {
    roster = players
    // Seeded once from SecureRandom so the word order and curse turns come from one unpredictable
    // stream.
    val rng = Random(SecureRandom().nextLong())
    // A missing or unlisted round count falls back to the first allowed choice.
    val rounds = ctx.rounds?.takeIf { it in DOODLE_ROUND_CHOICES }
      ?: DOODLE_ROUND_CHOICES.first()
    val pool = DoodleWords.pool(ctx.afterDark)
    val drinking = ctx.drinking
    val tonight = ctx.tonight
    // Asks for two words per round; if fewer than two come back, the whole pool is shuffled and
    // used instead.
    val words = ctx.drawContent(pool, rounds * 2, rng) { it }
      .takeIf { it.size >= 2 }
      ?: pool.shuffled(rng)
    val env = DoodleEnv(
      roster = players,
      rng = rng,
      events = events,
      rounds = rounds,
      words = words,
      curseTurns = doodleCurses(rounds, rng),
      show = { s: DoodleScreen -> _screen.value = s },
      send = { id: String, p: DoodlePayload ->
        runCatching { ctx.sendTo(id, wireJson.encodeToJsonElement(DoodlePayload.serializer(), p)) }
      },
      nowMillis = { ctx.nowMillis() },
      pause = { ms: Long -> ctx.pause(ms) },
      drinking = drinking,
      tonight = tonight,
    )
    job = ctx.scope.launch {
      try {
        engine.run(env)
      } finally {
        // Report the result unless the hosting scope itself has been cancelled.
        if (!ctx.scope.coroutineContext[Job]!!.isCancelled) ctx.endGame(result())
      }
    }
  }

  private fun result(): GameResult {
    val totals = roster.map { it to (engine.scores()[it.id] ?: 0) }.sortedByDescending { it.second }
    // No winner when the roster is empty or the top score is zero; on equal scores the stable sort
    // keeps roster order, so the earlier player wins.
    val winner = totals.firstOrNull()?.takeIf { it.second > 0 }?.first
    return GameResult("doodle", winner, scores = totals.map { (p, s) -> GameResult.ScoreLine(p.id, s) })
  }

  override suspend fun onMessage(playerId: String, payload: JsonElement) {
    if (roster.none { it.id == playerId }) return
    val msg = runCatching { wireJson.decodeFromJsonElement(DoodlePayload.serializer(), payload) }.getOrNull() ?: return
    val at = System.currentTimeMillis()
    val inker = engine.inkFrom == playerId
    when (msg) {
      is DoodlePayload.Pick -> if (otherOk(playerId)) events.trySend(DoodleEvent.Pick(playerId, msg.turnNo, msg.index, at))
      is DoodlePayload.Ink -> if (msg.p.size <= 200 && inkOk(inker, playerId)) // drop oversized segments
        events.trySend(DoodleEvent.Ink(playerId, msg.turnNo, msg.stroke, msg.p, at))
      is DoodlePayload.Clear -> if (inkOk(inker, playerId)) events.trySend(DoodleEvent.Clear(playerId, msg.turnNo, at))
      is DoodlePayload.Guess -> if (otherOk(playerId)) events.trySend(DoodleEvent.Guess(playerId, msg.turnNo, msg.text.take(64), at))
    }
  }

  // Per-player send budgets; ink only counts when it comes from the current inker.
  private fun inkOk(inker: Boolean, playerId: String) = inker && inkSent.merge(playerId, 1, Int::plus)!! <= INK_BUDGET
  /**
   * Counts every pick and guess, accepted or not; the counters are never reset within a game.
   */
  private fun otherOk(playerId: String) = otherSent.merge(playerId, 1, Int::plus)!! <= OTHER_BUDGET

  companion object {
    private const val INK_BUDGET = 20_000
    private const val OTHER_BUDGET = 1_500
  }

  override suspend fun onPlayerLeft(playerId: String) {
    if (roster.any { it.id == playerId }) events.trySend(DoodleEvent.Left(playerId))
  }
  override suspend fun onPlayerRejoined(playerId: String) {
    if (roster.any { it.id == playerId }) events.trySend(DoodleEvent.Rejoined(playerId))
  }
  /**
   * The engine's finally block still runs after this cancel.
   */
  override suspend fun onEnd() { job?.cancel() }

  @Composable
  override fun TvScreen() {
    DoodleScreenPreview(screen.collectAsState().value, ctx.drinking)
  }
}
