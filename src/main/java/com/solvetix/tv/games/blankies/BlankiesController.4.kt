package com.solvetix.tv.games.blankies

import com.solvetix.tv.game.SubgameContext
import com.solvetix.tv.game.SubgameController
import com.solvetix.tv.state.Player
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.random.Random

/**
 * Server-side controller for Blankies, run through the [SubgameController] interface.
 */
internal class BlankiesController(
    private val ctx: SubgameContext,
    private var promptsForGame: List<String>,
    private val rng: Random,
    private val _screen: MutableStateFlow<ScreenState>,
    /** Guards the current round's state. */
    private val roundLock: Mutex,
) : SubgameController {

    private enum class Phase { SUBMIT, FROZEN, VOTE, REVEAL }

    /** Submit phase; deadline 25 s, polled every 200 ms. */
    private suspend fun runSubmitPhase(round: RoundState) {
        val active: List<Player>
        roundLock.withLock {
            round.phase = Phase.SUBMIT
            round.deadlineMs = ctx.nowMillis() + 25_000L
            round.lastSecondsLeft = 25
            active = snapshotActiveRoster()
            _screen.value =
                ScreenState.Submit(
                    round.roundNo,
                    promptsForGame.size,
                    round.prompt,
                    0,
                    active.size,
                    25,
                )
        }

        var opened = 25
        active.forEach { p ->
            roundLock.withLock {
                // Once the phase has moved on, later players get no open message.
                if (round.phase != Phase.SUBMIT) return@forEach
                // add is false for a repeat, so each player is opened at most once per round.
                if (round.opened.add(Phase.SUBMIT to p.id)) {
                    val msg = BlankiesPayload.SubmitOpen(round.roundNo, round.prompt, opened, 80)
                    ctx.sendTo(p.id, wireJson.encodeToJsonElement(BlankiesPayload.serializer(), msg))
                }
            }
        }

        while (true) {
            val remaining = round.deadlineMs - ctx.nowMillis()
            if (remaining <= 0) break
            // Ceiling division, so a partial second counts as a whole one. For example, 24,001 ms
            // gives 25 and 1 ms gives 1. It never gives 0, because the loop breaks first.
            val secondsLeft = ((remaining + 999) / 1000).toInt()

            val (submitted, allIn, presence) =
                roundLock.withLock {
                    round.lastSecondsLeft = secondsLeft
                    // Roster-scoped: stale/late submitters must not
                    // count toward this round's progress.
                    val roster = snapshotActiveRoster()
                    val rosterIds = roster.map { it.id }.toSet()
                    val rosterSubmissionCount = round.submissions.keys.count { it in rosterIds }
                    // An empty roster never counts as all in, so it waits out the full deadline.
                    val allIn = rosterIds.isNotEmpty() && rosterIds.all { it in round.submissions }
                    Triple(
                        rosterSubmissionCount,
                        allIn,
                        roster.associate { it.id to (it.id in round.submissions) },
                    )
                }

            // Ticks go out only when the whole-second value changes. On the first pass it still
            // equals 25, already on screen, so nothing is sent.
            if (secondsLeft != opened) {
                _screen.update {
                    if (it is ScreenState.Submit) {
                        it.copy(submitted = submitted, secondsLeft = secondsLeft)
                    } else {
                        it
                    }
                }
                presence.forEach { (pid, done) ->
                    val msg = BlankiesPayload.SubmitTick(round.roundNo, secondsLeft, done)
                    ctx.sendTo(pid, wireJson.encodeToJsonElement(BlankiesPayload.serializer(), msg))
                }
            }
            // Checked after the broadcast, so the final counts reach the screen and players before
            // leaving early.
            if (allIn) break

            opened = secondsLeft
            ctx.pause(200)
        }
    }

    /** Freezes the roster's submissions into a shuffled ballot. */
    private suspend fun freezeBallot(round: RoundState): List<BallotLine> =
        roundLock.withLock {
            round.phase = Phase.FROZEN
            val rosterIds = snapshotActiveRoster().map { it.id }.toSet()
            val anointed = round.submissions.entries.filter { it.key in rosterIds }
            val lines =
                anointed.map { (submitterId, line) ->
                    BallotLine(UUID.randomUUID().toString(), submitterId, line)
                }
            val shuffled = lines.shuffled(rng)
            // Replaces any earlier ballot rather than merging into it.
            round.ballot.clear()
            shuffled.forEach { round.ballot[it.entryId] = it }
            shuffled
        }
}
