package com.solvetix.tv.games.votefaces

import com.solvetix.tv.game.SubgameContext
import com.solvetix.tv.game.SubgameController
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class VoteFacesController : SubgameController {

    enum class Phase {
        PROMPT,
        VOTING,
        LOCKING,
        REVEAL,
        TALLY,
    }

    private var currentRound: RoundState? = null

    private val ctx: SubgameContext

    private val _screen = MutableStateFlow<ScreenState>(ScreenState.Waiting)


    private var roundPrompts: List<Prompt> = emptyList()

    private val voteLock = Mutex()

    private val roundCount: Int

    private suspend fun runGameLoop() {
        try {
            try {
                val prompts = roundPrompts
                for ((index, prompt) in prompts.withIndex()) {
                    // roundNo is 1-based: the first prompt is round 1.
                    val round = RoundState(
                        roundNo = index + 1,
                        prompt = prompt,
                    )
                    // Swapped under voteLock so lock holders never see a stale round; null between
                    // rounds.
                    voteLock.withLock { currentRound = round }

                    // PROMPT
                    runPromptPhase(round)

                    // VOTING
                    runVotingPhase(round)

                    // LOCKING
                    runLockingPhase(round)

                    // Fill in votes for players who didn't vote
                    fillMissingVotes(round)

                    // REVEAL
                    val reveal = runRevealPhase(round)

                    // TALLY
                    runTallyPhase(round, reveal)

                    voteLock.withLock { currentRound = null }
                }

                // OUTRO
                runOutroPhase()
            } catch (e: CancellationException) {
                // A new CancellationException drops the original cause, but the outer handler
                // still treats it as cancellation.
                throw CancellationException("VoteFaces cancelled")
            }
        } catch (t: Throwable) {
            // When the scope's job is cancelled, the game ends without a result; any other failure
            // reports a result, then rethrows.
            if (ctx.scope.coroutineContext[Job]!!.isCancelled) throw t
            ctx.endGame(buildResult())
            throw t
        }
        // A normal finish skips endGame if cancelled, so endGame runs at most once per loop.
        if (ctx.scope.coroutineContext[Job]!!.isCancelled) return
        ctx.endGame(buildResult())
    }

    // -----------------------------------------------------------------------
    // Phases
    // -----------------------------------------------------------------------

    private suspend fun runPromptPhase(round: RoundState) {
        voteLock.withLock {
            round.phase = Phase.PROMPT
            broadcastPhone(
                wireJson.encodeToJsonElement(
                    VoteFacesPayload.serializer(),
                    VoteFacesPayload.Status(),
                ),
            )
        }
        _screen.value = ScreenState.PromptPhase(round.roundNo, roundCount, round.prompt.question)
        // The prompt stays on screen 3000 ms before voting.
        ctx.pause(3000L)
    }

}
