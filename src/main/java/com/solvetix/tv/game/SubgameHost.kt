package com.solvetix.tv.game

import com.solvetix.tv.net.WireMessage
import com.solvetix.tv.state.Player

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

// Caps on waiting calls: overall and per player.
internal const val MAX_WAITING_CALLS = 512
internal const val MAX_WAITING_PER_PLAYER = 48

/**
 * Owns running games, each on its own coroutine scope.
 */
class SubgameHost(
    private val scope: CoroutineScope,
    /** (envelopeJson, targetPhoneId) -> delivered. Routes subgame->client binary Frames. */
    private val sendBinary: (String, String) -> Boolean,
    /** Sends a JSON text protocol message to every connected client (GAME_END etc.). */
    private val broadcastText: suspend (String) -> Unit,
    /** Encodes a wire message as JSON text. */
    private val encodeWire: (WireMessage) -> String,
) {

    private val runs = mutableMapOf<String, RunRecord>() // subgameId -> record
    private var reapTicker: Job? = null

    // ---- Queries -----------------------------------------------------------

    fun isPlaying(subgameId: String): Boolean = runs.containsKey(subgameId)

    /** Code -> one PlayerPayload per requested id (absent id => empty payload of that type). */
    fun emitViewFlow(subgameId: String, type: String, ids: List<String>): SharedFlow<Map<String, PlayerPayload>>? =
        runs[subgameId]?.let { rec ->
            rec.controller.emitView(type, ids).shareIn(scope, SharingStarted.WhileSubscribed(3000), replay = 1)
        }

    /** Forwards subgame->SubgameHost Binary Frames ([Transport.controlFrames]); returns games claimed. */
    fun forwardFrame(rawEnvelopeJson: String): Set<String> {
        // Runs whose sendBinary returned false are left out, so an unmatched or undelivered frame
        // yields an empty set.
        val delivered = mutableSetOf<String>()
        runsByCode(rawEnvelopeJson)
            .filter { sendBinary(rawEnvelopeJson, it.game.phoneId) }
            .mapTo(delivered) { it.subgameId }
        return delivered
    }

    // ---- Lifecycle ---------------------------------------------------------

    /**
     * Deploy [game] and start its controller with [players] on the run's scope. After a
     * successful start every player is looked up once; a failed start ends the run again.
     */
    suspend fun startGameFor(game: GameManifest, players: List<Player>): GameController? {
        var record = openRun(game)
        var roster = players
        // Launched on the host scope so the caller waits at most 2000 ms in awaitStartedForRun
        // rather than on onStart itself.
        scope.launch {
            // An exception from onStart is swallowed here; startedOk then stays false and the run
            // is ended below.
            runCatching {
                withContext(record.scope.coroutineContext) {
                    // Same lock as onEnd in shutdown, so controller callbacks never overlap.
                    record.callbackMutex.withLock {
                        record.controller.onStart(roster)
                        // Only set once onStart returned without throwing.
                        record.startedOk.set(true)
                    }
                }
            }
            // Completed on both outcomes so waiters on started are released even when onStart
            // threw.
            record.started.complete(Unit)
            if (record.startedOk.get()) {
                // Runs after the lock is released.
                for (player in roster) look(record, player.id)
            } else {
                endInternal(record)
            }
        }
        return awaitStartedForRun(game.runId, 2000L)
    }

    /**
     * Stop [record] for good: best-effort GameEnd, wait up to 2s for it to stop, fire
     * onEnd (if start succeeded), then cancel the run scope.
     */
    fun shutdown(record: RunRecord) {
        scope.launch {
            // NonCancellable so a cancelled caller can't stop this halfway and leave the run scope alive.
            withContext(NonCancellable) {
                // Failure to broadcast must not skip onEnd or the scope cancel.
                runCatching { broadcastText(encodeWire(WireMessage.GameEnd(record.game.phoneId, record.runId))) }
                // A timeout is ignored: after 2000 ms the run proceeds to onEnd and cancel
                // regardless.
                withTimeoutOrNull(2000L) { awaitStopped(record) }
                // onEnd fires only if onStart succeeded.
                if (record.startedOk.get()) {
                    runCatching { record.callbackMutex.withLock { record.controller.onEnd() } }
                }
                // Cancelled last so onEnd still runs inside a live run scope.
                record.scope.cancel()
            }
        }
    }

    protected fun finalize() {
        reapTicker?.cancel()
    }
}
