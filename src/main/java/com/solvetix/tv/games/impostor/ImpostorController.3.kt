package com.solvetix.tv.games.impostor

import com.solvetix.tv.game.OutroReveal
import com.solvetix.tv.game.SubgameContext
import com.solvetix.tv.game.SubgameController
import com.solvetix.tv.state.Player
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonElement

/**
 * one game of hidden impostor: phones + the game job.
 * phone sends are private via [ctx.sendTo].
 */
class ImpostorController : SubgameController {

    enum class Phase { INTRO, OBSERVE, VOTING, REVEAL }

    private lateinit var ctx: SubgameContext

    // the seated roster at start; latecomers/reconnects aren't originally
    // seated, so they always get a "next game" watch message
    private lateinit var initialRoster: List<Player>
    private lateinit var tasksForGame: List<Task>
    private lateinit var dropped: MutableSet<String>

    // voteLock guards: currentRound + every RoundState field + dropped +
    // outroPhones, via voteLock.withLock.
    private lateinit var voteLock: Mutex
    private var currentRound: RoundState? = null
    private lateinit var outroReveal: OutroReveal
    @Volatile private var outroPhones: Map<String, JsonElement> = emptyMap()

    private var gameJob: Job? = null
    private var roundJob: Job? = null

    /** the last phone payload we sent — re-sent on reconnect/latecomer join. */
    @Volatile private var phoneScreen: JsonElement? = null

    override fun displayName() = "hidden impostor"

    /**
     * one attempt to send playerId the phone screen for the current state
     * (e.g. a reconnect): their outro reveal if there is one, otherwise the
     * screen for the current round's phase.
     */
    private suspend fun snapshotOnceLocked(playerId: String, voteReset: Boolean) {
        // an outro reveal wins over any round state, so a reconnect after the game gets its own
        // reveal.
        outroPhones[playerId]?.let {
            ctx.sendTo(playerId, outroReveal.message(it))
            return
        }
        val round = currentRound
        // seconds left, rounded up: 1001ms remaining shows 2 and 1000ms shows 1; a passed deadline
        // shows 0, as does having no round.
        val rem = if (round != null) ((round.deadlineMs - ctx.nowMillis() + 999) / 1000).toInt().coerceAtLeast(0) else 0

        val msg: ImpostorPayload? = when {
            // not seated this game, or dropped this game (incl. auto-voided):
            // status only, never an interactive roster
            initialRoster.none { it.id == playerId } || playerId in dropped ->
                ImpostorPayload.Status("ur in from the next game. watch the tv.")
            round?.voided == true ->
                ImpostorPayload.Status("round void. ur back for the next round.")
            round?.phase == Phase.OBSERVE -> if (playerId == round.impostorId) {
                ImpostorPayload.TaskAssignment(round.roundNo, tasksForGame.size, round.task.instruction, rem)
            } else ImpostorPayload.WatchBrief(round.roundNo, tasksForGame.size, rem)
            round?.phase == Phase.VOTING -> {
                val roster = snapshotActiveVoters().map {
                    VoterBrief(it.id, it.name, it.colorIndex, it.avatarUrl)
                }
                ImpostorPayload.VoteStart(round.roundNo, tasksForGame.size, roster, rem, round.accusations[playerId], voteReset)
            }
            else -> null // INTRO/REVEAL, or no round yet: no specific room
        }
        // with no phase-specific payload, the last sent screen is repeated.
        ctx.sendTo(playerId, if (msg != null) wireJson.encodeToJsonElement(ImpostorPayload.serializer(), msg) ?: phoneScreen else phoneScreen)
    }

    /**
     * main attempt + exactly one retry after 50ms, as a unit.
     */
    private suspend fun sendSnapshotLocked(playerId: String, voteReset: Boolean) {
        snapshotOnceLocked(playerId, voteReset)
        // both attempts share the caller's hold on voteLock, so no state change can land between
        // them.
        delay(50)
        snapshotOnceLocked(playerId, voteReset)
    }

    /**
     * a player left. in a voting round, re-push every active voter's vote
     * screen, flagging a reset for those whose vote was on the leaver. if it
     * was the impostor or fewer than 3 active voters remain, the round is
     * voided. at REVEAL: recorded only; the leave can't change the board.
     */
    override suspend fun onPlayerLeft(playerId: String) {
        voteLock.withLock {
            // recorded even with no round yet, so later snapshots show this player the watch
            // status.
            dropped += playerId
            val round = currentRound ?: return
            // taken before the removals below, otherwise the reset flags sent at the end would
            // find no vote on the leaver.
            val queued = round.accusations.filterValues { it == playerId }.keys
            if (round.phase != Phase.REVEAL) {
                // drop the leaver's own vote and every vote cast on them
                round.accusations.remove(playerId)
                round.accusations.entries.removeAll { it.value == playerId }
                // published after both removals, so the count only covers votes still standing.
                publishVotedCountLocked(round.accusations.size)
            }
            // a round already at REVEAL, or already settled, can't be cut
            // short by the roster changing, so it gets no void
            if (round.phase != Phase.REVEAL && !round.settled &&
                (playerId == round.impostorId || snapshotActiveVoters().size < 3)
            ) {
                round.voided = true
                // moving to REVEAL and returning skips the vote re-push; phones asking for a
                // snapshot then get the void status.
                round.phase = Phase.REVEAL
                roundJob?.cancel()
                return
            }
            if (round.phase == Phase.VOTING) {
                // runs under voteLock, and each send waits 50ms between its two attempts, so with
                // 5 voters the lock is held for at least 250ms.
                snapshotActiveVoters().forEach { sendSnapshotLocked(it.id, it.id in queued) }
            }
        }
    }

    override suspend fun onEnd() { gameJob?.cancel() }
}
