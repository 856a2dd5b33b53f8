/*
 * Runs a run of mini games on the TV. onStart deals a lineup and launches runGame, which gives
 * each game a fresh RoundState and then runs its intro, play and results, followed by the outro
 * and the reported GameResult. Phone messages and the leave, away and rejoin hooks read and write
 * the same round, dropped set, totals and finals under one Mutex. Each phase publishes a
 * ScreenState to a StateFlow that TvScreen collects and draws, and each phase sends ArcadePayload
 * JSON to players. A rejoining player is resynced from the intro, Go, results or final stored for
 * them.
 */
package com.solvetix.tv.games.arcade

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.FloatState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.runtime.withFrameMillis
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvetix.tv.audio.Sfx
import com.solvetix.tv.game.GameResult
import com.solvetix.tv.game.SubgameContext
import com.solvetix.tv.game.SubgameController
import com.solvetix.tv.games.arcade.party.FloorGame
import com.solvetix.tv.games.arcade.party.FloorGeometry
import com.solvetix.tv.games.arcade.party.JIGGLE_STAGGER
import com.solvetix.tv.games.arcade.party.Jiggle
import com.solvetix.tv.games.arcade.party.LocalJiggleAt
import com.solvetix.tv.games.arcade.party.PartySky
import com.solvetix.tv.games.arcade.party.Pill
import com.solvetix.tv.games.arcade.party.Stage
import com.solvetix.tv.games.arcade.party.StickerText
import com.solvetix.tv.games.arcade.party.ToyFace
import com.solvetix.tv.games.arcade.party.badgeJiggle
import com.solvetix.tv.games.arcade.party.castNames
import com.solvetix.tv.games.arcade.party.isBot
import com.solvetix.tv.games.arcade.party.PartyCream
import com.solvetix.tv.games.arcade.party.PartyInk
import com.solvetix.tv.games.arcade.party.plate
import com.solvetix.tv.games.arcade.party.standIns
import com.solvetix.tv.games.arcade.party.toyNumber
import com.solvetix.tv.games.arcade.party.toyTag
import com.solvetix.tv.state.Player
import com.solvetix.tv.ui.FitText
import com.solvetix.tv.ui.LocalDisplay
import com.solvetix.tv.ui.LocalMotion
import com.solvetix.tv.ui.RevealPacing
import com.solvetix.tv.ui.SolvetixColors
import com.solvetix.tv.ui.ScreenPadH
import com.solvetix.tv.ui.ScreenPadV
import java.security.SecureRandom
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlin.random.Random
import kotlin.ranges.coerceIn
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/**
 * Points for places 1, 2 and 3. rank gives 1 point to any later place that scored, and 0 to a
 * score of zero or less.
 */
val ARCADE_PLACE_POINTS = listOf(5, 3, 2)

/**
 * Rounds dealt when the context sets no round count.
 */
const val ARCADE_ROUND_COUNT = 3

/**
 * Act cap per player per round for games that are not party games, so the 401st act in a round is
 * dropped.
 */
const val MAX_ACTS_PER_ROUND = 400

/**
 * On rejoin, a player who is still playing slides into a round only when more than this many ms
 * are left; otherwise the round is shown as over.
 */
const val PHASE_MS_A_GRACE = 1500L

const val PHASE_MS_A_INTRO = 6000L

/**
 * How long runResults holds the results screen after the payloads are sent.
 */
const val PHASE_MS_A_RESULTS = 6000L

/**
 * How long runOutro holds the final screen before runGame reports the result.
 */
const val PHASE_MS_A_OUTRO = 14000L

/** Test seam for dealt lineups. */
val arcadeLineupForTests = ConcurrentHashMap<String, List<String>>()

/**
 * Shared for decoding incoming payloads and encoding outgoing ones; unknown keys are skipped, so a
 * message carrying extra fields still decodes.
 */
internal val wireJson =
    Json {
        ignoreUnknownKeys = true
    }

/** Least time between two pings. */
const val PING_GAP_MS = 300L

/** True once at least [PING_GAP_MS] has passed since the last ping. */
fun pingDue(lastPingAt: Long, now: Long): Boolean = now - lastPingAt >= PING_GAP_MS

/** Point count with its unit: "1 pt", otherwise "N pts". */
fun ptsWords(points: Int): String = if (points == 1) "1 pt" else "$points pts"

/** Scales [shareOfBest] by [clock], kept within 0.03..1. */
fun raceShare(shareOfBest: Float, clock: Float) =
    (shareOfBest * clock).coerceIn(0.03f, 1f)

/** Elapsed share of the run, 0..1; 1 once finished or when the start or duration is unknown. */
fun raceClock(now: Long, startedAt: Long, durationMs: Long, finished: Boolean): Float =
    if (!finished && startedAt > 0 && durationMs > 0) {
        ((now - startedAt).toFloat() / durationMs).coerceIn(0f, 1f)
    } else {
        // A finished, unstarted (startedAt 0) or zero-length run shows a full clock, e.g.
        // raceClock(now, 0, 30000, false) = 1.
        1f
    }

/** What to send a player who rejoins mid-run. */
fun rejoinPayloads(
    results: ArcadePayload.Results?,
    go: ArcadePayload.Go?,
    intro: ArcadePayload.Intro?,
    playing: Boolean,
    live: Boolean,
    inLiveRound: Boolean,
    entry: ArcadeController.Entry?,
    now: Long,
    goAt: Long,
    introEndsAt: Long,
): List<ArcadePayload> =
    when {
        // The run is over: show its results.
        results != null -> listOf(results)
        // A round is on: resync its clock from when it went live.
        go != null -> {
            // Time left in the round. For a 30000 ms round that went live 12000 ms ago, left =
            // 18000; once the round has run out, left goes negative.
            val left = go.durationMs - (now - goAt)
            // Cases are tried in order. When the player is no longer playing, a live game, a
            // missing entry or an unfinished zero entry all hit the first case and show the round
            // as over, before the live and resume cases are reached.
            when {
                // Not playing this round: show it as over.
                !playing && (live || entry == null || (!entry.done && entry.score <= 0)) ->
                    listOf(go.copy(durationMs = 1), ArcadePayload.Stop(go.roundNo))
                // Live round: rejoin it if it's on, otherwise wait.
                live ->
                    listOf(
                        if (inLiveRound) {
                            // Left is floored at 1 ms, so a round that has just run out is still
                            // sent as a Go with a positive duration.
                            go.copy(durationMs = left.coerceAtLeast(1))
                        } else {
                            // For a live round this player is not part of, Waiting with the round
                            // number goes out instead of a Go.
                            ArcadePayload.Waiting(go.roundNo)
                        },
                    )
                // Already in: re-show the timer with your score.
                entry != null && (entry.done || entry.score > 0) ->
                    listOf(go.copy(
                        durationMs = left.coerceAtLeast(1),
                        resumeScore = entry.score,
                        resumeDisplay = entry.display,
                    ))

                // Still playing with time to spare: slide straight in.
                playing && left > PHASE_MS_A_GRACE -> listOf(go.copy(durationMs = left))
                // Too late to play: show the round as over.
                else -> listOf(go.copy(durationMs = 1), ArcadePayload.Stop(go.roundNo))
            }
        }
        // Resume the intro countdown from its own end time.
        intro != null ->
            listOf(
                intro.copy(countdownSeconds = (((introEndsAt - now) + 999) / 1000).toInt().coerceAtLeast(1)),
            )
        // Between games.
        else -> listOf(ArcadePayload.Waiting())
    }

/** Deals [rounds] games for the room, at most a third of them live, in random order. */
fun pickArcadeGames(
    playerCount: Int,
    rounds: Int,
    rng: Random,
    draw: (pool: List<MiniGame>, rounds: Int) -> List<MiniGame>,
): List<MiniGame> {
    // A game is eligible when this room deals it and the player count falls inside the game's
    // min..max range.
    val eligible = MiniGames.all.filter { ArcadeRoom.Thumbs.deals(it) && playerCount in it.minPlayers..it.maxPlayers }

    // Live and plain games are drawn from separate pools, which keeps live rounds capped at a
    // third.
    val (live, plain) = eligible.partition { it.live }
    // Integer division rounds down, so 7 rounds give 2 live, 3 give 1 and 2 give 0. Fewer eligible
    // live games lower the count further, and the plain pool fills the remaining rounds.
    val liveRounds = (rounds / 3).coerceAtMost(live.size)
    // draw picks the games from each pool. The combined list is then shuffled, so live rounds are
    // not always dealt first.
    return (draw(live, liveRounds) + draw(plain, rounds - liveRounds)).shuffled(rng)
}

/** Deals [rounds] pad games, cycling a shuffled pool when there are fewer games than rounds. */
fun pickFigureGames(playerCount: Int, rounds: Int, rng: Random): List<MiniGame> {
    // The same eligibility check as pickArcadeGames, but for the games the Figures room deals.
    val eligible = MiniGames.all.filter { ArcadeRoom.Figures.deals(it) && playerCount in it.minPlayers..it.maxPlayers }
    // Indexing modulo the bag size repeats games when rounds exceed the pool: a bag [A, B] for 5
    // rounds gives A, B, A, B, A. With no eligible game the lineup is empty.
    return eligible.shuffled(rng).let { bag -> if (bag.isEmpty()) emptyList() else List(rounds) { bag[it % bag.size] } }
}

/** The player shares the last rank, and that rank is below first. */
fun cameLast(
    rows: List<ArcadeController.ResultRow>,
    playerId: String,
): Boolean {
    // Rows are expected in rank order, so the last row carries the worst rank. With no rows,
    // nobody came last.
    val lastRank = rows.lastOrNull()?.rank ?: return false
    // lastRank > 1 keeps an all-way tie for first from counting as last. Ranks 1, 1, 1 give false
    // for everyone, while ranks 1, 2, 2 mark both rank-2 players.
    return lastRank > 1 && rows.any { it.player.id == playerId && it.rank == lastRank }
}

