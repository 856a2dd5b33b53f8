package com.solvetix.tv.games.arcade

import com.solvetix.tv.audio.Sfx
import com.solvetix.tv.game.SubgameContext
import com.solvetix.tv.game.SubgameController
import com.solvetix.tv.state.Player
import java.security.SecureRandom
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonElement
import kotlin.random.Random

class ArcadeController(
    private val ctx: SubgameContext,
    private val room: ArcadeRoom = ArcadeRoom.Thumbs,
) : SubgameController {
    private val _screen = MutableStateFlow<ScreenState>(ScreenState.Loading)
    val screen: StateFlow<ScreenState> = _screen.asStateFlow()
    private val lock = Mutex()

    private var roster: List<Player> = emptyList()
    private var games: List<MiniGame> = emptyList()
    private val finals = mutableMapOf<String, ArcadePayload.Final>()
    private val totals = mutableMapOf<String, Int>()
    private val roundRows = mutableListOf<List<ResultRow>>()
    private val floorTotals = mutableMapOf<String, FloorStats>()

    /**
     * Seeded once from SecureRandom, so each session draws a different game order.
     */
    private val rng = Random(SecureRandom().nextLong())
    private var loop: Job? = null
    private var round: RoundState? = null
    private var runBots: List<Player>? = null
    private var secondsLeft = 0
    private var finalRevealAt = 0L
    // Players who left; their messages are ignored from then on.
    private val dropped = mutableSetOf<String>()
    private val awayNow = mutableSetOf<String>()

    // Completed once every active player has finished the round.
    @Volatile private var earlyFinish: CompletableDeferred<Unit>? = null

    internal fun showForPreview(state: ScreenState) {
        _screen.value = state
    }

    override suspend fun onStart(players: List<Player>) {
        roster = players
        players.forEach {
            totals[it.id] = 0
        }
        games = lineupForTests(players) ?: pickGames(players.size)
        loop = ctx.scope.launch { runGame() }
    }

    // Skip the auto-pick in tests by seeding a fixed game list.
    private fun lineupForTests(players: List<Player>): List<MiniGame>? {
        // remove() consumes the seeded lineup, so it applies to one session only; the first player
        // holding a seed decides.
        val keys = players.firstNotNullOfOrNull { arcadeLineupForTests.remove(it.id) } ?: return null
        val lineup = keys.mapNotNull { key ->
            MiniGames.all.firstOrNull {
                it.key == key && room.deals(it) && players.size >= it.minPlayers && players.size <= it.maxPlayers
            }
        }
        // If no seeded key matches a game this room deals for this player count, the normal pick
        // is used.
        return lineup.ifEmpty { null }
    }

        private fun pickGames(playerCount: Int): List<MiniGame> =
        when (room) {
            // Three rounds when the context sets no round count.
            ArcadeRoom.Thumbs -> pickArcadeGames(playerCount, ctx.rounds ?: 3, rng) {
                pool, n -> ctx.drawContent(pool, n, rng) { g: MiniGame -> g.key }
            }
            ArcadeRoom.Figures -> pickFigureGames(playerCount, ctx.rounds ?: 3, rng)
        }

    override suspend fun onMessage(
        playerId: String,
        payload: JsonElement,
    ) {
        // Payloads that don't decode as ArcadePayload are dropped silently.
        val msg = runCatching { wireJson.decodeFromJsonElement(ArcadePayload.serializer(), payload) }.getOrNull() ?: return
        if (roster.none { it.id == playerId }) return // not a player in this session
        when (msg) {
            is ArcadePayload.Act -> lock.withLock {
                if (playerId in dropped) return
                val cur = round ?: return
                if (cur.roundNo != msg.roundNo || !cur.playing || playerId !in cur.liveRoster) return
                // Per-player act cap, so no phone can flood the channel: party games get at most
                // 60 acts per second, every other game at most 400 acts per round.
                if (isPartyGame(cur.game.key)) {
                    val now = System.currentTimeMillis()
                    val w = cur.actWindows.getOrPut(playerId) { ArrayDeque() }
                    // Sliding one-second window: timestamps 1000 ms old or older fall out, so a
                    // 61st act within the same second is dropped.
                    while (w.isNotEmpty() && w.first() <= now - 1_000) w.removeFirst()
                    if (w.size >= 60) return // rate-capped: drop the spammer's burst
                    w.addLast(now)
                } else {
                    val n = cur.acts[playerId] ?: 0
                    if (n >= 400) return // act-capped for this round → drop the spammer
                    cur.acts[playerId] = n + 1
                }
                // Bound the forwarded client strings: kind and id go out to the other players,
                // so cap them before a flood fans out.
                cur.live?.trySend(LiveEvent.Act(playerId, msg.kind.take(16), msg.n, msg.id?.take(64), System.currentTimeMillis()))
            }
            is ArcadePayload.Score -> {
                // Both flags are set under the lock, but the sound and the early finish run after
                // it is released.
                var allDone = false
                var doPing = false
                lock.withLock {
                    if (playerId in dropped) return
                    val cur = round ?: return
                    if (cur.roundNo != msg.roundNo || !cur.playing) return
                    // Live games don't take Score reports.
                    if (cur.game.live) return
                    // Ignore reports from players who already finished, and any out-of-range score.
                    if (cur.scores[playerId]?.done == true) return
                    if (msg.score !in 0..cur.game.maxScore) return
                    // Stores the raw score alongside the game's display text for it, so both stay
                    // consistent.
                    cur.scores[playerId] = Entry(msg.score, cur.game.show(msg.score), msg.done)
                    publishPlay(cur)
                    // A round can end early only when every id from activeIds() has a finished
                    // entry; one missing or unfinished player keeps it going.
                    allDone = activeIds().all { cur.scores[it]?.done == true }
                    doPing = msg.done && !cur.stopped && pingDue(cur)
                }
                if (doPing) Sfx.play(Sfx.Sound.PING)
                // CompletableDeferred.complete returns false once already completed, so repeated
                // all-done reports have no further effect.
                if (allDone) earlyFinish?.complete(Unit)
            }
            else -> {}
        }
    }

    override suspend fun onPlayerLeft(playerId: String) {
        lock.withLock {
            dropped += playerId
            awayNow.remove(playerId)
            // trySend never suspends, so the lock is never held waiting on the live channel.
            round?.live?.trySend(LiveEvent.Left(playerId, System.currentTimeMillis()))
        }
    }
}
