/*
 * Runs at most one subgame at a time and connects it to the lobby's game state and the players'
 * sockets. Starting a game checks the lobby under stateMutex, builds a HostedContext and
 * controller, publishes a RunRecord as currentRun, broadcasts game_start, and then starts the
 * controller on teardownScope. Player messages and presence changes become hostScope coroutines
 * that wait for the run's started signal and then call the controller one at a time under the
 * run's callbackMutex. Queued inputs are capped per player and for the whole host. A run ends
 * once: endInternal or shutdown flips its ended flag, clears currentRun and the game state, and
 * cancels the run's scope.
 */
package com.solvetix.tv.game

import com.solvetix.tv.audio.Sfx
import com.solvetix.tv.net.WireMessage
import com.solvetix.tv.state.GameState
import com.solvetix.tv.state.Player
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonElement

/**
 * Owns the lifecycle of the running subgame: builds its [SubgameController] and [HostedContext],
 * and moves [GameState] into and out of the game.
 */
class SubgameHost(
    private val gameState: GameState,
    private val encodeWire: (WireMessage) -> String,
    /** Send an already-encoded text frame to one player (their socket). */
    private val sendToPlayer: suspend (playerId: String, text: String) -> Unit,
    /** Send an already-encoded text frame to every connection. */
    private val broadcastText: suspend (String) -> Unit,
    private val recordStore: RecordStore = InMemoryRecordStore(),
    private val onResult: suspend (GameResult) -> Unit = NoOpResult,
    /**
     * Live presence of a player, consulted before the last reported presence when settling a
     * player's state with the controller. Null to rely on reported presence only.
     */
    private val presenceOf: (suspend (playerId: String) -> Presence?)? = null,
) {

    /** Loads a game asset by path; null for a missing file. LobbyServer points it at the app's assets. */
    internal var readAsset: (String) -> String? = { null }

    // Volatile because routeIncoming, inputDropped and HostedContext.isCurrent read it without
    // stateMutex. It stays non-null while a run is ending until endInternal's teardown clears it,
    // so no new game can start in that window.
    @Volatile private var currentRun: RunRecord? = null

    // Run scopes are not children of hostJob; shutdown cancels the published run's scope itself
    // after a bounded startup wait. As a SupervisorJob, one failing input or settle coroutine does not
    // cancel the others.
    private val hostJob = SupervisorJob()
    private val hostScope = CoroutineScope(hostJob + Dispatchers.Default)
    // Not a child of hostJob, so startup and teardown work survive shutdown() cancelling hostScope.
    private val teardownScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    // Serializes game start and catch-up so two calls can't interleave their check-then-set.
    private val stateMutex = Mutex()
    // Shared by every run's context. Calls key it by the lobby's room code plus either the game id
    // or "custom:" and a prompt kind.
    private val contentDeck = ContentDeck()

    // Inputs currently in flight across all players (capped in hand()).
    private val waiting = AtomicInteger()

    // Mirrors currentRun's controller: it is set when a run is published and cleared wherever
    // currentRun is cleared.
    private val _currentController = MutableStateFlow<SubgameController?>(null)
    /** The controller of the currently running game. */
    val currentController: StateFlow<SubgameController?> = _currentController.asStateFlow()

    /**
     * Start the game registered under [id]. Returns false (and starts nothing) if no such game
     * exists, a game is already running, the player count doesn't fit, or the state machine
     * rejects the transition.
     */
    suspend fun startGame(id: String, rounds: Int? = null): Boolean {
        // An unknown id returns false before any state is read or changed.
        val game = SubgameRegistry.byId(id) ?: return false
        return startGameFor(game, rounds)
    }

    /** Start [game] directly; [rounds] falls back to the game's first round choice when not offered. */
    internal suspend fun startGameFor(game: Subgame, rounds: Int? = null): Boolean {
        // With roundChoices [3, 5, 7], rounds 5 stays 5, while rounds 4 or null become 3. An empty
        // roundChoices gives null.
        val validatedRounds = rounds?.takeIf { it in game.roundChoices } ?: game.roundChoices.firstOrNull()
        val run: RunRecord
        val players0: List<Player>
        stateMutex.withLock {
            // The state must be a LobbyState here; otherwise the cast throws out of startGame, and
            // withLock still releases the mutex.
            if (currentRun != null) return false
            players0 = (gameState.state.value as GameState.LobbyState).players
            // For a game allowing 3..8 players, a lobby of 2 or 9 returns false and nothing has
            // been created yet.
            if (players0.size !in game.minPlayers..game.maxPlayers) return false
            // Everything the game launches lives in this scope, so cancelling it stops the game
            // and the context's player-list collection.
            val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
            val runId = UUID.randomUUID().toString()
            val controller: SubgameController
            val playersFlow: StateFlow<List<Player>>
            try {
                val host = HostedContext(
                    runId,
                    game,
                    scope,
                    (gameState.state.value as GameState.LobbyState).afterDark,
                    (gameState.state.value as GameState.LobbyState).drinking,
                    validatedRounds,
                )
                playersFlow = host.players
                // Any throw from the context or the controller factory is treated as a refused
                // start.
                controller = game.createController(host)
            } catch (t: Throwable) {
                // Construction failed: nothing was started, so just drop the scope.
                scope.cancel()
                return false
            }
            // started completes once controller.start finishes, whether it succeeds or fails.
            // startedOk is set only on success. callbackMutex makes every input and presence
            // callback for this run run one at a time.
            run = RunRecord(
                runId, game, controller, playersFlow, scope,
                started = CompletableDeferred(),
                startedOk = AtomicBoolean(false),
                callbackMutex = Mutex(),
                ended = AtomicBoolean(false),
            )
            // If the state machine refuses, currentRun is still null, so cancelling the scope
            // leaves no trace of the run.
            if (!gameState.startGame(game.id)) {
                scope.cancel()
                return false
            }
            // Everyone present at start counts as HERE.
            players0.forEach { run.told[it.id] = Presence.HERE }
            // The run is published before the controller has started. Inputs and presence events
            // from now on queue behind run.started.
            currentRun = run
            _currentController.value = controller
            // The broadcast is inside stateMutex, so catchUpNewPlayer cannot send its own
            // game_start before this one. A send failure is swallowed and the run stays started.
            // The third field is null when the game's id equals its phoneId.
            runCatching {
                broadcastText(
                    encodeWire(
                        WireMessage.GameStart(
                            run.game.phoneId,
                            run.runId,
                            if (run.game.id != run.game.phoneId) run.game.id else null,
                        )
                    )
                )
            }
        }
        // Start the controller outside the lock; ATOMIC so the start/failure path always runs.
        teardownScope.launch(start = CoroutineStart.ATOMIC) {
            try {
                // Running start in the run's context ties it to run.scope. If that scope is
                // already cancelled, the resulting exception takes the failure path below.
                withContext(run.scope.coroutineContext) { run.controller.onStart(players0) }
                run.startedOk.set(true)
            } catch (t: Throwable) {
                // A failed start ends the run without a result. Queued inputs then see startedOk
                // false and are dropped.
                endInternal(run)
            } finally {
                // Completing in finally releases every coroutine waiting in hand and look, even
                // after a failure. Afterwards each starting player is settled once, picking up
                // presence reported during startup.
                run.started.complete(Unit)
            }
            // Settle any presence changes reported while the controller was starting.
            players0.forEach { look(run, it.id) }
        }
        // True only means the run was published. The controller's start can still fail afterwards
        // and end the run.
        return true
    }

    /** Tells the running game that input from [playerId] was dropped. */
    fun inputDropped(playerId: String) {
        val run = currentRun ?: return // no game up → nothing to drop
        // This goes straight to the controller on the caller's thread, outside callbackMutex.
        if (!run.ended.get()) run.controller.onInputOverflow(playerId)
    }

    /**
     * Route a player's GameMessage to the live controller. Messages for another game, another run
     * or a finished run are dropped; [stillTheirs] is re-checked right before delivery.
     */
    suspend fun routeIncoming(playerId: String, envelope: WireMessage.GameMessage, stillTheirs: suspend () -> Boolean = { true }) {
        val run = currentRun ?: return
        if (run.game.phoneId != envelope.gameId) return // a different game's message
        if (run.runId != envelope.runId) return // stale run id
        if (run.ended.get()) return
        // The block runs later, after the controller has started and earlier inputs have finished.
        hand(run, playerId) { routeIncoming(stillTheirs, playerId, envelope) }
    }

    /** Launch [call] against the run's controller, capped per player and globally. */
    private fun hand(run: RunRecord, playerId: String, call: suspend SubgameController.() -> Unit) {
        // A counter is created on a player's first input and kept for the life of the run.
        val per = run.waitingFrom.computeIfAbsent(playerId) { AtomicInteger() }
        // With 48 inputs from one player in flight, the 49th takes the count to 49, which is
        // undone before overflow is reported.
        if (per.incrementAndGet() > 48) {
            per.decrementAndGet()
            run.controller.onInputOverflow(playerId)
            return
        }
        // waiting is shared by every player and every run of this host. A rejected input rolls
        // back both counters.
        if (waiting.incrementAndGet() > 512) {
            waiting.decrementAndGet()
            per.decrementAndGet()
            run.controller.onInputOverflow(playerId)
            return
        }
        // UNDISPATCHED runs the coroutine on the caller's thread until its first suspension, so
        // the await is reached before launch returns.
        hostScope.launch(start = CoroutineStart.UNDISPATCHED) {
            // Inputs wait for the controller to start and run one at a time.
            run.started.await()
            // Inputs for a run whose controller failed to start are discarded.
            if (!run.startedOk.get()) return@launch
            run.callbackMutex.withLock {
                if (!run.ended.get()) run.controller.call()
            }
        }.invokeOnCompletion {
            // The completion handler runs however the coroutine ends, including cancellation, so
            // both in-flight counts always come back down.
            waiting.decrementAndGet()
            per.decrementAndGet()
        }
    }

    /** The id of the running game's run, or null when none is running. */
    fun currentRunId(): String? = currentRun?.takeUnless { it.ended.get() }?.runId

    // Marking the player fresh makes settle report a rejoin even if the controller was never told
    // they left. For example, a quick drop and rejoin while told is still HERE still reaches
    // onPlayerRejoined.
    suspend fun onPlayerRejoined(playerId: String) {
        val run = currentRun ?: return
        run.fresh.add(playerId)
        look(run, playerId, Presence.HERE)
    }

    // For games that don't admit late joiners, nothing is recorded or settled.
    suspend fun onPlayerJoinedLate(playerId: String) {
        val run = currentRun ?: return
        if (!run.controller.admitsLateJoiners) return
        run.fresh.add(playerId)
        look(run, playerId, Presence.HERE)
    }

    // The GONE is reported only if the controller last heard HERE or HELD for this player.
    suspend fun onPlayerLeft(playerId: String) {
        val run = currentRun ?: return
        look(run, playerId, Presence.GONE)
    }

    // The HELD is reported only if the controller last heard HERE for this player.
    suspend fun onPlayerAway(playerId: String) {
        val run = currentRun ?: return
        look(run, playerId, Presence.HELD)
    }

    /** Record [said] for [playerId] and schedule one settle for them if none is pending. */
    private fun look(run: RunRecord, playerId: String, said: Presence? = null) {
        // said is updated even when a settle is already pending, and that pending settle reads the
        // newest value. A HELD followed quickly by HERE produces one settle that sees HERE.
        if (said != null) run.said[playerId] = said
        // dirty.add returns false while a settle is pending, so a burst of events schedules only
        // one coroutine.
        if (!run.ended.get() && run.dirty.add(playerId)) {
            hostScope.launch(start = CoroutineStart.UNDISPATCHED) {
                run.started.await()
                // Settling under callbackMutex keeps presence callbacks from overlapping input
                // callbacks.
                val settled = run.callbackMutex.withLock { settle(run, playerId, last = false) }
                if (!settled) {
                    // The player isn't in the game's player list yet; give it a moment, then retry once.
                    seenBy(run, playerId)
                    run.callbackMutex.withLock { settle(run, playerId, last = true) }
                }
            }
        }
    }

    /**
     * Tell the controller about a change in [playerId]'s presence. Returns false when the player
     * should be retried because a late joiner is not yet in the game's player list.
     */
    private suspend fun settle(run: RunRecord, playerId: String, last: Boolean): Boolean {
        // dirty is cleared before reading presence, so an event arriving during this settle
        // schedules a new settle instead of being lost.
        run.dirty.remove(playerId)
        if (run.ended.get() || !run.startedOk.get()) return true
        // Reading fresh consumes it. It is re-added only on the retry path below.
        val fresh = run.fresh.remove(playerId)
        // Without late joiners, players not seeded in told at start are never settled.
        if (!run.controller.admitsLateJoiners && !run.told.containsKey(playerId)) return true
        // Live presence from presenceOf takes precedence over said. If neither has a value, there
        // is nothing to report.
        val presence = presenceOf?.invoke(playerId) ?: run.said[playerId] ?: return true
        val known = run.told[playerId]
        when (presence) {
            Presence.HERE -> {
                // HERE is reported only after HELD or GONE, or for a fresh (re)join. HERE after
                // HERE with no rejoin is ignored.
                if (fresh || known == Presence.HELD || known == Presence.GONE) {
                    if (run.controller.admitsLateJoiners && run.players.value.none { it.id == playerId }) {
                        // On the final attempt the player is dropped silently, since fresh was
                        // already consumed.
                        if (last) return true
                        run.fresh.add(playerId)
                        return false
                    }
                    run.told[playerId] = Presence.HERE
                    run.controller.onPlayerRejoined(playerId)
                }
            }
            Presence.HELD -> {
                // HELD is only a change from HERE. A player already GONE is not moved back to
                // HELD.
                if (known == Presence.HERE) {
                    run.told[playerId] = Presence.HELD
                    run.controller.onPlayerAway(playerId)
                }
            }
            Presence.GONE -> {
                // Either HERE or HELD can become GONE. Unknown players are ignored.
                if (known == Presence.HERE || known == Presence.HELD) {
                    run.told[playerId] = Presence.GONE
                    run.controller.onPlayerLeft(playerId)
                }
            }
        }
        return true
    }

    /** Wait up to 2 s for [playerId] to appear in the run's player list. */
    private suspend fun seenBy(run: RunRecord, playerId: String): Boolean =
        withTimeoutOrNull(2000L) {
            run.players.first { list -> list.any { it.id == playerId } }
        } != null

    /**
     * Send the running game's game_start through [sendOne]. For a game that doesn't admit late
     * joiners, an unknown [playerId] gets it flagged as not taking part.
     */
    suspend fun catchUpNewPlayer(playerId: String? = null, sendOne: suspend (String) -> Unit) {
        // Holding stateMutex keeps this from seeing a run that is published but not yet broadcast.
        stateMutex.withLock {
            val run = currentRun ?: return
            if (run.ended.get()) return
            // A null playerId is never an outsider. A player who was present at start, or was
            // settled since, has an entry in told and is also not an outsider.
            val outsider = playerId != null && !run.controller.admitsLateJoiners && run.told[playerId] == null
            runCatching {
                sendOne(
                    encodeWire(
                        WireMessage.GameStart(
                            run.game.phoneId,
                            run.runId,
                            if (run.game.id == run.game.phoneId) null else run.game.id,
                            outsider,
                        )
                    )
                )
            }
        }
    }

    // Not a suspend function and takes no lock. It clears the published run and the game state
    // right away, even when no run exists.
    fun shutdown() {
        val run = currentRun
        currentRun = null
        _currentController.value = null
        gameState.endGame()
        // compareAndSet makes this path and endInternal tear down a run only once between them.
        if (run != null && run.ended.compareAndSet(false, true)) {
            teardownScope.launch {
                // Give a starting controller a bounded chance to finish before tearing it down.
                withTimeoutOrNull(STARTUP_SHUTDOWN_WAIT_MS) { run.started.await() }
                run.scope.cancel()
            }
        }
        // Pending inputs and settles on hostScope are cancelled, and their completion handlers
        // release the counters.
        hostScope.cancel()
    }

    /** End the running game without a result. Returns false if no game is running. */
    fun exitGame(): Boolean {
        val run = currentRun ?: return false
        if (run.ended.get()) return false
        endInternal(run, null)
        // A sound failure is swallowed so exitGame still reports success.
        runCatching { Sfx.drumroll(false) }
        return true
    }

    private fun endInternal(run: RunRecord, result: GameResult? = null) {
        // Only the first caller for a run proceeds. Later calls, including endGame from the
        // context, are ignored.
        if (!run.ended.compareAndSet(false, true)) return
        teardownScope.launch {
            // NonCancellable lets the lock wait, the state reset and onResult finish once teardown
            // has begun.
            withContext(NonCancellable) {
                var published = false
                stateMutex.withLock {
                    // The identity check stops a late end of an old run from clearing a newer one.
                    if (currentRun === run) {
                        currentRun = null
                        _currentController.value = null
                        if (result != null) {
                            gameState.endGameWithResult(result)
                            published = true
                        } else {
                            gameState.endGame()
                        }
                    }
                }
                // Only endGame passes a result. exitGame and a failed start end silently. onResult
                // runs outside the state lock, only when this call published the result; its errors
                // are swallowed.
                if (published && result != null) runCatching { onResult(result) }
                runCatching { broadcastText(encodeWire(WireMessage.GameEnd(run.game.phoneId, run.runId))) }
                // A controller still starting gets a bounded wait, like in shutdown.
                withTimeoutOrNull(STARTUP_SHUTDOWN_WAIT_MS) { run.started.await() }
                if (run.startedOk.get()) {
                    runCatching { run.callbackMutex.withLock { run.controller.onEnd() } }
                }
                // The scope is cancelled last, so onEnd and the broadcast above complete first.
                run.scope.cancel()
            }
        }
    }

    // Per-run state. Every map and flag here belongs to one runId and is dropped along with the
    // record.
    private class RunRecord(
        val runId: String,
        val game: Subgame,
        val controller: SubgameController,
        val players: StateFlow<List<Player>>,
        val scope: CoroutineScope,
        val started: CompletableDeferred<Unit>,
        /** True once the controller started successfully. */
        val startedOk: AtomicBoolean,
        val callbackMutex: Mutex,
        val ended: AtomicBoolean,
    ) {
        /** The presence the controller has been told, per player. */
        val told = ConcurrentHashMap<String, Presence>()

        /** Players with a settle pending, so a burst of events makes one settle. */
        val dirty: MutableSet<String> = ConcurrentHashMap.newKeySet()

        /** Players who (re)joined and still need to be settled as HERE. */
        val fresh: MutableSet<String> = ConcurrentHashMap.newKeySet()

        /** The presence last reported for each player. */
        val said = ConcurrentHashMap<String, Presence>()

        /** Per-player in-flight input count for the inbound cap. */
        val waitingFrom = ConcurrentHashMap<String, AtomicInteger>()
    }

    // An inner class, so each context reads the host's live gameState, currentRun and contentDeck.
    private inner class HostedContext(
        private val runId: String,
        private val game: Subgame,
        override val scope: CoroutineScope,
        override val afterDark: Boolean,
        override val drinking: Boolean,
        override val rounds: Int?,
    ) : SubgameContext {

        /**
         * A snapshot of the night's results taken when the context is built; later changes are not
         * seen.
         */
        override val tonight: List<GameResult> =
            (gameState.state.value as GameState.LobbyState).nightResults.toList()

        /**
         * Collected eagerly in the run's scope, seeded with the lobby's players at construction,
         * and stopped when that scope is cancelled.
         */
        override val players: StateFlow<List<Player>> = gameState.state
            .playersFlow()
            .stateIn(scope, SharingStarted.Eagerly, (gameState.state.value as GameState.LobbyState).players)

        /**
         * Read from the live state on every access, not captured at start.
         */
        override val hostId: String? get() = (gameState.state.value as GameState.LobbyState).hostId
        override fun readAsset(path: String): String? = this@SubgameHost.readAsset(path)
        /**
         * Custom prompts are drawn under "custom:" plus the kind instead of the game id. A kind
         * with no prompts draws from an empty pool.
         */
        override fun drawCustom(kind: String, max: Int, rng: Random): List<String> {
            val live = gameState.state.value as GameState.LobbyState
            return contentDeck.drawFresh(
                live.roomCode,
                "custom:$kind",
                live.customPrompts[kind].orEmpty(),
                max,
                rng,
            ) { it }
        }
        /**
         * Keys are prefixed with the game id, so game "quiz" and key "best" read "quiz:best".
         */
        override fun houseRecord(key: String): HouseRecord? = recordStore.get("${game.id}:$key")
        override fun offerHouseRecord(key: String, name: String, score: Int, display: String): Boolean {
            // Locking the store makes the check and the put one step for callers that also lock
            // it. If the held score is 40, an offer of 40 returns false and 41 replaces it. A
            // score of 0 or less always returns false.
            synchronized(recordStore) {
                val full = "${game.id}:$key"
                val held = recordStore.get(full)
                if (score <= 0 || (held != null && held.score >= score)) return false
                recordStore.put(full, HouseRecord(name, score, display))
                return true
            }
        }
        /**
         * Draws are keyed by the lobby's current room code and this game's id.
         */
        override fun <T : Any> drawContent(
            pool: List<T>,
            count: Int,
            rng: Random,
            key: (T) -> String,
        ): List<T> = contentDeck.draw(
            (gameState.state.value as GameState.LobbyState).roomCode,
            game.id,
            pool,
            count,
            rng,
            key,
        )

        /**
         * Uses the same room-code and game-id keying as drawContent.
         */
        override fun <T : Any> drawFreshContent(
            pool: List<T>,
            count: Int,
            rng: Random,
            key: (T) -> String,
        ): List<T> = contentDeck.drawFresh(
            (gameState.state.value as GameState.LobbyState).roomCode,
            game.id,
            pool,
            count,
            rng,
            key,
        )

        /**
         * Asks the deck about the pool under the same room-code and game-id keys.
         */
        override fun <T : Any> unusedContent(
            pool: List<T>,
            key: (T) -> String,
        ): List<T> = contentDeck.unused(
            (gameState.state.value as GameState.LobbyState).roomCode,
            game.id,
            pool,
            key,
        )

        /**
         * True only while this context's run is the published run and has not ended.
         */
        private val isCurrent: Boolean
            get() = currentRun?.let { it.runId == runId && !it.ended.get() } == true

        // `over` = this run is no longer the live one; emissions past it are dropped by `isCurrent`.
        override val over: Boolean get() = !isCurrent

        /**
         * After the run ends or is replaced, sends are dropped silently.
         */
        override suspend fun sendTo(playerId: String, payload: JsonElement) {
            if (!isCurrent) return
            sendToPlayer(playerId, encodeWire(WireMessage.GameMessage(game.phoneId, runId, payload)))
        }

        /**
         * Like sendTo, broadcasts from a finished or replaced run are dropped.
         */
        override suspend fun broadcast(payload: JsonElement) {
            if (!isCurrent) return
            broadcastText(encodeWire(WireMessage.GameMessage(game.phoneId, runId, payload)))
        }

        override suspend fun endGame(result: GameResult) {
            // Only the current run may end; a context from an earlier run must not end a newer one.
            val run = currentRun ?: return
            if (run.runId != runId) return
            endInternal(run, result)
        }
    }

    private companion object {
        /**
         * The longest shutdown waits for a starting controller before cancelling its scope.
         */
        const val STARTUP_SHUTDOWN_WAIT_MS = 2000L
    }
}
