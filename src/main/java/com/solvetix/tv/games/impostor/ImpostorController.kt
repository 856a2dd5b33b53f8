/*
 * Runs one game of Impostor Minute from the TV side. A coroutine loop takes each drawn task
 * through intro, observe, voting and reveal phases, then runs an outro and reports a GameResult.
 * Phone messages, leaves and rejoins arrive at the same time through the SubgameController
 * callbacks. They meet the loop on the current RoundState, the dropped set and the accusation map,
 * which change under voteLock. The TV renders a StateFlow of ScreenState while phones get JSON
 * payloads; screen-type broadcasts are remembered with a counter so a rejoining phone can be sent
 * the current screen. Scores build up in a map seeded in onStart and are ranked for the finale and
 * the result.
 */
package com.solvetix.tv.games.impostor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvetix.tv.audio.Sfx
import com.solvetix.tv.game.GameResult
import com.solvetix.tv.game.OutroReveal
import com.solvetix.tv.game.SubgameContext
import com.solvetix.tv.game.SubgameController
import com.solvetix.tv.state.Player
import com.solvetix.tv.ui.Backdrop
import com.solvetix.tv.ui.FinalBoard
import com.solvetix.tv.ui.FinaleStory
import com.solvetix.tv.ui.FinaleTimeline
import com.solvetix.tv.ui.FitText
import com.solvetix.tv.ui.GameStage
import com.solvetix.tv.ui.GameTimer
import com.solvetix.tv.ui.GameTitle
import com.solvetix.tv.ui.LocalDisplay
import com.solvetix.tv.ui.PhaseHeader
import com.solvetix.tv.ui.RevealPacing
import com.solvetix.tv.ui.ScreenPadH
import com.solvetix.tv.ui.ScreenPadV
import com.solvetix.tv.ui.SolvetixColors
import com.solvetix.tv.ui.TallyGrid
import com.solvetix.tv.ui.WaitingChips
import com.solvetix.tv.ui.finaleStory
import com.solvetix.tv.ui.nightLine
import java.security.SecureRandom
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

import kotlinx.serialization.json.Json

/**
 * Per-phase durations in milliseconds; the voting, reveal and outro values set the voting deadline
 * and the reveal and outro pauses.
 */
const val PHASE_MS_IMP_INTRO = 3_000L

const val PHASE_MS_IMP_OBSERVE = 45_000L

const val PHASE_MS_IMP_VOTING = 20_000L

const val PHASE_MS_IMP_REVEAL = 8_000L

const val PHASE_MS_IMP_OUTRO = 15_000L

/**
 * Round count used when the context sets none; it is how many tasks onStart requests, and the loop
 * plays at most that many rounds.
 */
const val IMPOSTOR_ROUND_COUNT = 3

/**
 * Shared codec for phone payloads; unknown keys are ignored, so a message with extra fields still
 * decodes instead of falling to onMessage's runCatching.
 */
internal val wireJson = Json { ignoreUnknownKeys = true }

/**
 * observeMs sets both the length of the observe phase and the countdown sent with each assignment.
 */
