package com.solvetix.tv.games.blankies

import com.solvetix.tv.game.OutroReveal
import com.solvetix.tv.game.SubgameContext
import com.solvetix.tv.game.SubgameController
import com.solvetix.tv.state.Player
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonElement

/**
 * Blankies: each round shows a fill-in-the-blank prompt, players submit an answer on their phone,
 * then vote on the ballot of answers.
 *
 *     Submit ─► Frozen ─► Vote ─► Reveal
 *
 * Players who were not in the starting roster wait on a status screen until the next game.
 * Phones with nothing round-specific to show get `phoneScreen`.
 */
class BlankiesController : SubgameController {

    private enum class Phase { SUBMIT, FROZEN, VOTE, REVEAL }

    private lateinit var ctx: SubgameContext
    private lateinit var _screen: MutableStateFlow<ScreenState>

    private lateinit var initialRoster: List<Player>

    private val outroReveal = OutroReveal()
    @Volatile private var outroPhones: Map<String, JsonElement> = emptyMap()
    private val dropped: MutableSet<String> = mutableSetOf()
    private val roundLock = Mutex()
    @Volatile private lateinit var phoneScreen: JsonElement
    private val screenNo = AtomicInteger()

    private var currentRound: RoundState? = null
    private var gameJob: Job? = null

    override suspend fun onPlayerRejoined(playerId: String) {
        // Resend if the screen changed while the snapshot was being sent.
        while (true) {
            // If the screen changes while the snapshot is being sent, the player may have been
            // sent an outdated screen, so the snapshot is sent again.
            val genBefore = screenNo.get()
            snapshotOnce(playerId)
            if (screenNo.get() == genBefore) break
        }
    }

    private suspend fun snapshotOnce(playerId: String) {
        roundLock.withLock {
            // A returning player from the starting roster counts as active again, so the tallies
            // are recomputed. Players outside the roster stay on the status screen.
            if (initialRoster.any { it.id == playerId } && dropped.remove(playerId)) {
                publishCountsLocked()
            }
            val out = outroPhones[playerId]
            // The outro screen takes priority over anything round-specific.
            if (out != null) { ctx.sendTo(playerId, outroReveal.message(out)); return }
            val round = currentRound
            // Rounds up to whole seconds, so 1001 ms left shows 2 and 1000 ms shows 1. The value
            // is clamped to 0 once the deadline has passed, and is 0 when there is no round.
            val secs = if (round != null) ((round.deadlineMs - ctx.nowMillis() + 999) / 1000).toInt().coerceAtLeast(0) else 0
            val payload: BlankiesPayload? = when {
                initialRoster.none { it.id == playerId } || playerId in dropped ->
                    BlankiesPayload.Status("ur in from the next game. watch the tv.")
                round == null -> null
                round.phase == Phase.SUBMIT -> BlankiesPayload.SubmitOpen(
                    round.roundNo, round.prompt, remainingSeconds = secs, maxLen = 80,
                    myDraft = round.submissions[playerId],
                )
                round.phase == Phase.VOTE -> {
                    val ballot = round.ballot.values.map { BlankiesPayload.BallotEntry(it.entryId, it.text) }
                    val mine = round.ballot.values.firstOrNull { it.authorId == playerId }
                    BlankiesPayload.VoteOpen(
                        round.roundNo, round.prompt, remainingSeconds = secs,
                        ballot = ballot, myEntryId = mine?.entryId,
                        myVote = round.votes[playerId],
                    )
                }
                round.phase == Phase.FROZEN -> BlankiesPayload.Status("answers in. eyes on the tv.")
                else -> null
            }
            if (round != null && (payload is BlankiesPayload.SubmitOpen || payload is BlankiesPayload.VoteOpen)) {
                // Records which phase this player was shown an open submit or vote screen in.
                round.opened.add(round.phase to playerId)
            }
            // Any case without a round-specific payload falls back to phoneScreen.
            ctx.sendTo(playerId, payload?.let { wireJson.encodeToJsonElement(BlankiesPayload.serializer(), it) } ?: phoneScreen)
        }
    }

    /**
     * The caller must hold roundLock. Only active players count, so answers and votes from players
     * who left drop out of both numbers.
     */
    private fun publishCountsLocked() {
        val round = currentRound ?: return
        val active = snapshotActiveRoster().map { it.id }.toSet()
        _screen.update { st ->
            when (st) {
                is ScreenState.Submit -> st.copy(
                    submitted = round.submissions.keys.count { it in active },
                    total = active.size,
                )
                is ScreenState.Vote -> st.copy(
                    submitted = round.votes.keys.count { it in active },
                    total = active.size,
                )
                else -> st
            }
        }
    }

    override suspend fun onPlayerLeft(playerId: String) {
        roundLock.withLock { dropped.add(playerId); publishCountsLocked() }
    }

    override suspend fun onEnd() {
        gameJob?.cancel()
    }
}
