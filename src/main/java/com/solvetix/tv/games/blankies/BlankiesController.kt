/*
 * Runs a multi-round fill-in-the-blank game on the TV host. A coroutine launched in onStart takes
 * each drawn prompt through submit, frozen, vote and reveal phases, then an outro, and finally
 * ends the game with a leaderboard. Phone messages arrive through onMessage and are checked
 * against the current RoundState under roundLock, the same mutex the loop holds whenever it
 * changes a phase, a deadline or a roster-derived count. The TV reads only the ScreenState flow:
 * the loop replaces it at each phase, and both the loop and the message handlers patch its counts
 * and seconds. Phone screens meant to persist go through broadcastPhone, which records the latest
 * one and bumps a generation counter so onPlayerRejoined can resend a consistent snapshot. onStart
 * sets the starting roster, and every submission, vote and count is gated by that roster.
 */
package com.solvetix.tv.games.blankies

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.fillMaxSize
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
import com.solvetix.tv.ui.GameKey
import com.solvetix.tv.ui.GameStage
import com.solvetix.tv.ui.GameTimer
import com.solvetix.tv.ui.GameTitle
import com.solvetix.tv.ui.LocalDisplay
import com.solvetix.tv.ui.PhaseHeader
import com.solvetix.tv.ui.RevealPacing
import com.solvetix.tv.ui.SolvetixColors
import com.solvetix.tv.ui.WaitingChips
import com.solvetix.tv.ui.finaleStory
import com.solvetix.tv.ui.ScreenPadH
import com.solvetix.tv.ui.ScreenPadV
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Blankies: each round shows a fill-in-the-blank prompt, players submit an answer on their phone,
 * then vote on the ballot of answers.
 *
 *     Submit ─► Frozen ─► Vote ─► Reveal
 *
 * Players who were not in the starting roster wait on a status screen until the next game.
 * Phones with nothing round-specific to show get `phoneScreen`.
 */
