package com.solvetix.tv.games.arcade

import com.solvetix.tv.audio.Sfx
import com.solvetix.tv.game.SubgameContext
import com.solvetix.tv.game.SubgameController
import com.solvetix.tv.games.arcade.party.castNames
import com.solvetix.tv.games.arcade.party.standIns
import com.solvetix.tv.state.Player
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.random.Random

class ArcadeController(
    private val ctx: SubgameContext,
) : SubgameController {

    private var round: RoundState? = null
    /** Stand-in bots, created once and reused for the whole run. */
    private var runBots: List<Player>? = null
    private val _screen = MutableStateFlow<ScreenState>(ScreenState.Join)
    private val lock = Mutex()
    private var roster: List<Player> = emptyList()
    private val dropped = mutableSetOf<String>()
    private val awayNow = mutableSetOf<String>()
    private val floorTotals = mutableMapOf<String, FloorStats>()
    private val rng = Random.Default
    private var games: List<MiniGame> = emptyList()

    /**
     * Stores and broadcasts the intro of a round, then counts it down on screen
     * one second at a time, ticking for the last three seconds.
     */
    private suspend fun runIntro(roundNo: Int, game: MiniGame) {
        val countdown = 6
        val record = ctx.houseRecord(game.key)?.takeIf { game.record }
            ?.let { "${it.display} · ${it.name}" }
        val intro = ArcadePayload.Intro(
            roundNo, games.size, game.key, game.title, game.howTo,
            countdown, record, toys(game, roster),
        )
        lock.withLock {
            round?.intro = intro
            // For example, a countdown of 6 ends the intro 6000 ms from now, which matches the six
            // one-second steps below.
            round?.introEndsAt = System.currentTimeMillis() + countdown * 1000L
        }
        broadcast(intro)
        val t0 = System.currentTimeMillis()
        for (n in countdown downTo 1) {
            _screen.value = ScreenState.Intro(roundNo, games.size, game.title, game.howTo, n, record, t0)
            // Ticks sound on 3, 2 and 1 only.
            if (n <= 3) Sfx.play(Sfx.Sound.TICK)
            delay(1000)
        }
    }

    /**
     * Starts a live round, runs the engine until it finishes or the game's duration
     * runs out, then banks its scores and floor stats and broadcasts the stop.
     */
    private suspend fun runLivePlay(roundNo: Int, game: MiniGame, engine: LiveGame) {
        // The channel is unbounded, so trySend under the lock never suspends and never fails for
        // lack of room.
        val lives = Channel<LiveEvent>(Channel.UNLIMITED)
        val go = ArcadePayload.Go(
            roundNo, game.key, game.durationMs, rng.nextLong(),
            totalRounds = games.size, gameTitle = game.title,
        )
        val players: List<Player>
        val away: Set<String>
        val bots: List<Player>
        lock.withLock {
            val r = round ?: return
            r.playing = true; r.go = go
            r.goAt = System.currentTimeMillis(); r.live = lives
            players = roster.filterNot { it.id in dropped }
            r.liveRoster = players.map { it.id }.toSet()
            // Replay the away players who are in this round.
            away = awayNow.filterTo(LinkedHashSet()) { it in r.liveRoster }
            away.forEach { lives.trySend(LiveEvent.Away(it, r.goAt)) }
            // A solo player in a padded game gets stand-in bots.
            bots = if (game.pad && players.size == 1) (runBots ?: standIns(
                players, 3,
                castNames(ctx.readAsset("cast/cast.json")), rng,
            ).also { runBots = it }) else emptyList()
            r.bots = bots
        }
        broadcast(go)
        Sfx.play(Sfx.Sound.GO)
        val env = LiveEnv(roundNo, players, rng, lives,
            onScene = { _screen.value = ScreenState.Play(
                roundNo, games.size, game.title, 0, emptyList(), it, 0, 0, false) },
            sendTo = { playerId, payload -> ctx.sendTo(playerId, payload) },
            broadcast = { broadcast(it) },
            bots = bots,
            away = away,
        )
        // The timeout below starts only after this pause, so the host ends the round about 400 ms
        // after the Go time plus durationMs.
        delay(400)
        try {
            // If durationMs runs out, engine.run is cancelled and this yields null, but the scores
            // and floor stats the engine holds are still banked below.
            withTimeoutOrNull(game.durationMs) { engine.run(env) }
        } finally {
            // This runs even when the timeout cancels the engine, so the drumroll is always
            // switched off.
            Sfx.drumroll(false)
        }
        lock.withLock {
            // If the round was cleared during play, its scores are dropped and no Stop is
            // broadcast.
            val r = round ?: return
            r.playing = false; r.live = null
            engine.scores().forEach { (id, s) -> r.scores[id] = s }
            // Add this round's floor stats to the running totals.
            engine.floorStats().forEach { (id, f) ->
                floorTotals[id] = (floorTotals[id] ?: FloorStats()) + f
            }
        }
        broadcast(ArcadePayload.Stop(roundNo))
    }

}
