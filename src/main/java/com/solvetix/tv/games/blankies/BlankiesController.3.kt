package com.solvetix.tv.games.blankies

import com.solvetix.tv.game.SubgameContext
import com.solvetix.tv.game.SubgameController
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// This file shows one part of the class BlankiesController. This part holds the main game loop,
// which runs each round in turn, records scores, and finishes the game with its result.
// Members used here that are declared in other parts:
//   private suspend fun runSubmitPhase(round: RoundState)
//   private suspend fun freezeBallot(round: RoundState): List<BallotLine>
//   private suspend fun runVotePhase(round: RoundState, ballot: List<BallotLine>)
//   private suspend fun runRevealPhase(round: RoundState, ballot: List<BallotLine>)
//   private suspend fun runOutroPhase()
//   private suspend fun buildResult(): GameResult
//   class RoundState(roundNumber: Int, prompt: String)
class BlankiesController(
    private val ctx: SubgameContext,
) : SubgameController {

    private var currentRound: RoundState? = null
    private val scores = mutableMapOf<String, Int>()
    private val history = mutableListOf<Map<String, Int>>()

    /** Prompts for this game, played in order. */
    private var promptsForGame: List<String> = emptyList()

    /** Guards changes to [currentRound]. */
    private val roundLock = Mutex()

    /**
     * Main loop. Plays every prompt as a round, then the outro, and ends the
     * game with its result. If the loop fails, the game is still ended with a
     * result unless the job itself was cancelled, and the failure is rethrown;
     * a cancellation is rethrown as a new CancellationException.
     */
    private suspend fun runGameLoop() {
        try {
            try {
                // With no prompts, no round runs and the outro starts at once.
                for ((index, prompt) in promptsForGame.withIndex()) {
                    // Round numbers start at 1, so index 2 is round 3.
                    val round = RoundState(index + 1, prompt)
                    roundLock.withLock { currentRound = round }

                    runSubmitPhase(round)

                    val ballot = freezeBallot(round)
                    if (ballot.isEmpty()) {
                        // Nothing to vote on: skip vote and reveal, but still
                        // record the scores for this round.
                        history.add(scores.toMap())
                        // Cleared here because continue skips the clear at the end of the loop
                        // body.
                        roundLock.withLock { currentRound = null }
                        continue
                    }
                    runVotePhase(round, ballot)
                    runRevealPhase(round, ballot)
                    roundLock.withLock { currentRound = null }
                }

                runOutroPhase()
            } catch (ce: CancellationException) {
                // The outer catch also receives this new exception, so a cancellation reaches the
                // job check below before it is rethrown.
                throw CancellationException("Blankies cancelled")
            }
        } catch (t: Throwable) {
            // If the scope's job is cancelled, the game is not ended and the failure just
            // propagates. Otherwise the result is reported before rethrowing.
            if (ctx.scope.coroutineContext[Job]!!.isCancelled) throw t
            ctx.endGame(buildResult())
            throw t
        }

        // If the job was cancelled by the time the loop finished, the game is not ended.
        if (ctx.scope.coroutineContext[Job]!!.isCancelled) return
        ctx.endGame(buildResult())
    }
}