class BlankiesController(
    private val ctx: SubgameContext,
) : SubgameController {

    /**
     * Declared in the order a round passes through. FROZEN sits between submit and vote so late
     * submissions and early votes are both rejected while the ballot is built.
     */
    private enum class Phase { SUBMIT, FROZEN, VOTE, REVEAL }

    /**
     * Starts on Intro, so TvScreen shows the title card until the first submit phase replaces the
     * value.
     */
    private val _screen = MutableStateFlow<ScreenState>(ScreenState.Intro)
    val screen: StateFlow<ScreenState> = _screen.asStateFlow()

    /**
     * Fixed once in onStart and never changed afterwards. Later joiners are never added, so they
     * get the status screen, and their messages are dropped.
     */
    private var initialRoster: List<Player> = emptyList()
    /**
     * Seeded with 0 for each starting player in roster order. Because mutableMapOf keeps insertion
     * order, ties in buildResult and the outro rows keep that order.
     */
    private val scores = mutableMapOf<String, Int>()
    /**
     * One score snapshot per played round, appended even for rounds that ended with an empty
     * ballot.
     */
    private val history = mutableListOf<Map<String, Int>>()
    /**
     * Only rounds that reached a reveal add an entry, so this list can be shorter than history.
     */
    private val memories = mutableListOf<BlankiesRoundStory>()
    private val outroReveal = OutroReveal(ctx::nowMillis)
    @Volatile
    private var outroPhones: Map<String, JsonElement> = emptyMap()
    private var promptsForGame: List<String> = emptyList()

    /** Players who dropped out; their submissions and votes are ignored. */
    private val dropped = mutableSetOf<String>()

    /**
     * Guards currentRound, every RoundState field and dropped. Handlers, rejoin snapshots and the
     * game loop all take it before touching round state.
     */
    private val roundLock = Mutex()
    /**
     * Null before the first round, between rounds and after the last one. Handlers check for null
     * and simply ignore input while it is null.
     */
    private var currentRound: RoundState? = null
    private var gameJob: Job? = null
    /**
     * Seeded once from SecureRandom, then used for drawing prompts, shuffling the prompt order and
     * shuffling each ballot.
     */
    private val rng: Random = Random(SecureRandom().nextLong())

    // Last phone-bound screen payload.
    @Volatile private var phoneScreen: JsonElement = wireJson.encodeToJsonElement(
        BlankiesPayload.serializer(), BlankiesPayload.Status()
    )
    // Generation counter: bumped on every screen-changing broadcast.
    private val screenNo = AtomicInteger()

    /** Every phone-bound edit goes through here so the last standing screen
     *  is always known. */
    private suspend fun broadcastPhone(payload: JsonElement) {
        // A string JsonPrimitive prints with its quotes, so trim('"') turns "\"reveal\"" into
        // reveal. Payloads that are not objects, or that lack a type, yield null and are broadcast
        // without being recorded.
        val type = (payload as? JsonObject)?.get("type")?.toString()?.trim('"')
        // Only these standing screens replace phoneScreen and bump screenNo. Per-second ticks are
        // broadcast but left unrecorded, so a rejoining phone is never handed a stale countdown.
        if (type in setOf("status", "votes_locked", "reveal", "round_reveal", "tally", "outro")) {
            phoneScreen = payload
            screenNo.incrementAndGet()
        }
        ctx.broadcast(payload)
    }

    // ---- lifecycle ----

    override suspend fun onStart(players: List<Player>) {
        // Must be set before launching the loop, since every handler and phase reads the starting
        // roster.
        initialRoster = players
        for (p in players) scores[p.id] = 0
        // Custom questions are drawn first; packaged ones fill the remaining rounds.
        val custom = ctx.drawCustom("blankies", 1, rng)
        val pool = BlankiesPrompts.pool(ctx.afterDark)
        // Packaged prompts fill what custom ones leave. With ctx.rounds null and one custom prompt
        // drawn, 3 - 1 = 2 packaged prompts are drawn.
        val packaged = ctx.drawContent(pool, (ctx.rounds ?: BLANKIES_ROUND_COUNT) - custom.size, rng) { it }
        // The combined list is shuffled so a custom prompt does not always land in a fixed round.
        promptsForGame = (custom + packaged).shuffled(rng)
        // The loop runs in the context's scope. onEnd cancels it through this handle.
        gameJob = ctx.scope.launch { runGameLoop() }
    }

    override suspend fun onMessage(playerId: String, payload: JsonElement) {
        // Payloads that fail to decode are dropped without any reply to the phone.
        val parsed = try {
            wireJson.decodeFromJsonElement(BlankiesPayload.serializer(), payload)
        } catch (_: Throwable) {
            return
        }
        // Checked after decoding. Players not in the starting roster cannot submit or vote even if
        // their payload is valid.
        if (initialRoster.none { it.id == playerId }) return
        when (parsed) {
            is BlankiesPayload.Submit -> handleSubmit(playerId, parsed)
            is BlankiesPayload.Vote -> handleVote(playerId, parsed)
            else -> Unit
        }
    }

    /** Stores a player's answer for the current round and acknowledges it
     *  to that player with a tick. */
    private suspend fun handleSubmit(
        playerId: String,
        parsed: BlankiesPayload.Submit,
    ) = roundLock.withLock {
        // All four guards return silently. A dropped player, a missing round, the wrong phase or a
        // stale round number each discard the answer.
        if (playerId in dropped) return@withLock
        val rs = currentRound ?: return@withLock
        if (rs.phase != Phase.SUBMIT) return@withLock
        if (parsed.roundNo != rs.roundNo) return@withLock
        // The text is trimmed, then cut to 80 characters, then stripped of line breaks.
        // Whitespace-only input becomes empty and is rejected below; a later valid submission
        // overwrites the earlier one.
        val text = parsed.text.trim().take(MAX_CHARS).replace('\n', ' ')
        if (text.isEmpty()) return@withLock
        rs.submissions[playerId] = text
        // Refreshes the TV's locked-in count right away instead of waiting for the next second
        // rollover in the submit loop.
        publishCountsLocked()
        // Acknowledge with the current countdown value.
        val secLeft = rs.lastSecondsLeft
        val tickPayload = wireJson.encodeToJsonElement(
            BlankiesPayload.serializer(),
            BlankiesPayload.SubmitTick(
                roundNo = rs.roundNo,
                secondsLeft = secLeft,
                youLocked = true,
            ),
        )
        ctx.sendTo(playerId, tickPayload)
    }

    /**
     * Records or replaces a player's vote for one ballot entry and acknowledges it with a tick
     * carrying youVoted.
     */
    private suspend fun handleVote(
        playerId: String,
        parsed: BlankiesPayload.Vote,
    ) = roundLock.withLock {
        if (playerId in dropped) return@withLock
        val rs = currentRound ?: return@withLock
        if (rs.phase != Phase.VOTE) return@withLock
        if (parsed.roundNo != rs.roundNo) return@withLock
        // Must be a ballot line that isn't your own.
        val line = rs.ballot[parsed.entryId] ?: return@withLock
        if (line.authorId == playerId) return@withLock
        // A later vote from the same player overwrites the earlier one, so each voter counts once.
        rs.votes[playerId] = parsed.entryId
        publishCountsLocked()
        val secLeft = rs.lastSecondsLeft
        val tickPayload = wireJson.encodeToJsonElement(
            BlankiesPayload.serializer(),
            BlankiesPayload.VoteTick(
                roundNo = rs.roundNo,
                secondsLeft = secLeft,
                youVoted = true,
            ),
        )
        ctx.sendTo(playerId, tickPayload)
    }

    /**
     * If broadcastPhone or the outro bumps screenNo while a snapshot is being built, the snapshot
     * may be outdated, so it is rebuilt until the counter holds still across one pass.
     */
    override suspend fun onPlayerRejoined(playerId: String) {
        // Resend if the screen changed while the snapshot was being sent.
        while (true) {
            val genBefore = screenNo.get()
            snapshotOnce(playerId)
            if (screenNo.get() == genBefore) break
        }
    }

    private suspend fun snapshotOnce(playerId: String) {
        roundLock.withLock {
            // A starting player who had dropped out is restored on rejoin, and the TV counts are
            // refreshed to include them again.
            if (initialRoster.any { it.id == playerId } && dropped.remove(playerId)) {
                publishCountsLocked()
            }
            val out = outroPhones[playerId]
            // Once the outro has begun, a rejoining starting player gets only their own outro,
            // sent through outroReveal.message.
            if (out != null) { ctx.sendTo(playerId, outroReveal.message(out)); return }
            val round = currentRound
            // Seconds are rounded up. With 1001 ms left, (1001 + 999) / 1000 = 2, and with 1000 ms
            // left it is 1. A passed deadline gives a negative value, which is clamped to 0.
            val secs = if (round != null) ((round.deadlineMs - ctx.nowMillis() + 999) / 1000).toInt().coerceAtLeast(0) else 0
            // A null payload here means there is nothing phase-specific to send, and the phone
            // falls back to phoneScreen below. During REVEAL that is the votes_locked or
            // round_reveal screen.
            val payload: BlankiesPayload? = when {
                initialRoster.none { it.id == playerId } || playerId in dropped ->
                    BlankiesPayload.Status("ur in from the next game. watch the tv.")
                round == null -> null
                round.phase == Phase.SUBMIT -> BlankiesPayload.SubmitOpen(
                    round.roundNo, round.prompt, seconds = secs, maxLen = SUBMIT_MAX_LEN,
                    submittedText = round.submissions[playerId],
                )
                round.phase == Phase.VOTE -> {
                    val ballot = round.ballot.values.map { BlankiesPayload.BallotEntry(it.entryId, it.text) }
                    // Finds the rejoining player's own entry so the phone can mark it, since
                    // handleVote rejects votes for it.
                    val mine = round.ballot.values.firstOrNull { it.authorId == playerId }
                    BlankiesPayload.VoteOpen(
                        round.roundNo, round.prompt, seconds = secs,
                        entries = ballot, yourEntryId = mine?.entryId,
                        selectedEntryId = round.votes[playerId],
                    )
                }
                round.phase == Phase.FROZEN -> BlankiesPayload.Status("answers in. eyes on the tv.")
                else -> null
            }
            // Recording the open here stops the phase loops' own send loops from sending this
            // player a second open message for the same phase.
            if (round != null && (payload is BlankiesPayload.SubmitOpen || payload is BlankiesPayload.VoteOpen)) {
                round.opened.add(round.phase to playerId)
            }
            ctx.sendTo(playerId, payload?.let { wireJson.encodeToJsonElement(BlankiesPayload.serializer(), it) } ?: phoneScreen)
        }
    }

    /**
     * Callers must already hold roundLock. It recounts from the active roster, so a dropped
     * player's submission or vote stops counting toward progress.
     */
    private fun publishCountsLocked() {
        val round = currentRound ?: return
        val active = snapshotActiveRoster().map { it.id }.toSet()
        _screen.update { st ->
            when (st) {
                is ScreenState.Submit -> st.copy(
                    submittedCount = round.submissions.keys.count { it in active },
                    playerCount = active.size,
                )
                is ScreenState.Vote -> st.copy(
                    votedCount = round.votes.keys.count { it in active },
                    voterCount = active.size,
                )
                else -> st
            }
        }
    }

    override suspend fun onPlayerLeft(playerId: String) {
        // Marking the player dropped excludes them from counts, ballots and tallies; a rejoin
        // reverses it in snapshotOnce.
        roundLock.withLock { dropped.add(playerId); publishCountsLocked() }
    }

    override suspend fun onEnd() {
        // Cancels the loop job started in onStart. Does nothing if onStart never ran.
        gameJob?.cancel()
    }

    /**
     * Main loop. Plays every prompt as a round, then the outro, and ends the
     * game with its result. If the loop fails, the game is still ended with a
     * result unless the job itself was cancelled, and the failure is rethrown;
     * a cancellation is rethrown as a new CancellationException.
     */
    private suspend fun runGameLoop() {
        // The inner try turns a cancellation into a fresh CancellationException. The outer try
        // sees any failure, including that one.
        try {
            try {
                for ((index, prompt) in promptsForGame.withIndex()) {
                    // Round numbers are 1-based, matching the round x / y header on the TV.
                    val round = RoundState(index + 1, prompt)
                    // Published under the lock so handlers see the new round, with phase SUBMIT,
                    // before any open message goes out.
                    roundLock.withLock { currentRound = round }

                    runSubmitPhase(round)

                    val ballot = freezeBallot(round)
                    // An empty ballot means no active player submitted. The round still adds a
                    // history entry, so history keeps one entry per round.
                    if (ballot.isEmpty()) {
                        // Nothing to vote on: skip vote and reveal, but still
                        // record the scores for this round.
                        history.add(scores.toMap())
                        roundLock.withLock { currentRound = null }
                        continue
                    }
                    runVotePhase(round, ballot)
                    runRevealPhase(round, ballot)
                    roundLock.withLock { currentRound = null }
                }

                runOutroPhase()
            } catch (ce: CancellationException) {
                throw CancellationException("Blankies cancelled")
            }
        } catch (t: Throwable) {
            // When the scope's job is already cancelled, the failure is rethrown without ending
            // the game. Otherwise the game ends with the scores gathered so far before rethrowing.
            if (ctx.scope.coroutineContext[Job]!!.isCancelled) throw t
            ctx.endGame(buildResult())
            throw t
        }

        // On normal completion the result is built only if the scope is still live.
        if (ctx.scope.coroutineContext[Job]!!.isCancelled) return
        ctx.endGame(buildResult())
    }

    /** Submit phase; deadline 25 s, polled every 200 ms. */
    private suspend fun runSubmitPhase(round: RoundState) {
        val active: List<Player>
        roundLock.withLock {
            // The phase, deadline, first countdown value and TV screen are all set inside one lock
            // section, so a submission never sees a half-initialised round.
            round.phase = Phase.SUBMIT
            round.deadlineMs = ctx.nowMillis() + PHASE_MS_B_SUBMIT
            round.lastSecondsLeft = 25
            // The list of players who get an open message is fixed here. Players who rejoin later
            // get their open through snapshotOnce.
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

        // Holds the last second pushed to screens. Starting at 25 matches the initial screen, so
        // nothing is re-sent until the count drops.
        var opened = 25
        // The lock is taken per player. A round already past SUBMIT skips the send, and a player
        // whose open was already sent on rejoin is not sent another.
        active.forEach { p ->
            roundLock.withLock {
                if (round.phase != Phase.SUBMIT) return@forEach
                if (round.opened.add(Phase.SUBMIT to p.id)) {
                    val msg = BlankiesPayload.SubmitOpen(round.roundNo, round.prompt, opened, SUBMIT_MAX_LEN)
                    ctx.sendTo(p.id, wireJson.encodeToJsonElement(BlankiesPayload.serializer(), msg))
                }
            }
        }

        while (true) {
            val remaining = round.deadlineMs - ctx.nowMillis()
            if (remaining <= 0) break
            // The countdown is rounded up. With 24,990 ms left, (24,990 + 999) / 1000 = 25, which
            // equals the starting value, so the first tick is only pushed once it reads 24.
            val secondsLeft = ((remaining + 999) / 1000).toInt()

            val (submitted, allIn, presence) =
                roundLock.withLock {
                    round.lastSecondsLeft = secondsLeft
                    // Roster-scoped: stale/late submitters must not
                    // count toward this round's progress.
                    val roster = snapshotActiveRoster()
                    val rosterIds = roster.map { it.id }.toSet()
                    val rosterSubmissionCount = round.submissions.keys.count { it in rosterIds }
                    // An empty active roster never counts as all in, so the phase then waits out
                    // the full deadline.
                    val allIn = rosterIds.isNotEmpty() && rosterIds.all { it in round.submissions }
                    Triple(
                        rosterSubmissionCount,
                        allIn,
                        roster.associate { it.id to (it.id in round.submissions) },
                    )
                }

            // Ticks go out only when the displayed second changes. Polling at 200 ms means about
            // five loop passes per pushed tick.
            if (secondsLeft != opened) {
                _screen.update {
                    if (it is ScreenState.Submit) {
                        it.copy(submittedCount = submitted, secondsLeft = secondsLeft)
                    } else {
                        it
                    }
                }
                // Each active player learns whether their own answer is already recorded, so a
                // reconnected phone can show the right state.
                presence.forEach { (pid, done) ->
                    val msg = BlankiesPayload.SubmitTick(round.roundNo, secondsLeft, done)
                    ctx.sendTo(pid, wireJson.encodeToJsonElement(BlankiesPayload.serializer(), msg))
                }
            }
            // Ends the phase early once every active player has submitted. The ballot is then
            // frozen before the deadline.
            if (allIn) break

            opened = secondsLeft
            ctx.pause(200)
        }
    }

    /** Freezes the roster's submissions into a shuffled ballot. */
    private suspend fun freezeBallot(round: RoundState): List<BallotLine> =
        roundLock.withLock {
            // Moving to FROZEN under the lock makes handleSubmit reject anything that arrives from
            // here on.
            round.phase = Phase.FROZEN
            val rosterIds = snapshotActiveRoster().map { it.id }.toSet()
            // Only submissions from players still active make the ballot, so an answer from
            // someone who dropped out is left off.
            val anointed = round.submissions.entries.filter { it.key in rosterIds }
            val lines =
                anointed.map { (submitterId, line) ->
                    BallotLine(UUID.randomUUID().toString(), submitterId, line)
                }
            val shuffled = lines.shuffled(rng)
            round.ballot.clear()
            // mutableMapOf keeps insertion order, so ballot.values in snapshotOnce lists entries
            // in the same shuffled order as the returned list.
            shuffled.forEach { round.ballot[it.entryId] = it }
            shuffled
        }

    // Runs the vote phase of a round: opens voting for each active player, then
    // ticks the countdown and updates the screen until every voter has answered
    // or the deadline passes.
    private suspend fun runVotePhase(round: RoundState, ballot: List<BallotLine>) {
        val voteDeadlineMs = PHASE_MS_B_VOTE

        // Starts at 20 to match PHASE_MS_B_VOTE, so the first pushed tick reads 19.
        var lastSec = 20
        var voters: List<Player>
        roundLock.withLock {
            round.phase = Phase.VOTE
            round.deadlineMs = ctx.nowMillis() + voteDeadlineMs
            round.lastSecondsLeft = lastSec
            // Voters = every still-connected player.
            voters = snapshotActiveRoster()
            _screen.value = ScreenState.Vote(
                roundNo = round.roundNo,
                totalRounds = promptsForGame.size,
                prompt = round.prompt,
                ballot = ballot.map { VoteLine(entryId = it.entryId, text = it.text) },
                votedCount = 0,
                voterCount = voters.size,
                secondsLeft = lastSec,
            )
        }

        // Send the ballot to each voter, marking their own entry.
        val ballotEntries = ballot.map { BlankiesPayload.BallotEntry(entryId = it.entryId, text = it.text) }
        for (p in voters) {
            roundLock.withLock {
                // The voter's own entry id, or null if they submitted nothing, lets the phone mark
                // the one entry they may not pick.
                val ownEntryId = ballot.firstOrNull { it.authorId == p.id }?.entryId
                if (round.phase == Phase.VOTE && round.opened.add(Phase.VOTE to p.id)) {
                    ctx.sendTo(p.id, wireJson.encodeToJsonElement(BlankiesPayload.serializer(),
                        BlankiesPayload.VoteOpen(
                            roundNo = round.roundNo,
                            prompt = round.prompt,
                            seconds = lastSec,
                            entries = ballotEntries,
                            yourEntryId = ownEntryId,
                        )))
                }
            }
        }

        // Tick until everyone is in or the deadline passes.
        while (true) {
            val remainingMs = round.deadlineMs - ctx.nowMillis()
            if (remainingMs <= 0L) break
            val secondsLeft = ((remainingMs + 999) / 1000).toInt()

            val tickTargets: Map<String, Boolean>
            val allVoted: Boolean
            val tickCount: Int
            roundLock.withLock {
                round.lastSecondsLeft = secondsLeft
                // The roster is re-read on every tick.
                val roster = snapshotActiveRoster()
                // A player can vote when the ballot holds an entry that isn't theirs.
                val canVote = roster.map { it.id }.toSet()
                    .filter { voterId -> ballot.any { it.authorId != voterId } }
                    .toSet()
                tickCount = round.votes.keys.count { it in canVote }
                // Both conditions are needed. With nobody able to vote, canVote is empty and the
                // phase runs to its deadline.
                allVoted = canVote.isNotEmpty() && canVote.all { it in round.votes.keys }
                tickTargets = roster.associate { it.id to round.votes.containsKey(it.id) }
            }

            // Avoid spamming identical state — only push when the second rolls over.
            if (secondsLeft != lastSec) {
                // Handlers patch _screen under roundLock while this code does not hold it. The
                // compare-and-set retry reapplies the change if the value moved between the read
                // and the write.
                while (true) {
                    val cur = _screen.value
                    val next = if (cur is ScreenState.Vote) {
                        cur.copy(votedCount = tickCount, secondsLeft = secondsLeft)
                    } else cur
                    if (_screen.compareAndSet(cur, next)) break
                }
                lastSec = secondsLeft
                for ((voterId, hasVoted) in tickTargets) {
                    ctx.sendTo(voterId, wireJson.encodeToJsonElement(BlankiesPayload.serializer(),
                        BlankiesPayload.VoteTick(
                            roundNo = round.roundNo,
                            secondsLeft = secondsLeft,
                            youVoted = hasVoted,
                        )))
                }
            }
            // Once every eligible voter is in, the phase ends without waiting for the clock.
            if (allVoted) break
            ctx.pause(200L)
        }
    }


    /** Reveal: count the votes per entry, give each author two points
     *  per vote, then flip the cards on the TV and send the
     *  RoundReveal to phones. */
    private suspend fun runRevealPhase(round: RoundState, ballot: List<BallotLine>) {
        val counts: Map<String, Int>
        val all: List<Player>
        roundLock.withLock {
            // REVEAL makes handleVote drop any vote that arrives late.
            round.phase = Phase.REVEAL
            // The votes are in; tell the phones before the reveal starts.
            broadcastPhone(
                wireJson.encodeToJsonElement(
                    BlankiesPayload.serializer(),
                    BlankiesPayload.VotesLocked(),
                ),
            )
            // Counts votes per entry id and leaves out votes from players who have since dropped.
            // With votes a→e1, b→e1, c→e2 and c dropped, the result is {e1: 2}.
            counts = buildMap<String, Int> { round.votes.filterKeys { it !in dropped }.values.forEach { put(it, (get(it) ?: 0) + 1) } }
            all = initialRoster
        }
        ballot.forEach { line ->
            val c = counts[line.entryId] ?: 0
            // Two points per vote, so an entry with 3 votes adds 6 to its author. Entries with no
            // votes leave the score untouched.
            if (c > 0) scores[line.authorId] = (scores[line.authorId] ?: 0) + c * 2
        }
        val byId = all.associateBy { it.id }
        val revealed = ballot.map { line ->
            val p = byId[line.authorId]
            RevealLine(
                line.authorId, p?.name ?: line.authorId, p?.colorIndex ?: 0,
                line.text, counts[line.entryId] ?: 0,
            )
        }.sortedByDescending { it.votes }

        // Score snapshot and round memory for the outro's story
        history += scores.toMap()
        memories += BlankiesRoundStory(round.prompt, revealed.toList())

        val paper = ScreenState.Reveal(
            round.roundNo, promptsForGame.size, round.prompt, revealed, 0,
        )
        _screen.value = paper
        // Holds the reveal screen with no cards shown before the first card flips.
        ctx.pause(900)

        // Cards flip one at a time with a POP of rising pitch.
        val step = RevealPacing.stepMs(revealed.size).coerceAtLeast(300)
        for (i in 1 until revealed.size) {
            _screen.value = paper.copy(shown = i)
            Sfx.play(Sfx.Sound.POP, pitch = 0.85f + i * 0.07f)
            ctx.pause(step)
        }
        // The drumroll into the winner
        Sfx.drumroll(true)
        ctx.pause(1500)
        Sfx.drumroll(false)
        Sfx.play(Sfx.Sound.REVEAL)
        // Shows every card once the drumroll ends.
        _screen.value = paper.copy(shown = revealed.size)
        // Send the full reveal to the phones once
        broadcastPhone(
            wireJson.encodeToJsonElement(
                BlankiesPayload.serializer(),
                BlankiesPayload.RoundReveal(
                    round.roundNo, round.prompt,
                    revealed.map { BlankiesPayload.RevealLine(it.authorId, it.text, it.votes) },
                ),
            ),
        )
        // Hold the finished reveal on the TV
        ctx.pause(PHASE_MS_B_REVEAL)
    }

    /** Outro: final standings and the finale story on the TV, and each
     *  phone gets its own outro. */
    private suspend fun runOutroPhase() {
        // Starts the outro timing from the winner moment of a finale timeline sized to the
        // starting roster; this moment drives the outro messages below.
        outroReveal.begin(FinaleTimeline(initialRoster.size).winnerAt)
        // Standings for the TV, highest score first.
        val rows = scores.mapNotNull { (pid, total) ->
            val p = initialRoster.firstOrNull { it.id == pid } ?: return@mapNotNull null
            OutroLine(p.id, p.name, p.colorIndex, total)
        }.sortedByDescending { it.score }
        // Pairs every starting player with their score, in roster order, defaulting to 0.
        val rs = initialRoster.map { p -> p to (scores[p.id] ?: 0) }
        val story = blankiesStory(rs, history, memories, ctx.drinking, ctx.tonight)
        val labeled = blankiesOutros(rs, story)
        val env = labeled.mapValues { (_, l) ->
            wireJson.encodeToJsonElement(BlankiesPayload.serializer(), l)
        }
        // Stored before screenNo is bumped, so a rejoin loop that sees the bump will, on its next
        // pass, find this player's outro.
        outroPhones = env
        screenNo.incrementAndGet()
        _screen.value = ScreenState.Outro(rows, story)
        // Each phone gets its own outro, keyed by player id and sent through outroReveal.message.
        env.forEach { (pid, e) -> ctx.sendTo(pid, outroReveal.message(e)) }
        // Keeps the outro on screen before the loop returns and the game ends.
        ctx.pause(PHASE_MS_B_OUTRO)
    }

    private suspend fun buildResult(): GameResult {
        // Reads the roster under the lock. Board rows come from scores in insertion order, so ties
        // keep roster order after the stable sort.
        val players = roundLock.withLock { initialRoster }
        val board = scores.entries
            .mapNotNull { (id, s) -> players.firstOrNull { it.id == id }?.let { it to s } }
            .sortedByDescending { it.second }
        // The winner is the top row, or null when the board is empty.
        return GameResult(
            "blankies",
            board.firstOrNull()?.first,
            leaderboard = board.map { GameResult.ScoreLine(it.first.id, it.second) },
        )
    }

    /**
     * The starting roster minus dropped players. Every caller here invokes it while holding
     * roundLock.
     */
    private fun snapshotActiveRoster(): List<Player> =
        initialRoster.filter { it.id !in dropped }

    // ── Composition ──

    @Composable
    internal fun ScreenPreview(s: ScreenState, drinking: Boolean = false) {
        // The outro draws the final board directly. Every other state is drawn through Content on
        // the backdrop with screen padding.
        if (s is ScreenState.Outro) {
            val livePlayers by ctx.players.collectAsState()
            // Players who left mid-game fall back to the starting roster, then to the outro line itself.
            val boardPlayers = s.board.map { line ->
                (livePlayers.firstOrNull { it.id == line.playerId }
                    ?: initialRoster.firstOrNull { it.id == line.playerId }
                    ?: Player(line.playerId, line.name, line.colorIndex)) to line.score
            }
            FinalBoard(
                title = "final cuts",
                board = boardPlayers,
                accent = SolvetixColors.lime,
                story = s.story ?: finaleStory(boardPlayers, drinking),
                game = "blankies",
                gameName = "blankies",
            )
        } else {
            Backdrop {
                Box(Modifier.fillMaxSize().padding(horizontal = ScreenPadH, vertical = ScreenPadV)) {
                    Content(s, drinking)
                }
            }
        }
    }

    @Composable
    override fun TvScreen() {
        // Recomposes whenever the controller replaces or patches the screen flow.
        val state by screen.collectAsState()
        ScreenPreview(state, ctx.drinking)
    }

    // ── Small composables ──

    @Composable
    fun Hero(text: String, modifier: Modifier = Modifier, sizePx: Int = 96, maxLines: Int = 3) {
        // Draws text in the display font at sizePx, with minScale fixed at 1f.
        FitText(
            text, modifier,
            color = SolvetixColors.onBg,
            fontSize = sizePx.sp, fontFamily = LocalDisplay.current, minScale = 1f, maxLines = maxLines,
        )
    }

    @Composable
    private fun Label(text: String) {
        FitText(text, color = SolvetixColors.onBgDim, fontSize = 32.sp, maxLines = 1)
    }

    @Composable
    private fun Timer(seconds: Int) = GameTimer(seconds)

    @Composable
    private fun Content(
        screen: ScreenState,
        preview: Boolean,
    ) {
        val pink = SolvetixColors.lime
        val players by ctx.players.collectAsState()
        // The intro shows only the title card and returns before the header and stage are drawn.
        if (screen == ScreenState.Intro) {
            GameTitle(
                gameId = "blankies",
                name = "blankies",
                tagline = BlankiesGame().tagline,
                accent = pink,
            )
            return
        }
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Submit, vote and reveal headers show round x / y. Only submit and vote pass a
            // countdown; other states pass null seconds.
            PhaseHeader(
                round = when (screen) {
                    is ScreenState.Submit -> "round ${screen.roundNo} / ${screen.totalRounds}"
                    is ScreenState.Vote -> "round ${screen.roundNo} / ${screen.totalRounds}"
                    is ScreenState.Reveal -> "round ${screen.roundNo} / ${screen.totalRounds}"
                    else -> ""
                },
                line = when (screen) {
                    is ScreenState.Submit -> "type on ur phone"
                    is ScreenState.Vote -> "pick the best. not ur own."
                    is ScreenState.Reveal -> "the verdict:"
                    else -> "final"
                },
                seconds = when (screen) {
                    is ScreenState.Submit -> screen.secondsLeft
                    is ScreenState.Vote -> screen.secondsLeft
                    else -> null
                },
                gameId = "blankies",
                name = "blankies",
                accent = pink,
            )
            when (screen) {
                is ScreenState.Submit -> {
                    GameStage(modifier = Modifier.weight(1f)) {
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.CenterStart,
                        ) {
                            Hero(screen.prompt, sizePx = 112, maxLines = 2)
                        }
                    }
                    WaitingChips(
                        players = players,
                        done = emptySet(),
                        label = "${screen.submittedCount} / ${screen.playerCount} locked in",
                    )
                }
                is ScreenState.Vote -> {
                    GameStage(modifier = Modifier.weight(1f), stagePadding = 16.dp) {
                        VoteStage(screen, pink)
                    }
                    WaitingChips(
                        players = players,
                        done = emptySet(),
                        label = "${screen.votedCount} / ${screen.voterCount} voted",
                    )
                }
                is ScreenState.Reveal -> {
                    GameStage(modifier = Modifier.weight(1f), stagePadding = 16.dp) {
                        // Passes the controller so the reveal stage can reach its members.
                        RevealStage(screen, this@BlankiesController, pink)
                    }
                }
                is ScreenState.Outro -> {}
                else -> {}
            }
        }
    }

    /** The TV ballot: the prompt, then every answer as an unnamed key, laid out like [RevealStage]. */
    @Composable
    private fun ColumnScope.VoteStage(screen: ScreenState.Vote, accent: Color) {
        // A fixed 40 dp strip keeps the one-line prompt from taking space from the ballot keys.
        Box(Modifier.fillMaxWidth().height(40.dp)) {
            Hero(screen.prompt, sizePx = 32, maxLines = 1)
        }
        // More than five entries switch to two columns. Seven entries give rows of 2, 2, 2 and 1.
        val columns = if (screen.ballot.size > 5) 2 else 1
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            for (row in screen.ballot.chunked(columns)) {
                Row(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    for (line in row) {
                        GameKey(Modifier.weight(1f).fillMaxHeight(), accent, padding = 4.dp) {
                            FitText(line.text, color = SolvetixColors.onBg, fontSize = 32.sp, maxLines = 2)
                        }
                    }
                    // A short last row gets a weighted spacer in the empty cell, so its single key
                    // keeps the same width as the keys above.
                    if (row.size < columns) Spacer(Modifier.weight(1f))
                }
            }
        }
    }

    /**
     * One frozen ballot entry. The author id stays on the host and is never sent to phones or the
     * TV during voting.
     */
    private data class BallotLine(
        val entryId: String,
        val authorId: String,
        val text: String,
    )

    /**
     * One outro standings row, carrying the name and color so the board can still draw a player
     * who has left.
     */
    data class OutroLine(
        val playerId: String,
        val name: String,
        val colorIndex: Int,
        val score: Int,
    )

    /** What the TV shows. */
    sealed interface ScreenState {
        /**
         * Shown from creation until the first submit phase.
         */
        data object Intro : ScreenState
        data class Submit(
            val roundNo: Int,
            val totalRounds: Int,
            val prompt: String,
            val submittedCount: Int,
            val playerCount: Int,
            val secondsLeft: Int,
        ) : ScreenState
        data class Vote(
            val roundNo: Int,
            val totalRounds: Int,
            val prompt: String,
            /** Author-free ballot lines. */
            val ballot: List<VoteLine>,
            val votedCount: Int,
            val voterCount: Int,
            val secondsLeft: Int,
        ) : ScreenState
        data class Reveal(
            val roundNo: Int,
            val totalRounds: Int,
            val prompt: String,
            /** Authors and vote counts. */
            val lines: List<RevealLine>,
            val shown: Int,
        ) : ScreenState
        data class Outro(
            val board: List<OutroLine>,
            val story: FinaleStory? = null,
        ) : ScreenState
    }

    /** One ballot line, without its author. */
    data class VoteLine(val entryId: String, val text: String)

    /** One reveal line, with its author and vote count. */
    data class RevealLine(
        val authorId: String,
        val authorName: String,
        val authorColorIndex: Int,
        val text: String,
        val votes: Int,
    )

    /**
     * Mutable state for a single round, read and written only under roundLock.
     */
    private class RoundState(val roundNo: Int, val prompt: String) {
        /**
         * Epoch milliseconds from ctx.nowMillis at which the current phase ends. It is reset at
         * the start of the vote phase.
         */
        var deadlineMs: Long = 0L
        /**
         * The countdown the loop last computed; handlers echo it back in their acknowledgment
         * ticks.
         */
        var lastSecondsLeft: Int = 0
        var phase: Phase = Phase.SUBMIT
        /**
         * Player id to trimmed answer text.
         */
        val submissions = mutableMapOf<String, String>()
        /**
         * Entry id to ballot line, filled in shuffled order by freezeBallot.
         */
        val ballot = mutableMapOf<String, BallotLine>()
        /**
         * Voter id to the entry id they chose.
         */
        val votes = mutableMapOf<String, String>()
        /**
         * Pairs of phase and player id that have already been sent an open message, so the phase
         * loops and rejoin snapshots send each at most once.
         */
        val opened = mutableSetOf<Pair<Phase, String>>()
    }

    companion object {
        /**
         * Server-side cap on stored answers; SUBMIT_MAX_LEN is what phones receive as maxLen.
         */
        private const val MAX_CHARS = 80
    }
}

/**
 * Unknown keys are ignored so extra fields from a phone do not make a payload fail to decode. The
 * same instance also encodes every outgoing payload.
 */
private val wireJson = Json { ignoreUnknownKeys = true }

/**
 * Used only when the context gives no round count.
 */
const val BLANKIES_ROUND_COUNT = 3

/**
 * The submit phase length, 25 s, matching the 25 used as the initial countdown.
 */
const val PHASE_MS_B_SUBMIT = 25_000L

/**
 * The vote phase length, 20 s, matching the 20 used as the initial vote countdown.
 */
const val PHASE_MS_B_VOTE = 20_000L

/**
 * How long the finished reveal stays on the TV after phones get the round reveal.
 */
const val PHASE_MS_B_REVEAL = 6_000L

/**
 * How long the outro holds before the loop ends the game.
 */
const val PHASE_MS_B_OUTRO = 15_000L

/**
 * Sent to phones in each submit-open message.
 */
const val SUBMIT_MAX_LEN = 80