/** First-place rows that scored anything. */
internal fun roundWinners(rows: List<ArcadeController.ResultRow>) = rows.filter { it.rank == 1 && it.score > 0 }

/** With drinking on, the non-bot players who came last. */
internal fun drinkingRows(
    rows: List<ArcadeController.ResultRow>,
    drinking: Boolean,
) = rows.filter { drinking && !it.player.isBot && cameLast(rows, it.player.id) }

/**
 * Holds one run's state between the phase coroutine and the incoming message hooks. room decides
 * which games are dealt and supplies the titles shown on screen.
 */
class ArcadeController(
    private val ctx: SubgameContext,
    private val room: ArcadeRoom = ArcadeRoom.Thumbs,
) : SubgameController {
    /**
     * Starts at Loading. Every phase replaces the whole value, and TvScreen redraws from it.
     */
    private val _screen = MutableStateFlow<ScreenState>(ScreenState.Loading)
    val screen: StateFlow<ScreenState> = _screen.asStateFlow()
    /**
     * Guards round, dropped, awayNow, totals, finals and each round's maps; taken by both the
     * phase coroutine and the message handlers.
     */
    private val lock = Mutex()

    /**
     * Fixed at onStart. Dropped players stay in it and are filtered out where it is read.
     */
    private var roster: List<Player> = emptyList()
    private var games: List<MiniGame> = emptyList()
    /**
     * Each player's Final payload, kept so a player who rejoins during the outro gets the end
     * screen again.
     */
    private val finals = mutableMapOf<String, ArcadePayload.Final>()
    /**
     * Running points per player id, seeded with 0 at start and added to after each round's
     * ranking.
     */
    private val totals = mutableMapOf<String, Int>()
    /**
     * Every round's ranked rows in order, handed to pickToyAwards in the outro.
     */
    private val roundRows = mutableListOf<List<ResultRow>>()
    /**
     * Floor stats summed per player over all live rounds.
     */
    private val floorTotals = mutableMapOf<String, FloorStats>()

    private val rng = Random(SecureRandom().nextLong())
    private var loop: Job? = null
    /**
     * The round in progress. It is null before the first round and between rounds, which makes
     * rejoiners get Waiting.
     */
    private var round: RoundState? = null
    private var runBots: List<Player>? = null
    /**
     * Whole seconds left in a scripted round, rounded up; publishPlay reads it.
     */
    private var secondsLeft = 0
    /**
     * Wall time at which the final reveal lands. Rejoiners get the time remaining until then.
     */
    private var finalRevealAt = 0L
    // Players who left; their messages are ignored from then on.
    private val dropped = mutableSetOf<String>()
    /**
     * Players currently away. When a live round starts, they are replayed to its engine as Away
     * events.
     */
    private val awayNow = mutableSetOf<String>()

    // Completed once every active player has finished the round.
    @Volatile private var earlyFinish: CompletableDeferred<Unit>? = null

    /**
     * Sets the screen directly, without running any phase.
     */
    internal fun showForPreview(state: ScreenState) {
        _screen.value = state
    }

    override suspend fun onStart(players: List<Player>) {
        roster = players
        // Every player starts at 0, so the standings also list players who never score.
        players.forEach {
            totals[it.id] = 0
        }
        // A seeded lineup from arcadeLineupForTests takes precedence over dealing.
        games = lineupForTests(players) ?: pickGames(players.size)
        // The run goes on in the context scope; onEnd cancels this job.
        loop = ctx.scope.launch { runGame() }
    }

    // Skip the auto-pick in tests by seeding a fixed game list.
    private fun lineupForTests(players: List<Player>): List<MiniGame>? {
        // Takes and removes the first seed found for any player, so each seed is used only once.
        val keys = players.firstNotNullOfOrNull { arcadeLineupForTests.remove(it.id) } ?: return null
        // Unknown keys, games the room does not deal and games whose player range excludes this
        // count are dropped. An empty result falls back to dealing.
        val lineup = keys.mapNotNull { key ->
            MiniGames.all.firstOrNull {
                it.key == key && room.deals(it) && players.size >= it.minPlayers && players.size <= it.maxPlayers
            }
        }
        return lineup.ifEmpty { null }
    }

        /**
         * Thumbs draws through the context's content drawer, keyed by game key. Figures cycles a
         * shuffled pool.
         */
        private fun pickGames(playerCount: Int): List<MiniGame> =
        when (room) {
            ArcadeRoom.Thumbs -> pickArcadeGames(playerCount, ctx.rounds ?: ARCADE_ROUND_COUNT, rng) {
                pool, n -> ctx.drawContent(pool, n, rng) { g: MiniGame -> g.key }
            }
            ArcadeRoom.Figures -> pickFigureGames(playerCount, ctx.rounds ?: ARCADE_ROUND_COUNT, rng)
        }

    override suspend fun onMessage(
        playerId: String,
        payload: JsonElement,
    ) {
        // A malformed payload decodes to null and is ignored.
        val msg = runCatching { wireJson.decodeFromJsonElement(ArcadePayload.serializer(), payload) }.getOrNull() ?: return
        if (roster.none { it.id == playerId }) return // not a player in this session
        when (msg) {
            is ArcadePayload.Act -> lock.withLock {
                // An act counts only for the current round, only while it is playing, and only
                // from a player in its live roster.
                if (playerId in dropped) return
                val cur = round ?: return
                if (cur.roundNo != msg.roundNo || !cur.playing || playerId !in cur.liveRoster) return
                // Per-player act cap, so no phone can flood the channel: party games get at most
                // 60 acts per second, every other game at most 400 acts per round.
                if (isPartyGame(cur.game.key)) {
                    // Party games keep a sliding one-second window of act timestamps for each
                    // player.
                    val now = System.currentTimeMillis()
                    val w = cur.actWindows.getOrPut(playerId) { ArrayDeque() }
                    // Timestamps 1000 ms old or older are removed, so the deque holds only the
                    // last second. The 61st act within one second is discarded.
                    while (w.isNotEmpty() && w.first() <= now - 1_000) w.removeFirst()
                    if (w.size >= 60) return // rate-capped: drop the spammer's burst
                    w.addLast(now)
                } else {
                    // Other games keep a plain per-round counter for each player.
                    val n = cur.acts[playerId] ?: 0
                    if (n >= MAX_ACTS_PER_ROUND) return // act-capped for this round → drop the spammer
                    cur.acts[playerId] = n + 1
                }
                // Bound the forwarded client strings: kind and id go out to the other players,
                // so cap them before a flood fans out.
                cur.live?.trySend(LiveEvent.Act(playerId, msg.kind.take(16), msg.n, msg.id?.take(64), System.currentTimeMillis()))
            }
            is ArcadePayload.Score -> {
                // Both flags are set under the lock and acted on after it is released, so the ping
                // sound and completing earlyFinish happen outside the Mutex.
                var allDone = false
                var doPing = false
                lock.withLock {
                    if (playerId in dropped) return
                    val cur = round ?: return
                    // Reports for another round, or for a round that is no longer playing, are
                    // ignored.
                    if (cur.roundNo != msg.roundNo || !cur.playing) return
                    // Live games don't take Score reports.
                    if (cur.game.live) return
                    // Ignore reports from players who already finished, and any out-of-range score.
                    if (cur.scores[playerId]?.done == true) return
                    // Scores outside 0..maxScore are rejected. Once a report with done is stored,
                    // the check above drops any later report from that player.
                    if (msg.score !in 0..cur.game.maxScore) return
                    // The display text comes from the game's show, not from the phone.
                    cur.scores[playerId] = Entry(msg.score, cur.game.show(msg.score), msg.done)
                    publishPlay(cur)
                    // Only players still in the session count, so a dropped player cannot hold the
                    // round open.
                    allDone = activeIds().all { cur.scores[it]?.done == true }
                    // A done report pings at most once per PING_GAP_MS (300 ms), and not once the
                    // scripted clock has stopped.
                    doPing = msg.done && !cur.stopped && pingDue(cur)
                }
                if (doPing) Sfx.play(Sfx.Sound.PING)
                // Lets runPlay end the scripted countdown early.
                if (allDone) earlyFinish?.complete(Unit)
            }
            else -> {}
        }
    }

    override suspend fun onPlayerLeft(playerId: String) {
        // Marks the player as dropped. Their later acts and scores are ignored, they leave rank
        // and broadcasts, and a running live engine receives a Left event.
        lock.withLock {
            dropped += playerId
            awayNow.remove(playerId)
            round?.live?.trySend(LiveEvent.Left(playerId, System.currentTimeMillis()))
        }
    }

    override suspend fun onPlayerAway(playerId: String) {
        if (roster.none { it.id == playerId }) return
        lock.withLock {
            // Away is remembered so that a live round starting later can replay it; a live engine
            // that is already running is told at once.
            awayNow.add(playerId)
            round?.live?.trySend(LiveEvent.Away(playerId, System.currentTimeMillis()))
        }
    }

    override suspend fun onPlayerRejoined(playerId: String) {
        // A connected player who is not in this run's roster is told to wait, even if they were
        // already told this round.
        if (roster.none { it.id == playerId }) {
            waitForNextGame(playerId, again = true)
            return
        }
        lock.withLock {
            // Coming back clears both dropped and away, so this player's messages count again.
            dropped.remove(playerId)
            awayNow.remove(playerId)
        }
        // What the last send was based on: the round object, its playing flag, and whether results
        // or a final existed for this player.
        var lastSnapshot: List<Any?>? = null
        var live = false
        // Resend the rejoin payloads up to three times until the round state stops changing.
        for (attempt in 0 until 3) {
            // The snapshot and the payloads are built in one locked step, so both describe the
            // same state.
            val payloads = lock.withLock {
                val r = round
                // RoundState has no equals of its own, so a change to a new round shows up as a
                // difference.
                val captured = listOf(r, r?.playing, r?.results?.containsKey(playerId), finals.containsKey(playerId))
                val fin = finals[playerId]
                // Order of precedence: a stored final, then no round (Waiting), then the round's
                // own rejoin payloads.
                val out = when {
                    // The final's reveal delay is cut to what remains. With finalRevealAt 2000 ms
                    // ahead, revealMs is 2000; once it has passed, revealMs is 0.
                    fin != null -> listOf(
                        fin.copy(revealMs = (finalRevealAt - ctx.nowMillis()).coerceAtLeast(0L)),
                    )
                    r == null -> listOf(ArcadePayload.Waiting())
                    else -> {
                        // The player is in the live round only when the game is live, is still
                        // playing, and the player was in the roster when the round went live.
                        live = r.game.live && r.playing && r.liveRoster.contains(playerId)
                        // A score is resumed only when it is finished or the game keeps scores on
                        // reload; otherwise the entry is treated as absent.
                        rejoinPayloads(
                            results = r.results[playerId],
                            go = r.go,
                            intro = r.intro,
                            playing = r.playing,
                            live = r.game.live,
                            inLiveRound = live,
                            entry = r.scores[playerId]
                                ?.takeIf { it.done || r.game.keepsScoreOnReload },
                            now = System.currentTimeMillis(),
                            goAt = r.goAt,
                            introEndsAt = r.introEndsAt,
                        )
                    }
                }
                captured to out
            }
            // The first pass always sends. A later pass stops as soon as the state matches what
            // was just sent, so there are at most three sends.
            if (payloads.first == lastSnapshot) break
            for (p in payloads.second) send(playerId, p)
            lastSnapshot = payloads.first
        }
        // Only a player rejoining a live round needs the engine told.
        if (!live) return
        lock.withLock {
            // The round may have ended while the payloads were being sent; in that case nothing
            // goes to the engine.
            val r = round?.takeIf { it.playing } ?: return
            r.live?.trySend(LiveEvent.Rejoined(playerId, System.currentTimeMillis()))
        }
    }

    override suspend fun onEnd() {
        // Cancels only the phase job. Whether runGame still reports a result then depends on its
        // check of the context scope's job.
        loop?.cancel()
    }

    /**
     * Runs every mini-game in turn (intro, play, results), then the outro, and reports the
     * built result unless the scope's job was cancelled. On failure the result is still
     * reported before the error is rethrown.
     */
    private suspend fun runGame() {
        // Holds any failure until the result has been reported, then rethrows it.
        var caught: Throwable? = null
        try {
            games.forEachIndexed { i, g ->
                val roundNo = i + 1
                // A fresh RoundState for each game, so per-round scores, acts, results and the
                // waiting list start empty.
                lock.withLock { round = RoundState(roundNo, g) }
                runIntro(roundNo = roundNo, game = g)
                runPlay(roundNo = roundNo, game = g)
                runResults(round = roundNo, game = g)
                // Cleared between rounds, so broadcasts and rejoins see that no round is running.
                lock.withLock { round = null }
            }
            runOutro()
        } catch (e: CancellationException) {
            // Any cancellation is reported as the arcade being cancelled.
            caught = CancellationException("Arcade cancelled")
        } catch (t: Throwable) {
            caught = t
        }
        // Checks the context scope's job, not the loop's. When that job is cancelled, no result is
        // reported and any caught error is rethrown.
        val timedOut = ctx.scope.coroutineContext[Job]!!.isCancelled
        if (timedOut) {
            caught?.let { throw it }
            return
        }
        // Built from the totals so far, so a run cut short by an error or a cancelled loop still
        // reports partial standings.
        val result = buildResult()
        ctx.endGame(result)
        caught?.let { throw it }
    }

    /**
     * Stores and broadcasts the intro of a round, then counts it down on screen
     * one second at a time, ticking for the last three seconds.
     */
    private suspend fun runIntro(roundNo: Int, game: MiniGame) {
        // Six one-second steps. introEndsAt is set to match, so a rejoiner's countdown agrees with
        // the TV's.
        val countdown = 6
        // The record line appears only for games that keep records. It is the display and the
        // holder's name joined by " · ", which IntroScreen splits again.
        val record = ctx.houseRecord(game.key)?.takeIf { game.record }
            ?.let { "${it.display} · ${it.name}" }
        val intro = ArcadePayload.Intro(
            roundNo, games.size, game.key, game.title, game.howTo,
            countdown, record, game.toys(roster),
        )
        lock.withLock {
            round?.intro = intro
            round?.introEndsAt = System.currentTimeMillis() + countdown * 1000L
        }
        broadcast(intro)
        // t0 is the same startedAt on every Intro state of this countdown.
        val t0 = System.currentTimeMillis()
        for (n in countdown downTo 1) {
            _screen.value = ScreenState.Intro(roundNo, games.size, game.title, game.howTo, n, record, t0)
            // Ticks on 3, 2 and 1.
            if (n <= 3) Sfx.play(Sfx.Sound.TICK)
            delay(1000)
        }
    }

    /**
     * Starts a live round, runs the engine until it finishes or the game's duration
     * runs out, then banks its scores and floor stats and broadcasts the stop.
     */
    private suspend fun runLivePlay(roundNo: Int, game: MiniGame, engine: LiveGame) {
        // Unlimited capacity, so trySend from the message handlers never fails for lack of room.
        val lives = Channel<LiveEvent>(Channel.UNLIMITED)
        val go = ArcadePayload.Go(
            roundNo, game.key, game.durationMs, rng.nextLong(),
            totalRounds = games.size, title = game.title,
        )
        val players: List<Player>
        val away: Set<String>
        val bots: List<Player>
        lock.withLock {
            // Returns without broadcasting when no round is set.
            val r = round ?: return
            r.playing = true; r.go = go
            r.goAt = System.currentTimeMillis(); r.live = lives
            // The live roster is fixed here, so players who join later are not in it. broadcast
            // sends every payload except the Intro only to this roster.
            players = roster.filterNot { it.id in dropped }
            r.liveRoster = players.map { it.id }.toSet()
            // Replay the away players who are in this round.
            away = awayNow.filterTo(LinkedHashSet()) { it in r.liveRoster }
            // Away events are stamped with goAt as their time.
            away.forEach { lives.trySend(LiveEvent.Away(it, r.goAt)) }
            // A solo player in a padded game gets stand-in bots.
            bots = if (game.pad && players.size == 1) (runBots ?: standIns(
                players, 3,
                castNames(ctx.readAsset("cast/cast.json")), rng,
            ).also { runBots = it }) else emptyList()
            // Stored on the round so rank can match the bots' ids to players.
            r.bots = bots
        }
        broadcast(go)
        Sfx.play(Sfx.Sound.GO)
        // The engine draws through show, which puts its scene into a Play state with empty rows;
        // TvScreen and PlayScreen then hand that scene to SceneStage.
        val env = LiveEnv(roundNo, players, rng, lives,
            show = { _screen.value = ScreenState.Play(
                roundNo, games.size, game.title, 0, emptyList(), it, 0, 0, false) },
            send = { playerId, payload -> send(playerId, payload) },
            broadcast = { broadcast(it) },
            bots = bots,
            away = away,
        )
        // A short pause after Go before the engine starts running.
        delay(400)
        try {
            // The engine gets at most durationMs. A timeout yields null and then ends the round
            // just as a normal finish does.
            withTimeoutOrNull(game.durationMs) { engine.run(env) }
        } finally {
            // The drumroll is switched off whether the engine finishes, times out or throws.
            Sfx.drumroll(false)
        }
        lock.withLock {
            val r = round ?: return
            // live is set to null, so acts and player events are no longer forwarded.
            r.playing = false; r.live = null
            // Engine scores overwrite any entries stored under the same ids.
            engine.scores().forEach { (id, s) -> r.scores[id] = s }
            // Add this round's floor stats to the running totals.
            engine.floorStats().forEach { (id, f) ->
                floorTotals[id] = (floorTotals[id] ?: FloorStats()) + f
            }
        }
        broadcast(ArcadePayload.Stop(roundNo))
    }


    /** Runs one play: a live engine when the game has one, otherwise a scripted Go/Stop countdown. */
    private suspend fun runPlay(roundNo: Int, game: MiniGame) {
        // ── Live engine path ────────────────────────────────────────────────────────
        val author = if (isPartyGame(game.key)) ctx.readAsset("party/${game.key}/scene.json") else null
        // Only party games read a scene file, and the game key decides whether an engine exists.
        val engine = liveGameFor(game.key, author)
        // Both an engine and a game marked live are needed; otherwise the scripted path runs.
        if (engine is LiveGame && game.live) {
            runLivePlay(roundNo, game, engine); return
        }
        // ── Scripted Go/Stop path ───────────────────────────────────────────────────
        val done = CompletableDeferred<Unit>().also { earlyFinish = it }
        // earlyFinish was set just before this, ahead of the Go going out, so even the fastest
        // all-done report can complete it.
        val go = ArcadePayload.Go(roundNo, game.key, game.durationMs, rng.nextLong(), totalRounds = games.size, title = game.title)
        lock.withLock {
            val r = round ?: return
            r.playing = true; r.go = go; r.goAt = System.currentTimeMillis()
            // secondsLeft starts at the whole duration, so 30000 ms gives 30.
            secondsLeft = (game.durationMs / 1000).toInt(); publishPlay(r)
        }
        broadcast(go)
        Sfx.play(Sfx.Sound.GO)
        val start = System.currentTimeMillis()
        // Remembers the last second that ticked, so each of the last five seconds ticks once.
        var lastTick = Int.MAX_VALUE
        while (!done.isCompleted) {
            // Remaining time is measured from the loop's own start, so a slow publish does not
            // stretch the round.
            val rem = game.durationMs - (System.currentTimeMillis() - start)
            if (rem <= 0) break
            // Rounds up: 4200 ms left shows 5, 4001 shows 5, and 4000 shows 4.
            lock.withLock { secondsLeft = ((rem + 999) / 1000).toInt(); round?.let { publishPlay(it) } }
            if (secondsLeft <= 5 && secondsLeft < lastTick) { lastTick = secondsLeft; Sfx.play(Sfx.Sound.TICK) }
            // Wakes at least every 250 ms, sooner near the end, so the display and the
            // early-finish check stay current.
            delay(minOf(250L, rem))
        }
        val stoppedAt = lock.withLock {
            val r = round
            if (r == null) {
                false
            } else {
                // stopped makes the Play screen show the round as finished and blocks further done
                // pings.
                r.stopped = true; secondsLeft = 0; publishPlay(r)
                // The stop pings only if no ping sounded in the last 300 ms.
                pingDue(r)
            }
        }
        broadcast(ArcadePayload.Stop(roundNo))
        if (stoppedAt) Sfx.play(Sfx.Sound.PING)
        // After Stop, late reports get up to 1500 ms to arrive. playing stays true during this
        // wait, so those reports are still accepted.
        if (!done.isCompleted) withTimeoutOrNull(1500L) { done.await() }
        // Clears earlyFinish so that a stale deferred is never completed by a later round's
        // reports.
        lock.withLock { round?.playing = false; earlyFinish = null }
    }

    private suspend fun runResults(round: Int, game: MiniGame) {
        // Ranking and adding to the totals happen together under the lock.
        val rows = lock.withLock {
            val r = this.round ?: return
            val ro = rank(r)
            roundRows.add(ro)
            for (row in ro) totals[row.player.id] = (totals[row.player.id] ?: 0) + row.points
            ro
        }
        // Only a human top row with a positive score can set a house record.
        val winner = rows.firstOrNull()?.takeIf { it.score > 0 && !it.player.isBot }
        // offerHouseRecord is asked only when there is such a winner and the game keeps records.
        val recorded = winner != null && game.record &&
            ctx.offerHouseRecord(game.key, winner.player.name, winner.score, winner.display)
        val brackets = drinkingRows(rows, ctx.drinking)

        // With round winners the non-winning rows are revealed one by one,
        // followed by a drumroll before the winners are shown.
        val hasWinner = roundWinners(rows).isNotEmpty()
        val winnerCount = roundWinners(rows).size
        var results = ScreenState.Results(round, games.size, game.title, rows,
            if (recorded) winner?.player?.name else null,
            when (val n = brackets.size) {
                // The drinker text is one name, two names joined by "and", or for three or more
                // the count written as a number.
                0 -> null; 1 -> brackets.single().player.name
                2 -> brackets.joinToString(" and ") { it.player.name }
                else -> n.toString()
            },
            0, brackets.size)
        // shown starts at 0, so every row is face-down at first.
        this._screen.value = results
        if (hasWinner) {
            delay(600)
            // At least 300 ms per row, whatever the pacing returns.
            val step = RevealPacing.stepMs(rows.size).coerceAtLeast(300L)
            // Rows are in rank order and Standings reveals from the bottom. With 5 rows and 1
            // winner, shown goes from 1 to 4, and the winner's row stays face-down until the final
            // frame.
            val lesser = rows.size - winnerCount // rows that are not round winners
            for (i in 1..lesser) {
                results = results.copy(shown = i)
                this._screen.value = results
                // Pitch climbs with each reveal: 0.92, 0.99, 1.06 and so on.
                Sfx.play(Sfx.Sound.POP, pitch = 0.85f + i * 0.07f)
                delay(step)
            }
            Sfx.drumroll(true)
            // The finally block stops the drumroll even if the run is cancelled during it.
            try {
                delay(RevealPacing.DRUMROLL_MS)
            } finally {
                Sfx.drumroll(false)
            }
        }
        // Everything is revealed at this point, including the no-winner case, which skips the
        // staged reveal entirely.
        _screen.value = results.copy(shown = rows.size)
        Sfx.play(when {
            !hasWinner -> Sfx.Sound.WOMP
            recorded -> Sfx.Sound.RECORD
            else -> Sfx.Sound.REVEAL
        })

        // Each remaining player gets a personal Results payload, stored on the round so a rejoin
        // can resend it.
        for (p in rosterNow()) {
            val r = rows.find { it.player.id == p.id }
            // A player with no row, because they reported no score, gets a null rank and 0 points.
            val payload = ArcadePayload.Results(round, game.title, r?.rank, r?.display,
                r?.points ?: 0, rows.size, brackets.any { it.player.id == p.id },
                recorded && winner?.player?.id == p.id, game.key, game.toys(listOf(p))?.get(p.id),
                cameLast(rows, p.id))
            lock.withLock { this.round?.results?.put(p.id, payload) }
            send(p.id, payload)
        }
        delay(PHASE_MS_A_RESULTS)
    }

    // Show the final standings and awards, send every player their personal result, then hold the outro.
    private suspend fun runOutro() {
        val rows = lock.withLock { standings() }
        val awards = pickToyAwards(rows, roundRows, floorTotals, ctx.drinking, room)
        val heroes = toyHeroes(rows).isNotEmpty()
        // give the hero awards time to play before the final reveal
        finalRevealAt = ctx.nowMillis() + if (heroes) TOY_LANDING_MS else 0L
        _screen.value = ScreenState.Outro(rows, awards)
        // The sounds run in their own job so they can be cut off when the outro hold ends.
        val sounds = ctx.scope.launch { runOutroSounds(heroes, awards) }
        for (player in rosterNow()) {
            val row = rows.firstOrNull { it.player.id == player.id }
            val award = awards.firstOrNull { it.playerId == player.id }
            // The margin line appears only when the awards include "the winning margin": a value
            // of 4 with unit "pts" gives "won by 4 pts". The last flag is true when someone has
            // more points and nobody has fewer, so with totals 9, 4, 4 both 4s are marked, and
            // with 5, 5 nobody is.
            val final = ArcadePayload.Final(
                row?.rank,
                row?.points ?: 0,
                rows.size,
                if (room != ArcadeRoom.Thumbs) room.title else null,
                awards.firstOrNull { it.title == "the winning margin" }?.let { "won by ${it.value} ${it.unit}" },
                award?.title,
                award?.detail,
                ctx.drinking,
                (finalRevealAt - ctx.nowMillis()).coerceAtLeast(0L),
                row?.let { r -> rows.count { it.rank == r.rank } > 1 },
                toyNumber(player),
                rows.count { it.rank == 1 },
                rows.size,
                // lowest score, unless everyone is tied
                row != null && rows.any { it.points > row.points } && rows.all { it.points >= row.points },
            )
            // Stored before sending, so a rejoin during the outro gets the same final.
            lock.withLock { finals[player.id] = final }
            send(player.id, final)
        }
        try {
            delay(PHASE_MS_A_OUTRO)
        } finally {
            // The outro sounds stop once the hold ends or the run is cancelled.
            sounds.cancel()
        }
    }

    // Rank one round's scores; equal scores share a place.
    private fun rank(r: RoundState): List<ResultRow> {
        // Walks the rows in score order, and a new place starts only when the score changes.
        // Scores 90, 90, 50, 0 get places 1, 1, 3, 4 and points 5, 5, 2, 0.
        var prev: Int? = null
        var place = 0
        // Scores whose id is neither a roster player nor a bot are skipped, and so are dropped
        // players.
        return r.scores.entries
            .mapNotNull { (id, entry) -> (roster + r.bots).firstOrNull { it.id == id }?.let { it to entry } }
            .filter { (player, _) -> player.id !in dropped }
            .sortedByDescending { it.second.score }
            .mapIndexed { i, (player, entry) ->
                if (prev == null || entry.score != prev) {
                    prev = entry.score
                    place = i + 1
                }
                val points = when {
                    entry.score <= 0 -> 0
                    // A place past 3 that scored gets 1 point, while a tie for 3rd gives both
                    // players 2.
                    place <= ARCADE_PLACE_POINTS.size -> ARCADE_PLACE_POINTS[place - 1]
                    else -> 1
                }
                ResultRow(player, place, entry.score, entry.display, points)
            }
    }

    // Running totals across the whole run; equal totals share a place.
    private fun standings(): List<ResultRow> {
        // The same place sharing as rank, applied to totals: 10, 7, 7, 2 get places 1, 2, 2, 4.
        var prev: Int? = null
        var place = 0
        // Dropped players stay in the standings here, because only roster membership is checked.
        return (roster + (runBots ?: emptyList()))
            .map { it to (totals[it.id] ?: 0) }
            .sortedByDescending { it.second }
            .mapIndexed { i, (player, total) ->
                if (prev == null || total != prev) {
                    prev = total
                    place = i + 1
                }
                // A total appears both as the score and as the points, displayed as "1 pt" or "N
                // pts".
                ResultRow(player, place, total, ptsWords(total), total)
            }
    }


    private suspend fun buildResult(): GameResult {
        // Two players tied on 12 both hold rank 1, which means no winner, as does a top total of
        // 0.
        val standings = lock.withLock { standings() }
        // No winner for a bot leader, a pointless leader or an exact tie for first.
        val winner = standings.firstOrNull()?.takeIf { it.points > 0 && standings.count { r -> r.rank == 1 } == 1 }?.player
            ?.takeUnless { it.isBot }
        // Bots are left out of the score lines.
        return GameResult(room.gameId, winner,
            leaderboard = standings.filterNot { it.player.isBot }
                .map { GameResult.ScoreLine(it.player.id, it.points) })
    }

    /**
     * Roster ids that are not dropped, in roster order. Away players still count.
     */
    private fun activeIds(): List<String> = roster.map { it.id }.filter { it !in dropped }

    /** True when a ping is due; records [now] as the last ping time if so. */
    private fun pingDue(r: RoundState, now: Long = System.currentTimeMillis()): Boolean {
        // Delegates to the top-level check. With the last ping at 1000, a ping at 1250 is not due;
        // at 1300 it is due, and lastPingAt becomes 1300.
        val due = pingDue(r.lastPingAt, now)
        if (due) r.lastPingAt = now
        return due
    }

    /**
     * Rebuilds the Play screen from the round. Dropped players are hidden, unscored players show 0
     * and "—", and rows are sorted by score, highest first.
     */
    private fun publishPlay(r: RoundState) {
        _screen.value = ScreenState.Play(
            roundNo = r.roundNo, totalRounds = games.size,
            title = r.game.title, secondsLeft = secondsLeft, startedAt = r.goAt,
            durationMs = r.game.durationMs, finished = r.stopped,
                rows = roster.filter { it.id !in dropped }.map { p ->
                val s = r.scores[p.id]
                // "—" is the text LiveBar turns into "nothing yet".
                LiveRow(p, s?.score ?: 0, s?.display ?: "—", s?.done == true)
            }.sortedByDescending { it.score })
    }

    /**
     * Takes the lock, so it must not be called while the lock is already held.
     */
    private suspend fun rosterNow(): List<Player> = lock.withLock { roster.filter { it.id !in dropped } }

    private suspend fun waitForNextGame(id: String, again: Boolean = false) {
        // Round 0 stands for no round. In that case nothing is recorded, so the player is told
        // every time.
        val roundNo = lock.withLock {
            val r = round
            if (r == null) {
                0
            } else {
                // Each player is told once per round unless asked again.
                if (!r.waiting.add(id) && !again) return
                r.roundNo
            }
        }
        // Sent outside the lock.
        send(id, ArcadePayload.Waiting(roundNo))
    }

    internal suspend fun broadcast(p: ArcadePayload) {
        // During a live round, everything except the Intro goes only to the live roster. Otherwise
        // every active player receives it.
        val targets = lock.withLock {
            val r = round
            if (r != null && r.game.live && p !is ArcadePayload.Intro) r.liveRoster - dropped
            else activeIds().toSet()
        }
        for (id in targets) send(id, p)
        // Connected players outside the game roster wait for the next game.
        for (player in ctx.players.value) {
            // Players in this run's roster, dropped or not, are skipped here.
            if (roster.any { it.id == player.id }) continue
            waitForNextGame(player.id)
        }
    }

    internal suspend fun send(id: String, p: ArcadePayload) {
        // Encodes through the payload's serializer into JSON for the context to deliver.
        ctx.sendTo(id, wireJson.encodeToJsonElement(ArcadePayload.serializer(), p))
    }

    // Outro and live party scenes take the whole sky; the floor intro is shown as a
    // preview of the stage; everything else goes in a padded box.
    @Composable
    override fun TvScreen() {
        val s by screen.collectAsState()

        val outro = s as? ScreenState.Outro
        if (outro != null) {
            PartySky {
                OutroScreen(outro)
            }
            return
        }

        // A live party engine's scene fills the whole screen, without the padded box.
        val party = (s as? ScreenState.Play)?.scene as? Scene.Party
        if (party != null) {
            SceneStage(party)
            return
        }

        val intro = s as? ScreenState.Intro
        // The floor game is recognised by its title string, and its intro is drawn as the stage in
        // a "rules" phase.
        if (intro != null && intro.title == "the floor is lying") {
            // The scene file is read once and remembered across recompositions.
            val json = remember { ctx.readAsset("party/floor/scene.json") }
            // Rebuilt only when roster changes, and started with the roster before its snapshot is
            // taken.
            val game = remember(roster) {
                FloorGame(Stage.read(json), FloorGeometry.read(json)).also { it.start(roster, 0) }
            }
            SceneStage(
                Scene.Party(
                    "floor",
                    game.stage,
                    game.geometry,
                    game.snapshot().copy(seconds = intro.secondsLeft.toDouble(), phase = "rules"),
                    intro.startedAt,
                    caption = "round ${intro.roundNo} of ${intro.totalRounds}",
                )
            )
            return
        }

        val body: @Composable () -> Unit = {
            Box(
                Modifier
                    .fillMaxSize()
                    .padding(horizontal = ScreenPadH, vertical = ScreenPadV)
            ) {
                // Loading leaves the padded box empty over the sky.
                when (val st = s) {
                    ScreenState.Loading -> Unit
                    is ScreenState.Intro -> IntroScreen(st)
                    is ScreenState.Play -> PlayScreen(st)
                    is ScreenState.Results -> ResultsScreen(st)
                    is ScreenState.Outro -> OutroScreen(st)
                }
            }
        }
        PartySky {
            body()
        }
    }

    @Composable
    private fun Initial(player: Player, size: Dp = 56.dp) {
        ToyFace(player, size)
    }

    @Composable
    private fun RoundTag(roundNo: Int, totalRounds: Int) {
        // Shown on the intro, play and results screens.
        Pill("${room.title}, round $roundNo of $totalRounds")
    }

    /**
     * The intro card shown before a mini game: round tag and game title beside the countdown,
     * then the how-to text, the house record when there is one, and who watches and who plays.
     */
    @Composable
    private fun IntroScreen(intro: ScreenState.Intro) {
        // The game is looked up by title, because the Intro state carries no key. An unknown title
        // is treated as not live.
        val game = MiniGames.all.firstOrNull { it.title == intro.title }
        val live = game != null && game.live
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
            // Top row: round tag and game title on the left, the countdown on the right.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(32.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Column(Modifier.weight(1f)) {
                    RoundTag(intro.roundNo, intro.totalRounds)
                    Spacer(Modifier.height(20.dp))
                    StickerText(intro.title, 112.sp, Modifier.fillMaxWidth())
                }
                // "starts in" label above the countdown number.
                Column(Modifier.width(280.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Pill("starts in", Modifier.fillMaxWidth())
                    Spacer(Modifier.height(12.dp))
                    Countdown(intro.secondsLeft)
                }
            }

            Column(
                Modifier.fillMaxWidth().weight(1f),
                verticalArrangement = Arrangement.spacedBy(24.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The how-to text on a plate, fitted to at most four lines.
                Box(Modifier.fillMaxWidth().plate().padding(32.dp), contentAlignment = Alignment.TopStart) {
                    // The display font is taken from the surrounding composition.
                    val family = LocalDisplay.current
                    FitText(intro.howTo, Modifier.fillMaxWidth(), color = PartyInk, fontSize = 64.sp,
                        fontWeight = FontWeight.ExtraBold, fontFamily = family, maxLines = 4,
                        lineHeight = 64.sp * 0.875f)
                }
                // The house record: a label, then the record split on " · " and spaced out on one line.
                intro.houseRecord?.let { rec ->
                    val parts = rec.split(" · ", limit = 2)
                    // parts holds the display and the name, which are shown on one line separated
                    // by three spaces.
                    Column(Modifier.plate().padding(24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally) {
                        FitText("house record", color = PartyInk, fontSize = 32.sp, maxLines = 1)
                        Spacer(Modifier.height(8.dp))
                        FitText(parts.joinToString("   "), color = PartyInk, fontSize = 36.sp,
                            fontWeight = FontWeight.ExtraBold, maxLines = 1)
                    }
                }
                // Who watches and who plays, depending on whether the game is live.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.Top) {
                    // Live games are watched on the tv and steered by phone; other games are
                    // played on the phone.
                    Pill(if (live) "eyes on the tv" else "eyes on ur phone", Modifier.weight(1f), fontSize = 40.sp)
                    Pill(if (live) "ur phone is the controller" else "ur thumbs are up next", Modifier.weight(1f),
                        fontSize = 40.sp)
                }
            }
        }
    }

    @Composable
    private fun Landing(key: Any): Float {
        // Animates only while motion is enabled and no jiggle target is set;
        // otherwise the scale stays at 1.
        val animate = LocalMotion.current && LocalJiggleAt.current == null
        // Remembered across recompositions. Each new key snaps the scale to 1.5 and eases it back
        // to 1, so a changed value lands.
        val scale = remember { Animatable(1f) }
        LaunchedEffect(key, animate) {
            if (!animate) {
                scale.snapTo(1f)
                return@LaunchedEffect
            }
            scale.snapTo(1.5f)
            scale.animateTo(
                1f,
                tween(easing = FastOutSlowInEasing),
            )
        }
        // With animation off, the caller always gets 1, even if the Animatable holds another
        // value.
        return if (animate) scale.value else 1f
    }

    @Composable
    private fun Countdown(n: Int) {
        // Keyed on n, so each new second lands.
        val scale = Landing(n)
        Box(
            modifier = Modifier
                .size(width = 280.dp, height = 192.dp)
                .plate(PartyInk, 32.dp, PartyCream)
                .padding(24.dp),
            contentAlignment = Alignment.Center,
        ) {
            FitText(
                text = n.toString(),
                color = PartyCream,
                fontSize = 108.sp,
                fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.Center,
                lineHeight = 124.sp,
                maxLines = 1,
                modifier = Modifier
                    .fillMaxWidth()
                    .graphicsLayer {
                        // Scaling in the graphics layer changes only the drawing, not the layout.
                        scaleX = scale
                        scaleY = scale
                    },
            )
        }
    }

    @Composable
    private fun PlayScreen(play: ScreenState.Play) {
        // Scripted play states carry no scene; the states that live engines publish do.
        play.scene?.let { scene ->
            // The stage's band carries the room title and the round count.
            val title = "${room.title}, round ${play.roundNo} of ${play.totalRounds}"
            // Each scene type gets the room and round as its caption, while party scenes keep
            // their own caption.
            SceneStage(
                when (scene) {
                    is Scene.Nerve -> scene.copy(caption = title)
                    is Scene.Unique -> scene.copy(caption = title)
                    is Scene.Potato -> scene.copy(caption = title)
                    is Scene.Missing -> scene.copy(caption = title)
                    is Scene.Party -> scene
                },
            )
            return
        }
        Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(32.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                ) {
                    RoundTag(roundNo = play.roundNo, totalRounds = play.totalRounds)
                    Spacer(Modifier.height(8.dp))
                    StickerText(play.title, fontSize = 72.sp, modifier = Modifier.fillMaxWidth())
                }
                // Only the last five seconds make the number land.
                val landing = Landing(if (play.secondsLeft <= 5) play.secondsLeft else -1)
                Column(
                    modifier = Modifier.width(260.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Pill("seconds left", modifier = Modifier.fillMaxWidth())
                    Spacer(Modifier.height(12.dp))
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(104.dp)
                            .plate(fill = PartyInk, outline = PartyCream)
                            .padding(12.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        FitText(
                            play.secondsLeft.toString(),
                            modifier = Modifier
                                .fillMaxWidth()
                                .graphicsLayer { scaleX = landing; scaleY = landing },
                            color = PartyCream,
                            fontSize = 64.sp,
                            fontWeight = FontWeight.ExtraBold,
                            textAlign = TextAlign.Center,
                            maxLines = 1,
                        )
                    }
                }
            }
            Spacer(Modifier.height(24.dp))
            // Bar lengths are shares of the top score, and the top is floored at 1 so there is
            // never a division by zero. Scores 40 and 10 give 1.0 and 0.25.
            val top = play.rows.maxOfOrNull { it.score }?.coerceAtLeast(1) ?: 1
            // Up to six players get the taller bars.
            val compact = play.rows.size <= 6
            // Row pitch in dp: 112 for six or fewer rows, 76 beyond that.
            val barHeight = (if (compact) 112 else 76).toFloat()
            // With motion on, bars slide between places and the clock runs; off, both stand still.
            val motionOn = LocalMotion.current
            // Each row's displayed place follows its index on a spring, keyed by player. A player
            // moving from third to first slides from y = 2 × pitch to 0.
            val targets = play.rows.mapIndexed { i, row ->
                val at = i.toFloat()
                key(row.player.id) {
                    val place = animateFloatAsState(
                        at,
                        spring(dampingRatio = 0.85f, stiffness = 260f), label = "race place",
                    )
                    // With motion off, the bar sits exactly at its index.
                    if (motionOn) place.value else at
                }
            }
            // True while any bar is still sliding toward its place.
            val motion = motionOn && targets.withIndex().any { (i, v) -> abs(v - i) > 0.01f }
            // The round's elapsed share, used for the live marker; it is 1 when motion is off.
            fun clockNow(): Float =
                if (motionOn) raceClock(System.currentTimeMillis(), play.startedAt, play.durationMs, play.finished) else 1f
            // Seeded with the current clock, so the marker does not start from 0.
            val clock = remember { Animatable(clockNow()) }
            // Restarts when the round's timing, its finish flag or motion changes. Once the round
            // is finished, the clock snaps to 1 and the loop stops.
            LaunchedEffect(play.startedAt, play.durationMs, play.finished, motionOn) {
                // Follows the race clock frame by frame while motion is on.
                while (true) {
                    clock.snapTo(clockNow())
                    if (!motionOn || play.finished) break
                    // Suspends until the next frame, so the clock advances once per frame.
                    withFrameMillis { }
                }
            }
            Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                // The stack is exactly rows × pitch tall, and each bar is offset by its animated
                // place.
                Box(modifier = Modifier.fillMaxWidth().height((play.rows.size * barHeight).dp), contentAlignment = Alignment.TopStart) {
                    play.rows.forEachIndexed { i, row ->
                    key(row.player.id) {
                        // The rank is the position in the sorted list, so tied scores still show
                        // different numbers. The clock is read through a lambda inside the draw.
                        LiveBar(
                            i + 1,
                            row,
                            row.score.toFloat() / top,
                            compact,
                            false,
                            row.done || play.finished,
                            { clock.value },
                            Modifier.offset(y = (targets[i] * barHeight).dp),
                        )
                    }
                }
                }
            }
        }
    }


    @Composable
    private fun LiveBar(
        rank: Int,
        row: LiveRow,
        progress: Float,
        giant: Boolean,
        alreadyWon: Boolean,
        done: Boolean,
        liveFraction: () -> Float,
        modifier: Modifier = Modifier,
    ) {
        // Whether motion is on decides which animations play and which decorations are drawn.
        val motion = LocalMotion.current
        // Bar grows on a spring with a slight overshoot that settles.
        val animatedBar by animateFloatAsState(
            targetValue = progress.coerceIn(0f, 1f),
            animationSpec = spring(dampingRatio = 0.8f, stiffness = 180f),
            label = "bar",
        )
        // Whether the row was already finished when it first appeared.
        val doneAtStart = remember { done }
        // Runs from 0 to 1 over the finish sweep; the white burst drawn in the Canvas shrinks as
        // it grows.
        val sweep = remember { Animatable(0f) }
        LaunchedEffect(done, motion) {
            // The sweep only plays when the row finishes while on screen;
            // with reduced motion it jumps straight to its end state.
            if (done && !doneAtStart && motion) {
                sweep.snapTo(0f)
                sweep.animateTo(1f)
            } else {
                // A row that is already done when it appears, or stops being done, snaps straight
                // to the end state.
                sweep.snapTo(if (done) 1f else 0f)
            }
        }
        // Keyed on done, so the check mark pops when done flips.
        val checkScale = Landing(done)
        val factsAlpha = if (alreadyWon) 0.45f else 1f
        // The score pops whenever its display text changes.
        val pop = Landing(row.display to alreadyWon)
        // The top row with a score is lifted slightly.
        val leaderLift by animateFloatAsState(
            targetValue = if (rank == 1 && row.score > 0) 1f else 0f,
            animationSpec = spring(dampingRatio = 0.8f),
            label = "leader",
        )
        // With motion off, the lift jumps straight to its target.
        val lift = if (motion) leaderLift else if (rank == 1 && row.score > 0) 1f else 0f
        // colorIndex wraps around the palette; with 8 colours, index 9 uses colour 1.
        val highlight = SolvetixColors.playerPalette[
            row.player.colorIndex % SolvetixColors.playerPalette.size]
        // Giant rows are used for six or fewer players.
        val trackH: Dp = if (giant) 96.dp else 60.dp
        val barR = if (giant) 24.dp else 18.dp
        Row(
            modifier = modifier
                .graphicsLayer { translationY = -3.dp.toPx() * lift }
                .fillMaxWidth()
                .height(trackH)
                .plate(radius = barR)
                .padding(horizontal = 24.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Facts on a row that already won are dimmed.
            FitText("$rank", Modifier.width(52.dp).graphicsLayer { alpha = factsAlpha },
                color = PartyInk, fontSize = 32.sp, fontWeight = FontWeight.ExtraBold,
                maxLines = 1)
                // The face shares the dimming with the other facts on the row.
                Box(modifier = Modifier.graphicsLayer { alpha = factsAlpha }, contentAlignment = Alignment.TopStart) {
                ToyFace(row.player, size = if (giant) 64.dp else 44.dp)
            }
            Spacer(Modifier.width(18.dp))
            FitText(row.player.name, Modifier.width(300.dp).graphicsLayer { alpha = factsAlpha }, color = PartyInk,
                fontSize = 32.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            Spacer(Modifier.width(16.dp))
            // Rounded track; the bar is only drawn once the row has scored.
            Box(
                modifier = Modifier.weight(1f).height(if (giant) 36.dp else 26.dp)
                    .background(PartyInk.copy(alpha = 0.12f), RoundedCornerShape(999.dp))
                    .border(3.dp, PartyInk, RoundedCornerShape(999.dp))
                    .padding(4.dp),
            ) {
                // The fill exists only for a positive score; a zero score shows just the empty
                // track.
                if (row.score > 0) {
                    Canvas(Modifier.fillMaxSize()) {
                        // With motion off, the target width is drawn straight away.
                        val shown = if (motion) animatedBar else progress.coerceIn(0f, 1f)
                        // The gradient spans the top 34% of the bar. Because the brush clamps at
                        // its end, the player's colour continues below that.
                        val shine = size.height * 0.34f
                        val barWidth = size.width * shown
                        val brush = Brush.verticalGradient(
                            colors = listOf(highlight, Color.White.copy(alpha = 0.4f), highlight),
                            startY = 0f, endY = shine,
                        )
                        // A dark strip, offset 12% down, shadows the fill; it is drawn only with
                        // motion on.
                        if (motion) {
                            drawRect(Color.Black.copy(alpha = 0.18f),
                                Offset(0f, size.height * 0.12f),
                                Size(barWidth.coerceAtLeast(0f), size.height * 0.88f))
                        }
                        drawRect(brush, size = Size(barWidth.coerceAtLeast(0f), size.height))
                        if (done && motion && sweep.value < 1f) {
                            // burst falls from 1 to 0. The white rectangle covers the right end of
                            // the fill and shrinks toward its tip, so at sweep 0.5 it covers the
                            // last half at 35% alpha.
                            val burst = 1f - sweep.value
                            val end = barWidth.coerceAtLeast(0f)
                            drawRect(Color.White.copy(alpha = burst * 0.7f),
                                Offset(end * (1f - burst), 0f), Size(end * burst, size.height))
                        }
                        // The live marker sits at the clock's share of the track, drawn only once
                        // the fill is past 4%.
                        if (motion && shown > 0.04f) {
                            val live = size.width * liveFraction().coerceIn(0f, 1f)
                            // Clamped so the 3 dp marker stays inside the track.
                            val edge = live.coerceAtMost(size.width - 3.dp.toPx()).coerceAtLeast(0f)
                            drawRect(Color.White.copy(alpha = 0.75f), Offset(edge, 3.dp.toPx()),
                                Size(3.dp.toPx(), size.height * 0.55f))
                        }
                    }
                }
            }
            Spacer(Modifier.width(24.dp))
            // The "—" from publishPlay becomes readable text, shown slightly faded.
            val scoreShown = if (row.display == "—") "nothing yet" else row.display
            val scoreInk = if (row.display == "—") PartyInk.copy(alpha = 0.65f) else PartyInk
            FitText(scoreShown, Modifier.width(264.dp).graphicsLayer {
                scaleX = pop; scaleY = pop; alpha = factsAlpha
            }, color = scoreInk, fontSize = if (giant) 38.sp else 32.sp, fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.End, maxLines = 1,
                style = androidx.compose.ui.text.TextStyle(fontFeatureSettings = "tnum"))
            Spacer(Modifier.width(12.dp))
            // Check mark once the row is done.
            Canvas(Modifier.size(24.dp).graphicsLayer { scaleX = checkScale; scaleY = checkScale }) {
                // The path is drawn only when done. The canvas always takes its 24 dp, so the
                // row's layout does not shift.
                if (done) {
                    val check = Path().apply {
                        moveTo(size.width * 0.12f, size.height * 0.52f)
                        lineTo(size.width * 0.4f, size.height * 0.8f)
                        lineTo(size.width * 0.9f, size.height * 0.2f)
                    }
                    drawPath(check, PartyInk,
                        style = Stroke(width = 4.dp.toPx(), cap = StrokeCap.Round))
                }
            }
        }
    }


    // Paints the live race bar: its fill, a highlight strip and the end-game pulse.
    private fun DrawScope.drawLiveBarSegments(
        useLiveCounts: Boolean,
        myCountState: State<Float>,
        rivalCount: () -> Float,
        fallbackShare: Float,
        myColor: Color,
        isEndGame: Boolean,
        endGamePulse: Animatable<Float, AnimationVector1D>,
    ) {
        val targetFraction = if (useLiveCounts) {
            raceShare(myCountState.value, rivalCount())
        } else {
            raceShare(fallbackShare, 1f)
        }
        val filledWidth = (size.width * targetFraction).coerceAtLeast(size.height)
        val corner = CornerRadius(size.height / 2f)

        drawRoundRect(
            color = myColor.copy(alpha = if (isEndGame) 1f else 0.82f),
            topLeft = Offset.Zero,
            size = Size(filledWidth, size.height),
            cornerRadius = corner,
        )
        drawRoundRect(
            color = Color.White.copy(alpha = 0.28f),
            topLeft = Offset(size.height * 0.3f, size.height * 0.16f),
            size = Size((filledWidth - size.height * 0.6f).coerceAtLeast(0f), size.height * 0.24f),
            cornerRadius = CornerRadius(size.height * 0.12f),
        )
        if (endGamePulse.value > 0f) {
            drawRoundRect(
                color = Color.White.copy(alpha = endGamePulse.value * 0.75f),
                topLeft = Offset.Zero,
                size = Size(filledWidth, size.height),
                cornerRadius = corner,
            )
        }
    }

    /** The round's results: the winner (or a placeholder card), the standings and the last-place note. */
    @Composable
    private fun ResultsScreen(results: ScreenState.Results) {
        // Title, then the winner card and standings side by side, then the record and drink pills.
        Column(Modifier.fillMaxSize()) {
            RoundTag(results.roundNo, results.totalRounds)
            Spacer(Modifier.height(8.dp))
            StickerText(results.title, 72.sp, Modifier.fillMaxWidth())
            Spacer(Modifier.height(12.dp))
            // Winners are rank-1 rows with a positive score.
            val winners = roundWinners(results.rows)
            // The winner is only featured once every row has been revealed.
            val allShown = results.shown >= results.rows.size
            Row(
                Modifier.fillMaxWidth().weight(1f).padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(32.dp),
            ) {
                // Until every row is revealed, the winner's slot shows an "and the winner is" card
                // instead.
                if (winners.isNotEmpty() && allShown) {
                    WinnerFeature(
                        winners,
                        winners.first().display,
                        "+" + ptsWords(winners.first().points),
                        emptyList(),
                        Modifier.width(760.dp).fillMaxHeight(),
                    )
                } else {
                    // With no rows at all, the card takes the whole width; otherwise it keeps the
                    // 760 dp slot beside the standings.
                    Box(
                        (if (results.rows.isEmpty()) Modifier.weight(1f) else Modifier.width(760.dp))
                            .fillMaxHeight()
                            .plate()
                            .padding(32.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        if (winners.isEmpty()) {
                            FitText(
                                "nobody scored. impressive, honestly.",
                                color = PartyInk,
                                fontSize = 64.sp,
                                fontFamily = LocalDisplay.current,
                                lineHeight = 76.sp,
                                maxLines = 3,
                            )
                        } else {
                            StickerText("and the winner is", 64.sp, Modifier.fillMaxWidth())
                        }
                    }
                }
                if (results.rows.isNotEmpty()) {
                    // revealFrom = rows.size − shown. With 5 rows and shown 2, rows 0 to 2 are
                    // face-down.
                    Standings(results.rows, Modifier.weight(1f), results.rows.size - results.shown) {
                        // The label column gets the name, and the detail shows the round's points
                        // as "+5".
                        it.player.name to "+" + it.points
                    }
                }
            }
            // The pills wait for the full reveal, like the winner card.
            if (allShown && (results.newRecord != null || results.drinker != null)) {
                Spacer(Modifier.height(16.dp))
                Row(
                    Modifier.fillMaxWidth().height(56.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    if (results.newRecord != null) {
                        Pill("new house record", Modifier.width(360.dp))
                    }
                    val drinker = results.drinker
                    if (drinker != null) {
                        // A drinkerCount above 2 means the drinker text is a count, so it reads "3
                        // tied for last. drink."
                        Pill(
                            if (results.drinkerCount > 2) "$drinker tied for last. drink." else "$drinker came last. drink.",
                            Modifier.weight(1f),
                        )
                    }
                }
            }
        }
    }

    /** The run's end: the toy podium with the award cards. */
    @Composable
    private fun OutroScreen(outro: ScreenState.Outro) {
        // Missing cards count as none.
        ToyPodium(outro.rows, outro.cards.orEmpty(), room, outro.elapsedMs)
    }

    /** The round winner's card: their cheering faces and names over a spark burst, the winning
     *  [headline] and the points [sub], then any [extra] lines. */
    @Composable
    private fun WinnerFeature(
        winners: List<ResultRow>,
        headline: String,
        sub: String,
        extra: List<String>,
        modifier: Modifier,
    ) {
        val motion = LocalMotion.current
        val burstAge = remember { Animatable(0f) }
        // winnerBurst drives burstAge, and it restarts when the winners or motion change.
        LaunchedEffect(winners, motion) { winnerBurst(motion, burstAge) }
        Box(modifier.plate().padding(32.dp), contentAlignment = Alignment.Center) {
            Canvas(Modifier.fillMaxSize()) {
                // The burst is centred 30% down the card, with a radius of 45% of the card's
                // smaller side.
                burst(Offset(size.width / 2, size.height * 0.3f), burstAge.value, size.minDimension * 0.45f, FIRE)
            }
            Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    // At most four faces are shown, and several winners get smaller faces than
                    // one.
                    winners.take(4).forEach { ToyFace(it.player, if (winners.size > 1) 120.dp else 180.dp, "cheer") }
                }
                StickerText(winners.joinToString(" & ") { it.player.name }, 72.sp, Modifier.fillMaxWidth(), align = TextAlign.Center)
                FitText(headline, Modifier.fillMaxWidth(), color = PartyInk, fontSize = 56.sp,
                    fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center, maxLines = 1)
                Pill(sub)
                extra.forEach { Pill(it) }
            }
        }
    }

    /** Rank-ordered rows laid out over [columns] columns; rows before [revealFrom] are drawn face-down. */
    @Composable
    private fun Standings(
        rows: List<ResultRow>,
        modifier: Modifier,
        revealFrom: Int = 0,
        columns: Int = 1,
        columnLabels: (ResultRow) -> Pair<String, String>,
    ) {
        // Ceiling division: 7 rows over 2 columns gives 4 per column.
        val rowsPerColumn = (rows.size + columns - 1) / columns
        // A single column holding many players gets shorter rows and tighter spacing.
        val compact = columns == 1 && rows.size > 6
        val rowHeight = when {
            columns > 1 -> 108.dp
            compact -> 58.dp
            else -> 102.dp
        }
        // Ranks are only shown once somebody has scored at all.
        val anyScored = rows.any { it.score > 0 }
        // Motion and the outside jiggle time decide whether a local clock runs.
        val motion = LocalMotion.current
        val jiggleAt = LocalJiggleAt.current
        // Jiggle time in seconds, used when no external jiggle time is provided.
        val card = remember { mutableFloatStateOf(0f) }
        // No local clock runs when motion is off or when a jiggle time comes from outside.
        LaunchedEffect(motion, jiggleAt) {
            if (!motion || jiggleAt != null) return@LaunchedEffect
            val start = withFrameNanos { it }
            while (true) {
                // Seconds since the loop started, updated every frame.
                withFrameNanos { now -> card.floatValue = (now - start) / 1e9f }
            }
        }

        Row(modifier.fillMaxHeight(),
            horizontalArrangement = Arrangement.spacedBy(24.dp)) {
            // coerceAtLeast(1) keeps chunked from throwing on an empty list, where rowsPerColumn
            // is 0.
            rows.chunked(rowsPerColumn.coerceAtLeast(1)).forEachIndexed { col, chunk ->
                Column(
                    Modifier.weight(1f).fillMaxHeight(),
                    verticalArrangement = Arrangement.spacedBy(if (compact) 12.dp else 16.dp,
                        Alignment.CenterVertically)) {
                    chunk.forEachIndexed { i, r ->
                        key(r.player.id) {
                            val (name, detail) = columnLabels(r)
                            // The index in the full list, so the reveal and the stagger follow
                            // rank order across columns.
                            val rowIndex = col * rowsPerColumn + i
                            // No seal at all when nobody scored; an empty one for a player without points.
                            val rank = if (!anyScored) null else if (r.score > 0) "${r.rank}" else ""
                            if (rowIndex >= revealFrom) {
                                StandingRow(r, rank, name, detail, rowHeight, columns > 1,
                                    cameLast(rows, r.player.id),
                                    jiggleOf(rowIndex, card))
                            } else {
                                // Face-down rows still show the rank label once anyone has scored.
                                FaceDownRow(if (anyScored) "${r.rank}" else null, rowHeight, jiggleOf(rowIndex, card))
                            }
                        }
                    }
                    // Pad short columns out to the height of the biggest one.
                    repeat(rowsPerColumn - chunk.size) {
                        // With 7 rows in 2 columns, the second column gets one spacer.
                        Spacer(Modifier.height(rowHeight))
                    }
                }
            }
        }
    }

    @Composable
    private fun jiggleOf(index: Int, card: FloatState): () -> Jiggle {
        // Read during composition, so a change to the outside jiggle time rebuilds the lambda.
        val jiggleAt = LocalJiggleAt.current
        if (!LocalMotion.current) {
            // With motion off, the row always stays in the resting pose.
            return remember { { Jiggle.rest } }
        }
        // The jiggle time when this row first appeared, read without subscribing to it.
        val startedAt = remember { Snapshot.withoutReadObservation { card.floatValue } }
        // Rows appearing at the very start are staggered by their position.
        val stagger = if (startedAt < 0.1f) index * JIGGLE_STAGGER else 0f
        // The lambda reads the time only when it is called inside graphicsLayer, so frames update
        // without recomposition.
        return remember(index, jiggleAt, card, stagger) {
            { badgeJiggle(index, (jiggleAt ?: card.floatValue) - startedAt - stagger) }
        }
    }

    /**
     * A row: an optional label in its own column, then the badge content inside
     * a jiggling tag that fills the rest of the width. [lift] stretches the tag
     * vertically and dims it (1 = normal).
     */
    @Composable
    private fun BadgeRow(
        label: String?,
        rowH: Dp,
        empty: Boolean,
        jiggle: () -> Jiggle,
        lift: Float = 1f,
        xTuck: Dp = 0.dp,
        badge: @Composable RowScope.(radius: Dp) -> Unit,
    ) {
        // Rows of 100dp or more get the roomier layout.
        val tallRow = rowH >= 100.dp
        // Also passed to the badge content as its radius.
        val coinRadius = if (tallRow) 5.dp else 4.dp
        // Jiggle offsets are in dp; scale them to pixels.
        val rc = LocalDensity.current.density

        Row(
            modifier = Modifier.fillMaxWidth().height(rowH),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Label column -- centred text.
            if (label != null) {
                // Label size: 44 sp for the empty style, 52 for tall rows, 36 otherwise.
                val labelSize: TextUnit = if (empty) 44.sp else if (tallRow) 52.sp else 36.sp
                FitText(
                    text = label,
                    modifier = Modifier.width(
                        if (empty || !tallRow) 48.dp else 68.dp,
                    ).padding(end = if (empty) 6.dp else 10.dp),
                    color = PartyInk, fontSize = labelSize,
                    fontWeight = FontWeight.ExtraBold,
                    fontFamily = LocalDisplay.current,
                    textAlign = TextAlign.Center,
                    lineHeight = labelSize * 1.25f,
                    maxLines = 1,
                )
            }
            // The tag fills the remaining width; the jiggle (offset, tilt and
            // alpha) is applied beneath it.
            val wrapMod = Modifier.weight(1f).fillMaxHeight().graphicsLayer {
                // Read in the draw layer, so jiggle changes skip recomposition.
                val j = jiggle()
                translationX = j.dx * rc
                translationY = j.dy * rc
                rotationZ = j.tilt
                scaleY = lift // y-only stretch
                // A lift below 1 also dims the tag, down to 45%.
                alpha = j.alpha * lift.coerceIn(0.45f, 1f)
            }
            // The tag's shape parameters are slightly larger for tall rows.
            Row(
                modifier = wrapMod.toyTag(
                    bar = if (tallRow) 0.76f else 0.84f,
                    edge = coinRadius,
                    tail = if (tallRow) 8.dp else 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) { badge(coinRadius) }
        }
    }

    /**
     * A blank badge as tall as the row minus twice the coin radius.
     */
    @Composable
    private fun FaceDownRow(label: String?, rowH: Dp, jiggle: () -> Jiggle) =
        BadgeRow(label, rowH, false, jiggle) { radius ->
            Spacer(Modifier.weight(1f).height(rowH - radius * 2))
        }


  /**
   * A revealed row: name goes to BadgeRow's label column, line is the main text with the score
   * display beneath it, and detail fills a side column when there is one.
   */
  @Composable private fun StandingRow(
    row: ResultRow, name: String?, line: String, detail: String?, size: Dp,
    focus: Boolean, sinking: Boolean, jig: () -> Jiggle
  ) {
    // Keyed on the player, so each row lands once when first composed. The scale is passed as
    // BadgeRow's lift, stretching the tag from 1.5 down to 1.
    val landing = Landing(row.player.id)
    val big = size >= 100.dp
    // The focus style wins over row height.
    val fontSize = if (focus) 36.sp else if (!big) 32.sp else 40.sp
    val lineHeight = fontSize * 1.25f
    // fallers look sad; the scoring leader cheers; everyone else idles
    val pose = if (sinking) "sad" else if (row.rank == 1 && row.points > 0) "cheer" else "idle"
    // the detail column only takes room when there is something scored to explain
    val showDetail = detail != null && row.score > 0
    // The detail column is narrower on short rows.
    val detailWidth = if (!showDetail) 0.dp else if (big) 104.dp else 88.dp
    BadgeRow(name, size, focus, jig, landing, detailWidth) { _ ->
      Column(
        Modifier.semantics { stateDescription = pose },
        verticalArrangement = Arrangement.Center
      ) {
        Text(
          line,
          fontSize = fontSize,
          lineHeight = lineHeight,
          fontWeight = if (focus) FontWeight.Black else FontWeight.Bold,
          maxLines = if (big) 2 else 1,
          overflow = TextOverflow.Ellipsis
        )
        // The score display, at 60% of the line size.
        Text(row.display, fontSize = fontSize * 0.6f, maxLines = 1)
      }
      if (showDetail && detail != null) {
        Text(
          detail,
          Modifier.width(detailWidth).padding(start = size * 0.1f),
          fontSize = fontSize * 0.5f,
          maxLines = 2,
          overflow = TextOverflow.Ellipsis
        )
      }
    }
  }

  /**
   * One player's report: the score, the text the game formats for it, and whether the player is
   * finished.
   */
  data class Entry(val score: Int, val display: String, val done: Boolean)

  /**
   * One bar on the live Play screen; display "—" means nothing has been reported yet.
   */
  data class LiveRow(val player: Player, val score: Int, val display: String, val done: Boolean)

  /**
   * rank is shared on ties, and points are what the row adds to the totals. Standings reuse the
   * total as both score and points.
   */
  data class ResultRow(val player: Player, val rank: Int, val score: Int, val display: String, val points: Int)

  /**
   * Per-round state, read and written under the controller's lock; a new one is made for each
   * game.
   */
  private class RoundState(val roundNo: Int, val game: MiniGame) {
    /**
     * True from Go until the scripted grace wait ends or the live engine returns. Acts and scores
     * are accepted only while it is set.
     */
    var playing: Boolean = false
    /**
     * Set once the scripted clock has run out.
     */
    var stopped: Boolean = false
    /**
     * Time of the last ping, used for the 300 ms spacing.
     */
    var lastPingAt: Long = 0L
    val scores: MutableMap<String, Entry> = LinkedHashMap()
    var intro: ArcadePayload.Intro? = null
    /**
     * Wall time at which the intro countdown ends, used for rejoin countdowns.
     */
    var introEndsAt: Long = 0L
    var go: ArcadePayload.Go? = null
    /**
     * Wall time at which Go went out, used for the rejoin remaining time and the race clock.
     */
    var goAt: Long = 0L
    /**
     * Per-player Results payloads, kept for rejoins.
     */
    val results: MutableMap<String, ArcadePayload.Results> = LinkedHashMap()
    /**
     * Events for the live engine; null outside live play.
     */
    var live: Channel<LiveEvent>? = null
    /**
     * Ids fixed when a live round starts; acts from anyone else are dropped.
     */
    var liveRoster: Set<String> = emptySet()
    var bots: List<Player> = emptyList()
    /**
     * Non-roster players already told to wait this round.
     */
    val waiting: MutableSet<String> = LinkedHashSet()
    /**
     * Acts counted per player for games that are not party games.
     */
    val acts: MutableMap<String, Int> = LinkedHashMap()
    /**
     * Recent act timestamps per player for party games.
     */
    val actWindows: MutableMap<String, ArrayDeque<Long>> = LinkedHashMap()
  }

    // Current screen state — only one is ever active.
    sealed interface ScreenState {
        /**
         * Shown before the first intro.
         */
        data object Loading : ScreenState
        /**
         * secondsLeft counts down from 6, and startedAt stays fixed for the whole countdown.
         */
        data class Intro(
            val roundNo: Int,
            val totalRounds: Int,
            val title: String,
            val howTo: String,
            val secondsLeft: Int,
            val houseRecord: String? = null,
            val startedAt: Long = 0L,
        ) : ScreenState
        /**
         * scene is set only by live engines. startedAt, durationMs and finished feed the race
         * clock.
         */
        data class Play(
            val roundNo: Int,
            val totalRounds: Int,
            val title: String,
            val secondsLeft: Int,
            val rows: List<LiveRow>,
            val scene: Scene? = null,
            val startedAt: Long = 0L,
            val durationMs: Long = 0L,
            val finished: Boolean = false,
        ) : ScreenState
        /**
         * shown counts the rows revealed from the bottom. drinker is a name, two names or a count,
         * and drinkerCount is the number behind it.
         */
        data class Results(
            val roundNo: Int,
            val totalRounds: Int,
            val title: String,
            val rows: List<ResultRow>,
            val newRecord: String? = null,
            val drinker: String? = null,
            val shown: Int = rows.size,
            val drinkerCount: Int = 1,
        ) : ScreenState
        /**
         * cards and elapsedMs may be null.
         */
        data class Outro(
            val rows: List<ResultRow>,
            val cards: List<ToyAward>? = null,
            val elapsedMs: Long? = null,
        ) : ScreenState
    }
}
