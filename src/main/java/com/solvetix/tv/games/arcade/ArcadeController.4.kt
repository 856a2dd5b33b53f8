package com.solvetix.tv.games.arcade

import com.solvetix.tv.game.SubgameContext
import com.solvetix.tv.game.SubgameController
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ArcadeController(private val ctx: SubgameContext) : SubgameController {

    private val lock = Mutex()
    private var games: List<MiniGame> = emptyList()
    private var round: RoundState? = null

    /**
     * Runs every mini-game in turn (intro, play, results), then the outro, and reports the
     * built result unless the scope's job was cancelled. On failure the result is still
     * reported before the error is rethrown.
     */
    private suspend fun runGame() {
        var caught: Throwable? = null
        try {
            games.forEachIndexed { i, g ->
                val roundNo = i + 1
                // Set and cleared under the lock; a phase that throws leaves it holding that
                // round.
                lock.withLock { round = RoundState(roundNo, g) }
                runIntro(roundNo = roundNo, game = g)
                runPlay(roundNo = roundNo, game = g)
                runResults(roundNo = roundNo, game = g)
                lock.withLock { round = null }
            }
            runOutro()
        } catch (e: CancellationException) {
            // Any cancellation is reported as the arcade being cancelled.
            caught = CancellationException("Arcade cancelled")
        } catch (t: Throwable) {
            caught = t
        }
        // Checks the scope's own job, not the caught error, so a cancelled scope never calls
        // endGame. The !! throws if the scope has no Job.
        val timedOut = ctx.scope.coroutineContext[Job]!!.isCancelled
        if (timedOut) {
            caught?.let { throw it }
            return
        }
        val result = buildResult()
        ctx.endGame(result)
        caught?.let { throw it }
    }

}
