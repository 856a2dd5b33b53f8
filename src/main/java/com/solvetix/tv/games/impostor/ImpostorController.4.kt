package com.solvetix.tv.games.impostor

import com.solvetix.tv.audio.Sfx
import com.solvetix.tv.game.SubgameContext
import com.solvetix.tv.game.SubgameController
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ImpostorController(private val ctx: SubgameContext) : SubgameController {

    /** Phase of a round. */
    enum class Phase { INTRO, OBSERVE, VOTING, REVEAL }

    private val _screen = MutableStateFlow<ScreenState?>(null)
    private var currentRound: RoundState? = null
    private var previousImpostorId: String? = null

    /** Tasks for this game, run one per round by the game loop. */
    private var tasksForGame: List<Task> = emptyList()

    /** Players who have dropped from the game. */
    private val dropped: MutableSet<String> = mutableSetOf()

    /** Guards round state shared with the vote handlers. */
    private val voteLock = Mutex()

    // ---- Main loop --------------------------------------------------------

    private suspend fun runGameLoop() {
        var failure: Throwable? = null
        try {
            for ((idx, task) in tasksForGame.withIndex()) {
                // A null pick ends the loop early, skipping the remaining tasks but still running
                // the outro.
                val roundState = voteLock.withLock {
                    val impostor = pickImpostorForRound()
                    impostor?.let {
                        previousImpostorId = it
                        val state = RoundState(idx + 1, it, task)
                        currentRound = state
                        state
                    }
                } ?: break // no impostor could be picked

                // coroutineScope returns only after everything roundScope launched finishes, so
                // the void check sees the settled round.
                coroutineScope { roundScope(roundState) }

                // Check for void conditions after each round resolves.
                if (voteLock.withLock { roundState.voided }) {
                    Sfx.drumroll(false)
                    // Any void where the impostor has not dropped counts as too few faces.
                    val msg = if (voteLock.withLock { roundState.impostorId in dropped }) {
                        "impostor left. round void."
                    } else {
                        "too few faces. round void."
                    }
                    voteLock.withLock {
                        roundState.phase = Phase.REVEAL
                        _screen.value = ScreenState.Notice(msg)
                        broadcastPhone(
                            wireJson.encodeToJsonElement(
                                ImpostorPayload.serializer(),
                                ImpostorPayload.Status(msg)
                            )
                        )
                    }
                    ctx.pause(2_000)
                }
                // Cleared after every round, voided or not.
                voteLock.withLock { currentRound = null }
            }

            runOutroPhase()
        } catch (e: kotlinx.coroutines.CancellationException) {
            // Cancellation is held rather than thrown, so the scope check below runs first.
            failure = CancellationException("Impostor cancelled")
        } catch (e: Throwable) {
            failure = e
        }

        // If the context scope itself is cancelled, no result is built and endGame is skipped, but
        // any captured failure is still rethrown.
        val scopeCancelled = ctx.scope.coroutineContext[kotlinx.coroutines.Job]!!.isCancelled
        if (scopeCancelled) {
            failure?.let { throw it }
            return
        }

        // Runs after a normal finish and after errors alike, so the game ends with a result before
        // the failure propagates.
        val result = buildResult()
        ctx.endGame(result)
        failure?.let { throw it }
    }
}
