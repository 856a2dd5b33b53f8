package com.solvetix.tv.games.votefaces

import com.solvetix.tv.game.OutroReveal
import com.solvetix.tv.game.SubgameContext
import com.solvetix.tv.game.SubgameController
import com.solvetix.tv.state.Player
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlin.jvm.Volatile

class VoteFacesController(
    private val ctx: SubgameContext,
    private val outroReveal: OutroReveal,
    // Players who left; on reconnect they get the Status screen instead of a snapshot.
    private val dropped: MutableSet<String>,
    private val voteLock: Mutex,
    private val roundCount: Int,
) : SubgameController {
    enum class Phase { PROMPT, VOTING, LOCKING, REVEAL, TALLY }

    private var gameJob: Job? = null
    private var initialRoster: List<Player> = emptyList()
    private var currentRound: RoundState? = null

    // The outro reveal payload keyed by recipient.
    @Volatile
    private var outroPhones: Map<String, JsonElement> = emptyMap()
    // The screen sent on reconnect outside VOTING.
    @Volatile
    private var phoneScreen: JsonElement? = null

    // Reconnect screen. Anyone who dropped (or never joined) gets the
    // "in from next game" Status instead of a snapshot, even if they're
    // still in the roster.
    private suspend fun snapshotOnceLocked(playerId: String, voteReset: Boolean) {
        // A phone with an outro reveal gets that first.
        outroPhones[playerId]?.let { ctx.sendTo(playerId, outroReveal.message(it)); return }

        val round = currentRound
        val inRoster = initialRoster.any { it.id == playerId }
        if (!inRoster || playerId in dropped) {
            ctx.sendTo(playerId, wireJson.encodeToJsonElement<VoteFacesPayload>(
                VoteFacesPayload.Status("ur in from the next game. watch the tv.")
            ))
            return
        }
        // With no current round the phase is null and the phone gets phoneScreen.
        when (round?.phase) {
            Phase.VOTING -> {
                // endsInSeconds rounds up: 1500 ms left gives 2, 1 ms gives 1, and a passed
                // deadline gives 0 rather than a negative count.
                ctx.sendTo(playerId, wireJson.encodeToJsonElement<VoteFacesPayload>(
                    VoteFacesPayload.PromptRound(
                        roundNo = round.roundNo,
                        totalRounds = roundCount,
                        question = round.prompt.question,
                        candidates = snapshotActiveVoters().map { VoterBrief(it.id, it.name, it.colorIndex, it.avatarUrl) },
                        endsInSeconds = ((round.deadlineMs - ctx.nowMillis() + 999) / 1000).toInt().coerceAtLeast(0),
                        committedTo = round.votes[playerId],
                        allowVoteReset = voteReset,
                    )
                ))
            }
            else -> {
                // Outside VOTING the phone gets the current phone screen.
                ctx.sendTo(playerId, phoneScreen)
            }
        }
    }

    override suspend fun onPlayerLeft(playerId: String) {
        voteLock.withLock {
            // Marked dropped whatever the phase, so a later reconnect gets the Status screen even
            // mid-round.
            dropped.add(playerId)
            val round = currentRound
            if (round != null &&
                (round.phase == Phase.PROMPT || round.phase == Phase.VOTING || round.phase == Phase.LOCKING)
            ) {
                // The leaver's own vote and any votes cast for them are removed.
                val vacated = round.votes.filterValues { it == playerId }.keys
                // vacated is taken before these removals; afterwards no entry would still name the
                // leaver.
                round.votes.remove(playerId)
                round.votes.entries.removeAll { it.value == playerId }
                // Published after both removals, so the count drops by the leaver's vote and every
                // vote cast for them.
                publishVotedCountLocked(round.votes.size)
                // Voters whose pick was the leaver may vote again.
                if (round.phase == Phase.VOTING) {
                    // Every active voter is resent the screen, but only those whose pick was the
                    // leaver get voteReset.
                    for (p in snapshotActiveVoters()) sendSnapshotLocked(p.id, voteReset = p.id in vacated)
                }
            }
        }
    }

    override suspend fun onEnd() {
        // Does nothing when no game job was started.
        gameJob?.cancel()
    }
}
