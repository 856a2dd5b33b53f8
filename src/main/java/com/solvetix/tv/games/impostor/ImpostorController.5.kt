package com.solvetix.tv.games.impostor

import com.solvetix.tv.game.SubgameContext
import com.solvetix.tv.game.SubgameController
import com.solvetix.tv.state.Player
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonElement

// This file shows part of the class ImpostorController: the intro, observe and voting
// phase runners, which lock the vote, publish screen state and broadcast to phones.
// Members used here but declared in other parts of the class:
//   private suspend fun broadcastPhone(payload: JsonElement)
//   private fun snapshotActiveVoters(): List<Player>
//   class RoundState
//   interface ScreenState
class ImpostorController(
    private val ctx: SubgameContext,
    private val observeMs: Long
) : SubgameController {

    private val _screen = MutableStateFlow<ScreenState>(ScreenState.Idle)

    // ── Phase plumbing ───────────────────────────────────────────────────────

    enum class Phase { INTRO, OBSERVE, VOTING, REVEAL }

    /** Tasks for this game; the round count shown to players is its size. */
    private var tasksForGame: List<Task> = emptyList()

    /** Guards round state that is shared between coroutines. */
    internal val voteLock = Mutex()

    // ── Phase runners ────────────────────────────────────────────────────────

    internal suspend fun runIntroPhase(round: RoundState) {
        voteLock.withLock {
            round.phase = Phase.INTRO
            // Phones get a status prompt while the TV runs the intro.
            // Task assignments are held back until OBSERVE.
            broadcastPhone(
                wireJson.encodeToJsonElement(
                    ImpostorPayload.serializer(),
                    ImpostorPayload.Status()
                )
            )
        }
        _screen.value = ScreenState.IntroRound(
            roundNo = round.roundNo,
            totalRounds = tasksForGame.size
        )
        ctx.pause(REVEAL_INTRO_MS)
    }

    internal suspend fun runObservePhase(round: RoundState) {
        // Phase, deadline and voter list are taken together under the lock. The sends below use
        // this snapshot even if players leave meanwhile.
        val active: List<Player> = voteLock.withLock {
            round.phase = Phase.OBSERVE
            // The deadline is fixed before the private sends, so time spent sending counts against
            // the observe window.
            round.deadlineMs = ctx.nowMillis() + observeMs
            snapshotActiveVoters()
        }
        // Truncates, so with observeMs of 2500 the first message says 2 while the first tick
        // rounds up to 3 and is sent at once.
        val initialSecondsLeft = (observeMs / 1000).toInt()
        // Send each player their assignment privately: the impostor gets
        // a TaskAssignment with the round's task, everyone else a WatchBrief.
        for (player in active) {
            val payload = if (player.id == round.impostorId) {
                ImpostorPayload.TaskAssignment(
                    roundNo = round.roundNo,
                    totalRounds = tasksForGame.size,
                    secondsLeft = initialSecondsLeft,
                    task = round.task.instruction
                )
            } else {
                ImpostorPayload.WatchBrief(
                    roundNo = round.roundNo,
                    totalRounds = tasksForGame.size,
                    secondsLeft = initialSecondsLeft
                )
            }
            ctx.sendTo(
                player.id,
                wireJson.encodeToJsonElement(ImpostorPayload.serializer(), payload)
            )
        }
        _screen.value = ScreenState.ObservePhase(
            roundNo = round.roundNo,
            totalRounds = tasksForGame.size,
            secondsLeft = initialSecondsLeft
        )

        // Tick: push the remaining-seconds number to the TV and the phones
        // whenever it changes, until the deadline passes.
        var lastSecondsLeft = initialSecondsLeft
        while (true) {
            val now = ctx.nowMillis()
            val remaining = round.deadlineMs - now
            // A zero or negative observeMs exits here without any tick.
            if (remaining <= 0) break

            // Rounds up so the display never reads 0 while time remains: 1 ms left shows 1, 1000
            // shows 1, 1001 shows 2.
            val secondsLeft = ((remaining + 999) / 1000).toInt()
            if (secondsLeft != lastSecondsLeft) {
                // Only a screen still in ObservePhase is changed, so a later phase's screen is
                // never overwritten.
                _screen.update { current ->
                    if (current is ScreenState.ObservePhase) current.copy(secondsLeft = secondsLeft) else current
                }
                broadcastPhone(
                    wireJson.encodeToJsonElement(
                        ImpostorPayload.serializer(),
                        ImpostorPayload.ObserveTick(secondsLeft = secondsLeft)
                    )
                )
                lastSecondsLeft = secondsLeft
            }
            ctx.pause(250)
        }
    }

    internal suspend fun runVotingPhase(round: RoundState) {
        // Matches the 20 s deadline below. A first pass with 20 000 ms left rounds to 20 and sends
        // no tick; the first tick carries 19.
        var lastSecondsLeft = 20
        voteLock.withLock {
            round.phase = Phase.VOTING
            round.deadlineMs = ctx.nowMillis() + 20_000L
            val voterList = snapshotActiveVoters()
            val voters = voterList.map {
                VoterBrief(it.id, it.name, it.colorIndex, it.avatarUrl)
            }
            _screen.value = ScreenState.VotingPhase(
                roundNo = round.roundNo,
                totalRounds = tasksForGame.size,
                voters = voters,
                submittedCount = round.accusations.size,
                secondsLeft = lastSecondsLeft
            )
            broadcastPhone(
                wireJson.encodeToJsonElement(
                    ImpostorPayload.serializer(),
                    ImpostorPayload.VoteStart(
                        roundNo = round.roundNo,
                        totalRounds = tasksForGame.size,
                        voters = voters,
                        secondsLeft = lastSecondsLeft
                    )
                )
            )
        }
        // Poll until the deadline hits OR every active player has accused
        // someone, then return so the round can resolve.
        while (true) {
            val now = ctx.nowMillis()
            val remaining = round.deadlineMs - now
            if (remaining <= 0) break

            val secondsLeft = ((remaining + 999) / 1000).toInt()
            // The lock covers only the reads. Broadcasting happens outside it so accusations are
            // not blocked.
            val allVoted = voteLock.withLock {
                val active = snapshotActiveVoters().map { it.id }.toSet()
                val count = round.accusations.size
                // With zero or one active voter there is no one to wait for, so voting ends at
                // once. Accusations from players no longer active do not block the end.
                val voted = active.size <= 1 || active.all { round.accusations.containsKey(it) }
                Pair(count, voted)
            }
            val (submittedCount, everyoneVoted) = allVoted

            // VoteTick goes out only when the second changes, so phones see a new submitted count
            // at most once per second.
            if (secondsLeft != lastSecondsLeft) {
                broadcastPhone(
                    wireJson.encodeToJsonElement(
                        ImpostorPayload.serializer(),
                        ImpostorPayload.VoteTick(secondsLeft, submittedCount)
                    )
                )
                lastSecondsLeft = secondsLeft
            }

            // Runs on every pass, but only while the screen is still VotingPhase.
            _screen.update { current ->
                if (current is ScreenState.VotingPhase) {
                    current.copy(secondsLeft = secondsLeft)
                } else current
            }
            if (everyoneVoted) break
            ctx.pause(250)
        }
    }

    companion object {
        private const val REVEAL_INTRO_MS = 3_000L
    }
}