class ImpostorController constructor(
    private val ctx: SubgameContext,
    private val observeMs: Long = 45_000L,
) : SubgameController {

    /** Where the current round is. */
    enum class Phase { INTRO, OBSERVE, VOTING, REVEAL }

    /**
     * The round in play, or null before the first round and between rounds; assigned under
     * voteLock and read by the callbacks to decide what they may change.
     */
    private var currentRound: RoundState? = null
    /**
     * The game loop's job; onEnd cancels it, which runGameLoop turns into its cancellation path.
     */
    private var gameJob: Job? = null
    /** Who was impostor last round; left out of the next pick. */
    private var previousImpostorId: String? = null
    /**
     * Job of the running round body; set under voteLock in roundScope and cancelled by
     * onPlayerLeft when it voids the round, which ends that round early without ending the game.
     */
    internal var roundJob: Job? = null

    /**
     * Backing state for the TV; phases write whole states and ticks patch fields with update, so a
     * state from another phase is left untouched.
     */
    private val _screen = MutableStateFlow<ScreenState>(ScreenState.Intro)
    val screen: StateFlow<ScreenState> = _screen.asStateFlow()

    /** The players the game started with. Set in [onStart]. */
    private var initialRoster: List<Player> = emptyList()

    /** Score map keyed by player id. Every starting player is seeded with 0 in [onStart]. */
    internal val scores = mutableMapOf<String, Int>()
    /**
     * Score snapshots and per-round summaries, read by runOutroPhase when it builds the finale
     * story.
     */
    internal val scoreHistory = mutableListOf<Map<String, Int>>()

    internal val storyRounds = mutableListOf<ImpRound>()

    /**
     * Wraps the per-player outro payloads for phones using the context clock; begun in
     * runOutroPhase before any outro message is sent.
     */
    private val outroReveal = OutroReveal { ctx.nowMillis() }

    /**
     * Per-player outro payloads, empty until runOutroPhase fills them; once filled,
     * snapshotOnceLocked sends these in place of any round screen.
     */
    @Volatile private var outroPhones: Map<String, JsonElement> = emptyMap()

    /** Tasks drawn for this game from the content pool. Set in [onStart]. */
    private var tasksForGame: List<Task> = emptyList()

    /** Players dropped mid-game. Guarded by [voteLock]. */
    private val dropped = mutableSetOf<String>()

    /** Serializes accusations, drops and rejoins. */
    internal val voteLock = Mutex()

    /** RNG for the task draw and the impostor pick, seeded from [SecureRandom]. */
    private val replayRng = Random(SecureRandom().nextLong())

    /** The last phone screen broadcast; [screenNo] counts how many have been sent. */
    @Volatile private var phoneScreen: JsonElement =
        wireJson.encodeToJsonElement(ImpostorPayload.serializer(), ImpostorPayload.Status())
    /**
     * Bumped after phoneScreen is stored and again when the outro starts, so sendSnapshotLocked
     * can tell that the screen changed while it was sending.
     */
    private val screenNo = AtomicInteger()

    private suspend fun broadcastPhone(payload: JsonElement) {
        // The type field is read as its JSON text and stripped of quotes, so the string "status"
        // becomes status; a payload that is not an object or has no type gives null and is not
        // remembered.
        val type = (payload as? JsonObject)?.get("type")?.toString()?.trim('"')
        // Screen-type payloads are remembered so a rejoining phone can be shown the current screen.
        if (type in setOf("status", "votes_locked", "reveal", "round_reveal", "tally", "outro")) {
            // The payload is stored before the counter is bumped, so a snapshot loop that sees the
            // new count also sees the new screen.
            phoneScreen = payload
            screenNo.incrementAndGet()
        }
        // Every payload reaches the phones, whether or not it was remembered.
        ctx.broadcast(payload)
    }

    override suspend fun onStart(players: List<Player>) {
        // The roster is fixed here; onMessage, rejoins and snapshots treat anyone outside it as a
        // spectator.
        initialRoster = players
        for (player in players) {
            scores[player.id] = 0
        }
        // Requests the chosen round count of tasks, or IMPOSTOR_ROUND_COUNT when none is set,
        // drawn with the game RNG and keyed by instruction; tasksForGame.size is then the round
        // total shown on every screen.
        tasksForGame = ctx.drawContent(Tasks.pool(ctx.afterDark), ctx.rounds ?: IMPOSTOR_ROUND_COUNT, replayRng) { it.instruction }
        // The loop is launched last, after the roster, scores and tasks it reads are in place.
        gameJob = ctx.scope.launch { runGameLoop() }
    }

    /** Picks a random active voter other than last round's impostor, or null with fewer than 3 voters. */
    private fun pickImpostorForRound(): String? {
        // Only starting players who haven't dropped can be picked.
        val ids = snapshotActiveVoters().map { it.id }
        if (ids.size < 3) return null
        val previous = previousImpostorId
        // With at least three ids, leaving out the previous impostor still leaves two or more
        // candidates; if that player has dropped, the subtraction removes nothing. Example: ids A,
        // B, C with previous B picks A or C.
        return (if (previous != null && ids.size > 1) ids - previous else ids).random(replayRng)
    }

    override suspend fun onMessage(playerId: String, payload: JsonElement) {
        // Payloads that fail to decode become null and are ignored rather than thrown.
        val msg = runCatching {
            wireJson.decodeFromJsonElement(ImpostorPayload.serializer(), payload)
        }.getOrNull() ?: return
        // Only accusations are handled; every other phone message is dropped here.
        if (msg !is ImpostorPayload.Accuse) return
        // Roster and self-vote checks need no lock, since initialRoster is only assigned in
        // onStart.
        if (initialRoster.none { it.id == playerId }) return
        if (initialRoster.none { it.id == msg.targetId }) return
        if (msg.targetId == playerId) return
        voteLock.withLock {
            // Checks that depend on changing state run under the lock, so a drop or phase change
            // can't come between the check and the write.
            if (playerId in dropped) return
            if (msg.targetId in dropped) return
            val round = currentRound ?: return
            if (round.phase != Phase.VOTING) return
            // A vote tagged with another round number is discarded, so a late tap from the
            // previous round can't land in this one.
            if (msg.roundNo != round.roundNo) return
            // Keyed by accuser, so a second tap replaces the first and the count stays the number
            // of distinct accusers.
            round.accusations[playerId] = msg.targetId
            publishVotedCountLocked(round.accusations.size)
        }
    }

    override suspend fun onPlayerRejoined(playerId: String) {
        voteLock.withLock {
            // remove runs only for roster members and is true only if the player had dropped; a
            // player who never left is not counted as readmitted.
            val readmitted = initialRoster.any { it.id == playerId } && dropped.remove(playerId)
            val round = currentRound
            // Outside voting, or when nobody was readmitted, only this phone is resynced.
            if (!readmitted || round?.phase != Phase.VOTING) {
                sendSnapshotLocked(playerId)
            } else {
                // A readmitted voter changes the voter count, so every active voter gets a fresh snapshot.
                publishVotedCountLocked(round.accusations.size)
                for (voter in snapshotActiveVoters()) {
                    sendSnapshotLocked(voter.id)
                }
            }
        }
    }

    /** Sends a snapshot, repeating it if another phone screen was broadcast meanwhile. */
    private suspend fun sendSnapshotLocked(playerId: String, voteReset: Boolean = false) {
        // Example: the count is 7 before, a broadcast during the send makes it 8, so the snapshot
        // runs again and the phone ends on the newer screen.
        while (true) {
            val before = screenNo.get()
            snapshotOnceLocked(playerId, voteReset)
            if (screenNo.get() == before) break
        }
    }

    /**
     * one attempt to send playerId the phone screen for the current state
     * (e.g. a reconnect): their outro reveal if there is one, otherwise the
     * screen for the current round's phase.
     */
    private suspend fun snapshotOnceLocked(playerId: String, voteReset: Boolean) {
        // For a starting player the outro wins over any round state once runOutroPhase has filled
        // outroPhones.
        outroPhones[playerId]?.let {
            ctx.sendTo(playerId, outroReveal.message(it))
            return
        }
        val round = currentRound
        // Whole seconds left, rounded up and never negative: 1,001 ms left gives 2, a passed
        // deadline gives 0, and no round gives 0.
        val rem = if (round != null) ((round.deadlineMs - ctx.nowMillis() + 999) / 1000).toInt().coerceAtLeast(0) else 0

        val msg: ImpostorPayload? = when {
            // not seated this game, or dropped this game (incl. auto-voided):
            // status only, never an interactive roster
            initialRoster.none { it.id == playerId } || playerId in dropped ->
                ImpostorPayload.Status("ur in from the next game. watch the tv.")
            // Checked before the phase, since a voided round is set to REVEAL and would otherwise
            // fall through to the remembered screen.
            round?.voided == true ->
                ImpostorPayload.Status("round void. ur back for the next round.")
            // Only the impostor's snapshot carries the task instruction; everyone else gets the
            // brief without it.
            round?.phase == Phase.OBSERVE -> if (playerId == round.impostorId) {
                ImpostorPayload.TaskAssignment(round.roundNo, tasksForGame.size, round.task.instruction, rem)
            } else ImpostorPayload.WatchBrief(round.roundNo, tasksForGame.size, rem)
            round?.phase == Phase.VOTING -> {
                val roster = snapshotActiveVoters().map {
                    VoterBrief(it.id, it.name, it.colorIndex, it.avatarUrl)
                }
                // Carries the player's own current accusation, so a reconnecting phone can show
                // its existing pick, plus the reset flag passed in by onPlayerLeft.
                ImpostorPayload.VoteStart(round.roundNo, tasksForGame.size, roster, rem, round.accusations[playerId], voteReset)
            }
            else -> null // INTRO/REVEAL, or no round yet: no specific room
        }
        // When no specific screen applies, the last remembered broadcast is sent instead.
        ctx.sendTo(playerId, if (msg != null) wireJson.encodeToJsonElement(ImpostorPayload.serializer(), msg) ?: phoneScreen else phoneScreen)
    }

    /**
     * a player left. in a voting round, re-push every active voter's vote
     * screen, flagging a reset for those whose vote was on the leaver. if it
     * was the impostor or fewer than 3 active voters remain, the round is
     * voided. at REVEAL: recorded only; the leave can't change the board.
     */
    override suspend fun onPlayerLeft(playerId: String) {
        voteLock.withLock {
            // Recorded even when no round is running, so later voter lists and snapshots leave
            // this player out.
            dropped += playerId
            val round = currentRound ?: return
            // Collected before any pruning, so the voters whose pick was the leaver can be flagged
            // with a reset below.
            val queued = round.accusations.filterValues { it == playerId }.keys
            // At REVEAL the accusations have already been copied by runRevealPhase, so they are
            // left as they are.
            if (round.phase != Phase.REVEAL) {
                // drop the leaver's own vote and every vote cast on them
                round.accusations.remove(playerId)
                round.accusations.entries.removeAll { it.value == playerId }
                // Keeps the TV's count and voter list in step with the pruned map.
                publishVotedCountLocked(round.accusations.size)
            }
            // a round already at REVEAL, or already settled, can't be cut
            // short by the roster changing, so it gets no void
            if (round.phase != Phase.REVEAL && !round.settled &&
                (playerId == round.impostorId || snapshotActiveVoters().size < 3)
            ) {
                // Setting REVEAL makes onMessage reject further votes; cancelling the round body
                // lets roundScope return so runGameLoop shows the void notice.
                round.voided = true
                round.phase = Phase.REVEAL
                roundJob?.cancel()
                return
            }
            if (round.phase == Phase.VOTING) {
                // runs under voteLock, so no vote lands while the screens go out.
                snapshotActiveVoters().forEach { sendSnapshotLocked(it.id, it.id in queued) }
            }
        }
    }

    override suspend fun onEnd() { gameJob?.cancel() }

    // ---- Main loop --------------------------------------------------------

    private suspend fun runGameLoop() {
        // Holds any error so the result can still be reported before the error is rethrown.
        var failure: Throwable? = null
        try {
            for ((idx, task) in tasksForGame.withIndex()) {
                // Picking and publishing the round happen together under the lock, so callbacks
                // never see a new impostor without its round; with fewer than 3 active voters no
                // pick is made and the loop goes straight to the outro, so fewer rounds than tasks
                // can be played.
                val roundState = voteLock.withLock {
                    val impostor = pickImpostorForRound()
                    impostor?.let {
                        previousImpostorId = it
                        val state = RoundState(idx + 1, it, task)
                        currentRound = state
                        state
                    }
                } ?: break // no impostor could be picked

                // Waits for the round body; a cancelled round body ends only this round, not the
                // game loop.
                coroutineScope { roundScope(roundState) }

                // Check for void conditions after each round resolves.
                if (voteLock.withLock { roundState.voided }) {
                    Sfx.drumroll(false)
                    // The text depends on whether the impostor is among the dropped; otherwise the
                    // void came from fewer than 3 active voters.
                    val msg = if (voteLock.withLock { roundState.impostorId in dropped }) {
                        "impostor left. round void."
                    } else {
                        "too few faces. round void."
                    }
                    voteLock.withLock {
                        roundState.phase = Phase.REVEAL
                        _screen.value = ScreenState.Notice(msg)
                        // Sent through broadcastPhone so the void status becomes the remembered
                        // screen for phones that rejoin during the pause.
                        broadcastPhone(
                            wireJson.encodeToJsonElement(
                                ImpostorPayload.serializer(),
                                ImpostorPayload.Status(msg)
                            )
                        )
                    }
                    ctx.pause(2_000)
                }
                // Clearing the round turns late accusations and leave handling into no-ops until
                // the next round is set.
                voteLock.withLock { currentRound = null }
            }

            runOutroPhase()
        } catch (e: kotlinx.coroutines.CancellationException) {
            failure = CancellationException("Impostor cancelled")
        } catch (e: Throwable) {
            failure = e
        }

        // The context scope must carry a Job. If that scope is itself cancelled, no result is
        // reported and any failure is rethrown; if only this game was cancelled, the game still
        // ends with the current scores.
        val scopeCancelled = ctx.scope.coroutineContext[kotlinx.coroutines.Job]!!.isCancelled
        if (scopeCancelled) {
            failure?.let { throw it }
            return
        }

        // The result is built and sent before any failure is rethrown, so ctx.endGame runs even
        // when a phase threw.
        val result = buildResult()
        ctx.endGame(result)
        failure?.let { throw it }
    }

    // Launches the round body under the vote lock, unless the round was voided meanwhile, then waits for it.
    private suspend fun CoroutineScope.roundScope(round: RoundState) {
        // The check and the launch share the lock with onPlayerLeft, so a void either comes first
        // and leaves roundJob null, or comes later and cancels the launched job.
        voteLock.withLock {
            roundJob = if (round.voided) null else launch { runRoundBody(round) }
        }
        roundJob?.join()
    }

    // ── Phase runners ────────────────────────────────────────────────────────

    internal suspend fun runIntroPhase(round: RoundState) {
        // Phase and status are set under one lock, so a phone rejoining during the intro is sent
        // this status.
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
        // The intro length comes from REVEAL_INTRO_MS.
        ctx.pause(REVEAL_INTRO_MS)
    }

    internal suspend fun runObservePhase(round: RoundState) {
        // Phase, deadline and player list are taken together, so a player who dropped before this
        // point gets no assignment.
        val active: List<Player> = voteLock.withLock {
            round.phase = Phase.OBSERVE
            round.deadlineMs = ctx.nowMillis() + observeMs
            snapshotActiveVoters()
        }
        // Assignments and the TV start from the full observe length in seconds, 45 by default, not
        // from the time left.
        val initialSecondsLeft = (observeMs / 1000).toInt()
        // Send each player their assignment privately: the impostor gets
        // a TaskAssignment with the round's task, everyone else a WatchBrief.
        for (player in active) {
            // Assignments go by sendTo rather than broadcastPhone, so the task never becomes the
            // remembered screen; a rejoining impostor gets it rebuilt by snapshotOnceLocked.
            val payload = if (player.id == round.impostorId) {
                ImpostorPayload.TaskAssignment(
                    roundNo = round.roundNo,
                    totalRounds = tasksForGame.size,
                    secondsLeft = initialSecondsLeft,
                    instruction = round.task.instruction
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
        // Polls every 250 ms but pushes only when the rounded-up second changes. Example: 44,001
        // ms left reads 45, the same as before, so nothing is sent; 44,000 reads 44 and is sent.
        while (true) {
            val now = ctx.nowMillis()
            val remaining = round.deadlineMs - now
            if (remaining <= 0) break

            val secondsLeft = ((remaining + 999) / 1000).toInt()
            if (secondsLeft != lastSecondsLeft) {
                // update patches only an ObservePhase, so a state written elsewhere in the
                // meantime is not overwritten.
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
        // Starts at 20, the voting length in seconds, and is what the first TV state and VoteStart
        // show.
        var lastSecondsLeft = 20
        // Phase, deadline, TV state and VoteStart go out under one lock, so no accusation is
        // accepted before the voter list is published.
        voteLock.withLock {
            round.phase = Phase.VOTING
            round.deadlineMs = ctx.nowMillis() + PHASE_MS_IMP_VOTING
            val voterList = snapshotActiveVoters()
            val voters = voterList.map {
                VoterBrief(it.id, it.name, it.colorIndex, it.avatarUrl)
            }
            _screen.value = ScreenState.VotingPhase(
                roundNo = round.roundNo,
                totalRounds = tasksForGame.size,
                voters = voters,
                votedCount = round.accusations.size,
                secondsLeft = lastSecondsLeft
            )
            // VoteStart is broadcast without a current pick or reset flag; snapshotOnceLocked
            // fills those for rejoining phones.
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
            // Count and completion are read together under the lock; with one or no active voter
            // the vote ends at once.
            val allVoted = voteLock.withLock {
                val active = snapshotActiveVoters().map { it.id }.toSet()
                val count = round.accusations.size
                // Example: with active A, B, C and accusations from A and C the vote isn't done;
                // once B accuses, the loop breaks before the deadline.
                val voted = active.size <= 1 || active.all { round.accusations.containsKey(it) }
                Pair(count, voted)
            }
            val (submittedCount, everyoneVoted) = allVoted

            if (secondsLeft != lastSecondsLeft) {
                broadcastPhone(
                    wireJson.encodeToJsonElement(
                        ImpostorPayload.serializer(),
                        ImpostorPayload.VoteTick(secondsLeft, submittedCount)
                    )
                )
                lastSecondsLeft = secondsLeft
            }

            // The TV second is refreshed on every poll; an unchanged copy equals the current
            // state, so the StateFlow emits nothing.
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
        /**
         * Length of the round intro on the TV, used by runIntroPhase.
         */
        private const val REVEAL_INTRO_MS = 3_000L
    }

    /** Locks the votes, then shows every accusation one by one in a seeded
     * shuffled order, followed by the verdict, and sends the full reveal to
     * the phones. Returns the tally outcome. The animation and the reveal
     * payload run outside the lock. */
    internal suspend fun runRevealPhase(round: RoundState): RevealOutcome {
        // Setting REVEAL under the lock freezes the vote: onMessage rejects new taps and
        // onPlayerLeft no longer prunes or voids, so the copied map is final.
        val (accusations, impostorDropped, votes) = voteLock.withLock {
            round.phase = Phase.REVEAL
            broadcastPhone(wireJson.encodeToJsonElement(ImpostorPayload.serializer(),
                ImpostorPayload.VotesLocked()))
            // Witnesses are active players other than the impostor at this moment; dropped players
            // are not counted.
            Triple(round.accusations.toMap(), round.impostorId in dropped,
                snapshotActiveVoters().count { it.id != round.impostorId })
        }
        val tally = accusations.values.groupingBy { it }.eachCount()
        val top = tally.values.maxOrNull() ?: 0
        val caught = top > 0 && tally.filterValues { it == top }.keys.contains(round.impostorId)

        val outcome = RevealOutcome(
            impostorId = round.impostorId,
            accusations = accusations,
            caught = caught,
            impostorDropped = impostorDropped,
            witnesses = votes,
        )

        // Show accusations in a shuffled order, seeded per round
        val shuffled = accusations.entries.toList().shuffled(
            Random(round.roundNo * 31L + round.impostorId.hashCode())
        )
        val ordered = shuffled.map { Accusation(it.key, it.value) }

        // players is the full starting roster, dropped players included.
        var state = ScreenState.RevealPhase(
            players = initialRoster,
            impostorId = round.impostorId,
            tag = round.task.tag,
            instruction = round.task.instruction,
            order = ordered,
            shown = 0,
            unmasked = false,
            caught = caught,
        )
        _screen.value = state
        // A short beat before the first accusation appears.
        ctx.pause(700)

        // Step length comes from RevealPacing for this many accusations; shown then rises from 1
        // to the full count.
        val showMs = RevealPacing.stepMs(ordered.size)
        for (i in ordered.indices) {
            state = state.copy(shown = i + 1)
            _screen.value = state
            // Pitch rises with each accusation: 0.85 for the first, 0.92 for the second, 0.99 for
            // the third.
            Sfx.play(Sfx.Sound.POP, pitch = 0.85f + i * 0.07f)
            ctx.pause(showMs)
        }
        Sfx.drumroll(true)
        ctx.pause(1500)
        Sfx.drumroll(false)
        Sfx.play(if (caught) Sfx.Sound.REVEAL else Sfx.Sound.WOMP)
        state = state.copy(unmasked = true)
        _screen.value = state

        // Phone: full reveal
        broadcastPhone(
            wireJson.encodeToJsonElement(
                ImpostorPayload.serializer(),
                ImpostorPayload.Reveal(
                    impostorId = round.impostorId,
                    tag = round.task.tag,
                    instruction = round.task.instruction,
                    accusations = accusations.map { Accusation(it.key, it.value) },
                    caught = caught,
                    names = initialRoster.associate { it.id to it.name },
                ),
            )
        )
        // The returned outcome drives scoring; the reveal stays on screen through this pause.
        ctx.pause(PHASE_MS_IMP_REVEAL)
        return outcome
    }

    /**
     * When caught, each non-impostor who accused the impostor gains 1 and the impostor's own vote
     * is skipped. When not caught, the impostor gains 2 unless they dropped, in which case nobody
     * scores.
     */
    internal fun applyScoring(outcome: RevealOutcome) {
        if (outcome.caught) {
            for ((voter, accused) in outcome.accusations) {
                if (voter == outcome.impostorId) continue
                if (accused == outcome.impostorId) scores[voter] = (scores[voter] ?: 0) + 1
            }
        } else if (!outcome.impostorDropped) {
            scores[outcome.impostorId] = (scores[outcome.impostorId] ?: 0) + 2
        }
    }

    /**
     * Shows the finale on the big screen, sends each phone its outro
     * payload, then pauses for 15 seconds.
     */
    private suspend fun runOutroPhase() {
        // Started before the payloads are built, with the winner moment from a timeline sized to
        // the starting roster.
        outroReveal.begin(FinaleTimeline(initialRoster.size).winnerAt)
        val scoreboard = scoreboardEntries()
        val top = scoreboard.firstOrNull()?.score ?: 0
        // Everyone tied on the top score wins, so with all scores at 0 every player is a winner;
        // an empty roster gives no winners.
        val winners = scoreboard.filter { it.score == top }.map { it.player }
        // The night line is added only for a single winner; a shared win leaves it unset.
        val story = impostorStory(
            initialRoster,
            scoreboard.map { it.player to it.score },
            scoreHistory,
            storyRounds,
            ctx.drinking,
        ).copy(night = winners.singleOrNull()?.let { nightLine(it.id, it.name, ctx.tonight) })
        // Each starting player gets their own payload, which differs only in the award found for
        // their id.
        val phones = initialRoster
            .associate { p ->
                val award = story.awards.find { it.playerId == p.id }
                p.id to wireJson.encodeToJsonElement(ImpostorPayload.serializer(), ImpostorPayload.Outro(
                    winners = winners.map { it.id },
                    scores = scoreboard.map { ScoreLine(it.player.id, it.score) },
                    names = initialRoster.associate { it.id to it.name },
                    how = story.how,
                    award = award?.title,
                    awardDetail = award?.detail,
                    drinks = ctx.drinking,
                ))
            }
        // outroPhones is set before the counter bump, so any snapshot in progress retries and
        // picks up the outro.
        outroPhones = phones
        screenNo.incrementAndGet()
        _screen.value = ScreenState.FinalPhase(winners, scoreboard, story)
        // Each phone gets its payload wrapped by outroReveal.message, the same wrapping that
        // snapshots use.
        phones.forEach { (id, payload) -> ctx.sendTo(id, outroReveal.message(payload)) }
        ctx.pause(PHASE_MS_IMP_OUTRO)
    }

    private suspend fun buildResult(): GameResult {
        val scoreboard = scoreboardEntries()
        // The winner is the first entry at the top score; the stable sort keeps ties in
        // starting-roster order, so the earliest-seated leader is reported, or null for an empty
        // roster.
        val winner = scoreboard.firstOrNull()?.score?.let { top ->
            scoreboard.filter { it.score == top }.map { it.player }.firstOrNull()
        }
        // Carries the game id, no extra data and the ranked score lines.
        return GameResult("impostor", winner, emptyMap(), scoreboard.map { GameResult.ScoreLine(it.player.id, it.score) })
    }

    /** Players from the initial roster who haven't dropped. */
    private fun snapshotActiveVoters(): List<Player> =
        initialRoster.filter { it.id !in dropped }

    /** Push the current submitted-vote count into the in-flight [ScreenState.VotingPhase].
     *  No-op if we're not in a voting phase. */
    private fun publishVotedCountLocked(count: Int) {
        // Callers hold voteLock, since the refreshed voter list reads the dropped set.
        _screen.update { current ->
            if (current is ScreenState.VotingPhase) {
                // Refresh the voter list as well, leaving out dropped players.
                val active = snapshotActiveVoters()
                current.copy(
                    votedCount = count,
                    voters = active.map { v ->
                        VoterBrief(v.id, v.name, v.colorIndex, v.avatarUrl)
                    },
                )
            } else current
        }
    }

    /**
     * Snapshot of per-player scores + dropped flag, sorted by score
     * descending. The dropped set is copied under [voteLock].
     */
    private suspend fun scoreboardEntries(): List<ScoreEntry> {
        // A player with no score entry reads 0; sortedByDescending is stable, so equal scores keep
        // roster order.
        val drops = voteLock.withLock { dropped.toSet() }
        return initialRoster.map { p -> ScoreEntry(p, scores[p.id] ?: 0, dropped = p.id in drops) }
            .sortedByDescending { it.score }
    }

    /**
     * Large display-font text sized from maxFont and limited to maxLines.
     */
    @Composable
    internal fun Hero(
        text: String,
        modifier: Modifier = Modifier,
        maxFont: Int = 96,
        maxLines: Int = 3,
    ) {
        FitText(
            text,
            modifier = modifier,
            color = SolvetixColors.onBg,
            fontSize = maxFont.sp,
            fontFamily = LocalDisplay.current,
            maxLines = maxLines,
        )
    }

    /**
     * One dimmed line at a fixed 32 sp.
     */
    @Composable
    internal fun Label(text: String) {
        FitText(
            text,
            color = SolvetixColors.onBgDim,
            fontSize = 32.sp,
            maxLines = 1,
        )
    }

    @Composable
    private fun Timer(seconds: Int) {
        GameTimer(seconds)
    }

    /**
     * Renders the current [ScreenState] without any interactivity.
     */
    @Composable
    internal fun ScreenPreview(s: ScreenState, drinking: Boolean = false) {
        // The final board is drawn full screen without the backdrop and header; when the state
        // carries no story, finaleStory builds one from the board.
        if (s is ScreenState.FinalPhase) {
            val finale = s.board.map { it.player to it.score }
            // The winners' ids, used to highlight them on the board.
            val winnerNames = s.winners.map { it.id }.toSet()
            FinalBoard(
                game = "impostor",
                title = "the faces",
                board = finale,
                accent = SolvetixColors.cyan,
                winnerIds = winnerNames,
                story = s.story ?: finaleStory(finale, drinking),
                gameName = "impostor minute",
            )
        } else {
            Backdrop {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = ScreenPadH, vertical = ScreenPadV),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Content(s, drinking)
                }
            }
        }
    }

    @Composable
    override fun TvScreen() {
        // Recomposes whenever the controller publishes a new ScreenState.
        val live by screen.collectAsState()
        ScreenPreview(live, ctx.drinking)
    }

    @Composable
    private fun Content(state: ScreenState, hasNextRound: Boolean) {
        val cyan = SolvetixColors.cyan
        // The game intro is only the title card, with no phase header.
        if (state == ScreenState.Intro) {
            GameTitle(
                gameId         = "impostor",
                name           = "impostor minute",
                tagline        = ImpostorGame().tagline,
                accent         = cyan,
            )
            return
        }

        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            // The round kicker appears only for intro, observe and voting; reveal, notice and
            // final show none.
            val kicker = when (state) {
                is ScreenState.IntroRound -> "round ${state.roundNo} / ${state.totalRounds}"
                is ScreenState.ObservePhase -> "round ${state.roundNo} / ${state.totalRounds}"
                is ScreenState.VotingPhase -> "round ${state.roundNo} / ${state.totalRounds}"
                else -> ""
            }
            val subhead = when (state) {
                is ScreenState.IntroRound -> "watch the room."
                is ScreenState.ObservePhase -> "be normal."
                is ScreenState.VotingPhase -> "accuse someone on ur phone."
                is ScreenState.RevealPhase -> "the verdict:"
                is ScreenState.Notice -> ""
                else -> "final"
            }
            // The countdown is passed only in observe and voting, and is null otherwise.
            PhaseHeader(
                round       = kicker,
                line        = subhead,
                seconds     = when (state) {
                    is ScreenState.ObservePhase -> state.secondsLeft
                    is ScreenState.VotingPhase -> state.secondsLeft
                    else -> null
                },
                gameId      = "impostor",
                name        = "impostor minute",
                accent      = cyan,
            )

            when (state) {
                is ScreenState.Notice -> {
                    GameStage(Modifier.weight(1f)) {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.CenterStart) {
                            Hero(state.text, maxFont = 72)
                        }
                    }
                }

                is ScreenState.IntroRound -> {
                    GameStage(Modifier.weight(1f)) {
                        IntroRoundStage(cyan = cyan)
                    }
                }

                // ───────────────────────── round play ──────────────────────────

                is ScreenState.ObservePhase -> {
                    GameStage(Modifier.weight(1f)) {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Hero("be normal.", maxFont = 160, maxLines = 1)
                        }
                    }
                }

                is ScreenState.VotingPhase -> {
                    // Voters are turned back into Player values for the shared grid and chips.
                    val players = state.voters.map { v -> Player(v.id, v.name, v.colorIndex, v.avatarUrl) }
                    GameStage(Modifier.weight(1f)) {
                        Hero("who had the task?", maxFont = 80, maxLines = 1)
                        Spacer(Modifier.height(32.dp))
                        // The grid gets no counts and no highlight, so who accused whom stays
                        // hidden until the reveal.
                        TallyGrid(players, emptyMap(), null, tileHeight = 240.dp, violet = cyan)
                    }
                    // done is always empty. Progress shows only through votedCount in the
                    // label, e.g. "3 / 5 accusations".
                    WaitingChips(
                        players = players,
                        done = emptySet(),
                        label = "${state.votedCount} / ${state.voters.size} accusations",
                    )
                }

                is ScreenState.RevealPhase -> {
                    GameStage(Modifier.weight(1f)) {
                        RevealStage(state = state, accent = cyan, controller = this@ImpostorController)
                    }
                }

                // ───────────────────────── final ───────────────────────────────

                is ScreenState.FinalPhase -> {
                    // Only the header is drawn here.
                }

                else -> {}
            }
        }
    }

    /** The round intro stage: the game's line in the accent while the task goes out. */
    @Composable
    private fun ColumnScope.IntroRoundStage(cyan: Color) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.CenterStart) {
            FitText(
                ImpostorGame().tagline,
                color = cyan,
                fontSize = 112.sp,
                fontFamily = LocalDisplay.current,
                maxLines = 2,
            )
        }
    }

    /** The unmasked key's face: the task the impostor had. */
    @Composable
    internal fun RevealKey(state: ScreenState.RevealPhase) {
        // Shows the task instruction in up to four lines.
        FitText(state.instruction, color = SolvetixColors.onBg, fontSize = 40.sp, maxLines = 4)
    }

    /**
     * State of one round; phase, voided and accusations change only under voteLock, and
     * accusations maps accuser id to target id with one entry per accuser.
     */
    internal class RoundState(
        val roundNo: Int,
        val impostorId: String,
        val task: Task,
        var phase: Phase = Phase.INTRO,
        var deadlineMs: Long = 0L,
        var voided: Boolean = false,
        var settled: Boolean = false,
        val accusations: MutableMap<String, String> = mutableMapOf(),
    )

    /**
     * dropped marks a player who had left when the scoreboard was taken; their score still counts.
     */
    data class ScoreEntry(val player: Player, val score: Int, val dropped: Boolean)

    /**
     * The fixed result of one reveal, read by applyScoring; accusations is a copy, so later roster
     * changes don't alter it.
     */
    internal data class RevealOutcome(
        val impostorId: String,
        val accusations: Map<String, String>,
        val caught: Boolean,
        val impostorDropped: Boolean,
        val witnesses: Int,
    )

    /**
     * Everything the TV draws; each phase replaces the value, and ticks copy it with new seconds
     * or counts.
     */
    sealed interface ScreenState {
        data object Intro : ScreenState
        data class Notice(val text: String) : ScreenState
        data class IntroRound(val roundNo: Int, val totalRounds: Int) : ScreenState
        /**
         * voters is the active list, refreshed by publishVotedCountLocked on votes, drops and
         * rejoins.
         */
        data class VotingPhase(
            val roundNo: Int,
            val totalRounds: Int,
            val voters: List<VoterBrief>,
            val votedCount: Int,
            val secondsLeft: Int,
        ) : ScreenState
        data class ObservePhase(val roundNo: Int, val totalRounds: Int, val secondsLeft: Int) : ScreenState
        /**
         * shown counts how many entries of order are visible, and unmasked turns true once the
         * verdict is revealed.
         */
        data class RevealPhase(
            val players: List<Player>,
            val impostorId: String,
            val tag: String,
            val instruction: String,
            val order: List<Accusation>,
            val shown: Int,
            val unmasked: Boolean,
            val caught: Boolean,
        ) : ScreenState
        data class FinalPhase(
            val winners: List<Player>,
            val board: List<ScoreEntry>,
            val story: FinaleStory? = null,
        ) : ScreenState
    }
}
