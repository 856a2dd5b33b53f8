/*
 * Runs one game of a party vote on the TV: for each drawn prompt, players vote on their phones for
 * another player, missing votes are filled in, votes are revealed one by one, the most-voted
 * players win a point and a title, and standings follow, before a per-player outro and a
 * GameResult. onStart draws prompts and launches runGameLoop, which walks PROMPT, VOTING, LOCKING,
 * backfill, REVEAL and TALLY for every round. The vote, leave and rejoin handlers change votes and
 * dropped only under voteLock. The TV collects the screen flow, while phones get payloads through
 * broadcastPhone or sendTo.
 */
package com.solvetix.tv.games.votefaces

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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
import com.solvetix.tv.ui.SolvetixColors
import com.solvetix.tv.ui.WaitingChips
import com.solvetix.tv.ui.finaleStory
import com.solvetix.tv.ui.nightLine
import com.solvetix.tv.ui.ScreenPadH
import com.solvetix.tv.ui.ScreenPadV
import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.Volatile
import kotlin.random.Random
import kotlinx.coroutines.CancellationException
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
import kotlinx.serialization.json.encodeToJsonElement

/**
 * Phase lengths in milliseconds, each handed to ctx.pause except VOTING, which sets the round
 * deadline; 15000 gives the 15 second vote window.
 */
const val PHASE_MS_LOCKING = 3000L
const val PHASE_MS_OUTRO = 15000L
const val PHASE_MS_PROMPT = 3000L
const val PHASE_MS_REVEAL = 6000L
const val PHASE_MS_TALLY = 5000L
const val PHASE_MS_VOTING = 15000L
/**
 * Round count used when ctx.rounds is null.
 */
const val VOTEFACES_ROUND_COUNT = 5

/**
 * Shared codec for phone payloads; ignoreUnknownKeys lets onMessage decode a vote whose JSON
 * carries extra fields instead of discarding it.
 */
internal val wireJson = Json {
    ignoreUnknownKeys = true
}

/**
 * Holds all state for one game, shared by the game loop and the phone handlers, with voteLock
 * guarding the round and the dropped set.
 */
class VoteFacesController(private val ctx: SubgameContext) : SubgameController {

    /**
     * The launched game loop, kept so onEnd can cancel it.
     */
    private var gameJob: Job? = null

    /**
     * Starts at Intro, so the TV shows the title card until the first prompt phase replaces it.
     */
    private val _screen = MutableStateFlow<ScreenState>(ScreenState.Intro)

    /**
     * Players present at onStart; only they may vote, be voted for, score or get an outro, and
     * anyone else who connects gets the next-game Status.
     */
    var initialRoster: List<Player> = emptyList()
    /**
     * Player id to rounds won, seeded to 0 in onStart and raised by 1 for each winner in
     * runRevealPhase.
     */
    val scores = mutableMapOf<String, Int>()
    /**
     * One copy of scores appended per reveal, so entry 0 is the board after round 1.
     */
    val scoreHistory = mutableListOf<Map<String, Int>>()

    /**
     * One VfRound per finished reveal, handed to voteFacesStory for the outro.
     */
    val storyRounds = mutableListOf<VfRound>()
    /**
     * Timed by the context clock; begun at the start of the outro, it wraps each outro payload
     * both in the live send and in reconnect snapshots.
     */
    private val outroReveal = OutroReveal { ctx.nowMillis() }
    // The outro reveal payload keyed by recipient.
    @Volatile private var outroPhones: Map<String, JsonElement> = emptyMap()
    /**
     * Player id to every title won, one entry per round won, so a title won twice appears twice.
     */
    val titles = mutableMapOf<String, MutableList<String>>()

    /** Drawn once in [onStart]: up to 2 host custom prompts plus the rest from the shared
     *  pool, shuffled together. */
    var roundPrompts: List<Prompt> = emptyList()
    // Seeds the deterministic backfill of missing votes.
    val backfillSeed: Long = SecureRandom().nextLong()

    /**
     * Ids of players who left; they leave the voter list, cannot vote or be voted for, and are
     * flagged on the scoreboard until onPlayerRejoined removes them.
     */
    val dropped = mutableSetOf<String>()

    /**
     * Serialises the loop's phase changes and backfill with onMessage, onPlayerLeft and
     * onPlayerRejoined.
     */
    private val voteLock = Mutex()

    /**
     * Read-only view of the TV state, collected by TvScreen.
     */
    val screen: StateFlow<ScreenState> = _screen.asStateFlow()

    /**
     * Stores screen-level payloads before broadcasting them: a type in the set becomes phoneScreen
     * and bumps screenNo, so a phone reconnecting outside VOTING gets the latest screen; any other
     * type is broadcast without being stored.
     */
    private suspend fun broadcastPhone(payload: JsonElement) {
        // The type field is read as raw JSON text and its quotes trimmed, so "reveal" becomes
        // reveal; a non-object payload or one without a type yields null, which matches nothing in
        // the set.
        val type = (payload as? kotlinx.serialization.json.JsonObject)?.get("type")?.toString()?.trim('"')
        if (type in setOf("status", "votes_locked", "reveal", "round_reveal", "tally", "outro")) {
            phoneScreen = payload
            screenNo.incrementAndGet()
        }
        ctx.broadcast(payload)
    }

    /**
     * Resets scores and titles for every starting player, draws this game's prompts with a
     * SecureRandom-seeded rng, and starts the loop.
     */
    override suspend fun onStart(players: List<Player>) {
        initialRoster = players
        for (p in players) {
            scores[p.id] = 0
            titles[p.id] = mutableListOf()
        }
        val rng = kotlin.random.Random(SecureRandom().nextLong())
        // Up to 2 host-supplied custom prompts, stamped "Group Chat Certified"; the remaining
        // rounds come from the shared pool, then everything is shuffled.
        val hostQuestions = ctx.drawCustom("votefaces", 2, rng)
        val hostPrompts = hostQuestions.map { Prompt(it, "Group Chat Certified") }
        // The pool covers the rounds the host prompts leave, e.g. 5 rounds with 2 host prompts
        // draws 3 from the pool.
        val poolPrompts = ctx.drawContent(Prompts.pool(ctx.afterDark), roundCount - hostPrompts.size, rng) { it.question }
        roundPrompts = (hostPrompts + poolPrompts).shuffled(rng)
        // launch returns at once, so onStart finishes while the rounds run in ctx.scope.
        gameJob = ctx.scope.launch { runGameLoop() }
    }

    /**
     * Cheap checks run outside the lock: undecodable or non-vote payloads, self-votes and ids
     * outside initialRoster are ignored without a reply.
     */
    override suspend fun onMessage(playerId: String, payload: JsonElement) {
        val msg = runCatching { wireJson.decodeFromJsonElement(VoteFacesPayload.serializer(), payload) }.getOrNull() ?: return
        if (msg !is VoteFacesPayload.Vote) return
        if (msg.targetId == playerId) return
        if (initialRoster.none { it.id == playerId } || initialRoster.none { it.id == msg.targetId }) return
        voteLock.withLock {
            if (playerId in dropped || msg.targetId in dropped) return
            val round = currentRound
            // Only the open round's own number counts, so a vote sent for a previous round after a
            // new one began is discarded.
            if (round == null || round.phase != Phase.VOTING || msg.roundNo != round.roundNo) return
            // Votes are keyed by voter, so a second tap replaces the first and votes.size counts
            // distinct voters.
            round.votes[playerId] = msg.targetId
            publishVotedCountLocked(round.votes.size)
        }
    }

    override suspend fun onPlayerRejoined(playerId: String) {
        voteLock.withLock {
            // The && short-circuit means an id outside the roster never touches dropped and counts
            // as not dropped.
            val wasDropped = initialRoster.any { it.id == playerId } && dropped.remove(playerId)
            val round = currentRound
            // A player who was never dropped, or who returns outside VOTING, only gets their own
            // snapshot.
            if (!wasDropped || round == null || round.phase != Phase.VOTING) {
                sendSnapshotLocked(playerId)
                return
            }
            // A dropped player came back mid-vote: republish the vote count and resend the
            // screen to every active voter.
            publishVotedCountLocked(round.votes.size)
            // The rejoiner is active again, so they get the prompt too, and every other phone gets
            // a voter list that includes them.
            for (p in snapshotActiveVoters()) sendSnapshotLocked(p.id, voteReset = false)
        }
    }

    /** Resends the snapshot until no screen change happened while it was being sent. */
    private suspend fun sendSnapshotLocked(playerId: String, voteReset: Boolean = false) {
        // Callers hold voteLock, but the reveal, tally and outro bump screenNo outside it, so a
        // snapshot sent during one of those can already be stale and is sent again.
        while (true) {
            val before = screenNo.get()
            snapshotOnceLocked(playerId, voteReset)
            if (screenNo.get() == before) break
        }
    }

    // ── Screen model ──

    private var currentRound: RoundState? = null

    // ── Engine ──

    val screenNo = AtomicInteger()
    // Last screen-level payload broadcast to the phones; the screen sent on reconnect outside VOTING.
    @Volatile
    private var phoneScreen: JsonElement = wireJson.encodeToJsonElement(VoteFacesPayload.serializer(), VoteFacesPayload.Status())
    /**
     * Sets the totals shown and how many pool prompts are drawn; the loop itself runs one round
     * per entry in roundPrompts.
     */
    private val roundCount: Int = ctx.rounds ?: VOTEFACES_ROUND_COUNT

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
        // A null round, before the first or between rounds, falls to the else branch and gets
        // phoneScreen.
        when (round?.phase) {
            Phase.VOTING -> {
                // secondsLeft rounds up: 1500 ms left gives 2, 1 ms gives 1, and a passed
                // deadline gives 0 rather than a negative count.
                ctx.sendTo(playerId, wireJson.encodeToJsonElement<VoteFacesPayload>(
                    VoteFacesPayload.PromptRound(
                        roundNo = round.roundNo,
                        totalRounds = roundCount,
                        promptText = round.prompt.question,
                        voters = snapshotActiveVoters().map { VoterBrief(it.id, it.name, it.colorIndex, it.avatarUrl) },
                        secondsLeft = ((round.deadlineMs - ctx.nowMillis() + 999) / 1000).toInt().coerceAtLeast(0),
                        selectedTargetId = round.votes[playerId],
                        voteReset = voteReset,
                    )
                ))
            }
            else -> {
                // Outside VOTING the phone gets the current phone screen.
                ctx.sendTo(playerId, phoneScreen)
            }
        }
    }

    /**
     * Marks the player dropped in every phase, but edits votes only while they can still change;
     * from REVEAL on the frozen votes stand and the leaver stays on the board flagged dropped.
     */
    override suspend fun onPlayerLeft(playerId: String) {
        voteLock.withLock {
            dropped.add(playerId)
            val round = currentRound
            if (round != null &&
                (round.phase == Phase.PROMPT || round.phase == Phase.VOTING || round.phase == Phase.LOCKING)
            ) {
                // The leaver's own vote and any votes cast for them are removed.
                val vacated = round.votes.filterValues { it == playerId }.keys
                round.votes.remove(playerId)
                round.votes.entries.removeAll { it.value == playerId }
                publishVotedCountLocked(round.votes.size)
                // Voters whose pick was the leaver may vote again.
                if (round.phase == Phase.VOTING) {
                    for (p in snapshotActiveVoters()) sendSnapshotLocked(p.id, voteReset = p.id in vacated)
                }
            }
        }
    }

    override suspend fun onEnd() {
        // Cancelling the job raises a CancellationException inside runGameLoop at its next
        // suspension.
        gameJob?.cancel()
    }

    /**
     * Runs rounds in prompt order, then the outro, then reports the result. A cancellation inside
     * is rethrown as a new CancellationException; any throwable reaching the outer catch reports
     * the current result through endGame before rethrowing, unless the scope's Job is already
     * cancelled. After a normal finish the result is reported only if that Job is not cancelled.
     */
    private suspend fun runGameLoop() {
        try {
            try {
                val prompts = roundPrompts
                for ((index, prompt) in prompts.withIndex()) {
                    val round = RoundState(
                        roundNo = index + 1,
                        prompt = prompt,
                    )
                    // The round becomes visible to the handlers under voteLock, starting in
                    // PROMPT.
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

                    // Clearing it stops leaves from editing the finished round and sends rejoiners
                    // phoneScreen until the next round starts.
                    voteLock.withLock { currentRound = null }
                }

                // OUTRO
                runOutroPhase()
            } catch (e: CancellationException) {
                throw CancellationException("VoteFaces cancelled")
            }
        } catch (t: Throwable) {
            if (ctx.scope.coroutineContext[Job]!!.isCancelled) throw t
            ctx.endGame(buildResult())
            throw t
        }
        if (ctx.scope.coroutineContext[Job]!!.isCancelled) return
        ctx.endGame(buildResult())
    }

    // -----------------------------------------------------------------------
    // Phases
    // -----------------------------------------------------------------------

    private suspend fun runPromptPhase(round: RoundState) {
        // The phase flip and the empty Status go out together under the lock, so phones leave the
        // last tally screen before the TV holds the prompt for 3 seconds.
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
        ctx.pause(PHASE_MS_PROMPT)
    }

    /**
     * Opens voting with a deadline 15 s out, then polls every 250 ms until the deadline passes or
     * voting is complete.
     */
    private suspend fun runVotingPhase(round: RoundState) {
        voteLock.withLock {
            round.phase = Phase.VOTING
            round.deadlineMs = ctx.nowMillis() + PHASE_MS_VOTING
            val briefs = snapshotActiveVoters().map {
                VoterBrief(id = it.id, name = it.name, colorIndex = it.colorIndex, avatarUrl = it.avatarUrl)
            }
            _screen.value = ScreenState.VotingPhase(
                roundNo = round.roundNo,
                totalRounds = roundCount,
                prompt = round.prompt.question,
                voters = briefs,
                votedCount = round.votes.size,
                secondsLeft = 15,
            )
            broadcastPrompt(round, briefs)
        }
        // Per-second countdown ticks; bail as soon as every participant has voted
        // or fewer than two participants remain.
        var lastShown = -1
        while (true) {
            val remaining = round.deadlineMs - ctx.nowMillis()
            if (remaining <= 0L) break
            // Rounded-up seconds: 14760 ms left gives 15 and 13990 gives 14, so a tick goes to
            // phones only when the whole second changes.
            val secs = ((remaining + 999L) / 1000L).toInt()
            val allDone = voteLock.withLock {
                val ids = snapshotActiveVoters().map { it.id }.toSet()
                // Ends early once fewer than two players remain active, or once every active
                // player has voted.
                ids.size < 2 || ids.all { it in round.votes.keys }
            }
            _screen.update { s ->
                if (s is ScreenState.VotingPhase) s.copy(secondsLeft = secs) else s
            }
            if (secs != lastShown) {
                broadcastPhone(
                    wireJson.encodeToJsonElement(
                        VoteFacesPayload.serializer(),
                        VoteFacesPayload.VoteTick(secondsLeft = secs),
                    )
                )
                lastShown = secs
            }
            // The break follows the tick, so the last computed second is still published before
            // voting ends.
            if (allDone) break
            ctx.pause(250)
        }
    }

    private suspend fun runLockingPhase(round: RoundState) {
        voteLock.withLock {
            // From LOCKING on, onMessage rejects new votes.
            round.phase = Phase.LOCKING
            // secondsLeft 0 makes Content show votes locked and drop the countdown.
            _screen.update { s ->
                if (s is ScreenState.VotingPhase) s.copy(secondsLeft = 0) else s
            }
            broadcastPhone(
                wireJson.encodeToJsonElement(
                    VoteFacesPayload.serializer(),
                    VoteFacesPayload.VotesLocked(),
                )
            )
        }
        ctx.pause(PHASE_MS_LOCKING)
    }

    /**
     * Gives every active player who didn't vote a random other active player, with the rng seeded
     * per round so a round in this game always backfills the same way.
     */
    private suspend fun fillMissingVotes(round: RoundState) {
        voteLock.withLock {
            // Freeze the real votes before backfill.
            round.realVotes = round.votes.toMap()

            val participantIds = snapshotActiveVoters().map { it.id }
            val allIds = participantIds.toSet()
            // Mixes the game seed with the round: e.g. round 3 adds 3000 to the prompt's hash
            // before the xor.
            val rng = Random(backfillSeed xor (round.roundNo.toLong() * 1000L + round.prompt.question.hashCode()))
            for (pid in participantIds) {
                if (pid in round.votes) continue
                // Candidates are active players other than the voter, so a backfilled vote never
                // targets oneself or a dropped player.
                val candidates = (allIds - pid).toList()
                // A player who is the only one active gets no vote.
                if (candidates.isEmpty()) continue
                val pick = candidates.random(rng)
                round.votes[pid] = pick
            }
        }
    }

    /**
     * Animates the reveal of every vote, awards the round's title to the
     * winners and broadcasts the result to the phones.
     */
    private suspend fun runRevealPhase(roundState: RoundState): RevealResult {
        // Snapshot votes + flip phase to REVEAL under the vote lock.
        val frozen = voteLock.withLock {
            // After this flip onMessage rejects votes and onPlayerLeft leaves votes alone, so the
            // copy below is the final vote set.
            roundState.phase = Phase.REVEAL
            roundState.votes.toMap()
        }

        // Everyone tied for the most votes wins.
        val tallied = frozen.values.groupingBy { it }.eachCount()
        // With no votes, tallied is empty, winners is empty and nobody scores. Example: C=2, A=1,
        // B=1 gives max 2 and winners [C]; A=2, C=2 gives two winners and a title suffixed × 2.
        val maxCount = tallied.values.maxOrNull() ?: 0
        val winners = tallied.filterValues { it == maxCount }.keys.toList()
        // A tie gets an ×N suffix on the title.
        val title = if (winners.size > 1) {
            "${roundState.prompt.title} × ${winners.size}"
        } else {
            roundState.prompt.title
        }

        // Award +1 per round to every winner, append title per round so
        // the per-round list preserves repeats.
        for (w in winners) {
            // Every tied winner gets the full point.
            scores[w] = (scores[w] ?: 0) + 1
            titles.getOrPut(w) { mutableListOf() }.add(title)
        }

        // Snapshot the cumulative scoreboard after this round.
        scoreHistory += scores.toMap()

        // Record the round with its tally of real votes.
        val realTally = roundState.realVotes.values
            .groupingBy { it }
            .eachCount()
        storyRounds += VfRound(
            question = roundState.prompt.question,
            title = title,
            votes = realTally,
            total = roundState.realVotes.size,
            titleWinners = winners.toList(),
        )

        val reveal = RevealResult(frozen, winners, title)

        // Vote rows are shown in an order shuffled with a per-round seed.
        val voteRows = frozen.entries.shuffled(Random(backfillSeed xor roundState.roundNo.toLong()))
            .map { VoteReveal(it.key, it.value) }
        var reveal2 = ScreenState.RevealPhase(
            prompt = roundState.prompt.question,
            order = voteRows,
            shown = 0,
            crowned = false,
            winners = reveal.winners,
            title = reveal.title,
            players = initialRoster,
        )
        // Rows start hidden (shown = 0) and are uncovered one per step after this 700 ms pause.
        _screen.value = reveal2
        ctx.pause(700)

        // Per-step delay from RevealPacing, chosen by how many rows there are.
        val stepMs = RevealPacing.stepMs(voteRows.size)
        for (i in voteRows.indices) {
            reveal2 = reveal2.copy(shown = i + 1)
            _screen.value = reveal2
            // Every vote tile gets its own 'pop', pitched a little higher each time.
            Sfx.play(Sfx.Sound.POP, pitch = 0.85f + i * 0.07f)
            ctx.pause(stepMs)
        }
        // Hold the full vote set on screen under a drumroll for 1.5s.
        Sfx.drumroll(true)
        ctx.pause(1500)

        // Stop the drumroll, play the reveal chime and show the winning
        // title(s) for 6 seconds before moving on.
        Sfx.drumroll(false)
        Sfx.play(Sfx.Sound.REVEAL)
        // crowned switches RevealStage from the counting text to the winner block and highlights
        // the winners in the grid.
        _screen.value = reveal2.copy(crowned = true)

        broadcastPhone(
            wireJson.encodeToJsonElement(
                VoteFacesPayload.serializer(),
                VoteFacesPayload.Reveal(
                    votes = reveal.votes.map { VoteReveal(it.key, it.value) },
                    winnerIds = reveal.winners,
                    title = reveal.title,
                    names = initialRoster.associate { it.id to it.name },
                ),
            )
        )
        ctx.pause(PHASE_MS_REVEAL)

        return reveal
    }

    private suspend fun runTallyPhase(roundState: RoundState, reveal: RevealResult) {
        // Phase flip under the lock; a leave now only marks the player dropped.
        voteLock.withLock { roundState.phase = Phase.TALLY }
        // Includes dropped players, flagged, so the TV board still lists them.
        val entries = scoreboardEntries()
        _screen.value = ScreenState.TallyPhase(
            roundNo = roundState.roundNo,
            totalRounds = roundCount,
            board = entries,
            lastWinners = reveal.winners,
            lastTitle = reveal.title,
        )
        broadcastPhone(
            wireJson.encodeToJsonElement(
                VoteFacesPayload.serializer(),
                VoteFacesPayload.Tally(
                    entries = entries.map {
                        TallyEntry(playerId = it.player.id, score = it.score, titles = it.titles)
                    },
                ),
            )
        )
        ctx.pause(PHASE_MS_TALLY)
    }

    // Snapshots `dropped` under voteLock, then ranks every roster player by
    // score, highest first.
    private suspend fun scoreboardEntries(): List<ScoreEntry> {
        val droppedSnap: Set<String> = voteLock.withLock { dropped.toSet() }
        return initialRoster
            .map { p ->
                ScoreEntry(
                    player = p,
                    score = scores[p.id] ?: 0,
                    titles = titles[p.id]?.toList() ?: emptyList(),
                    dropped = droppedSnap.contains(p.id),
                )
            }
            .sortedByDescending { it.score }
    }

    /**
     * Keeps roster order; each call site in this class holds voteLock.
     */
    private fun snapshotActiveVoters(): List<Player> {
        // Reads `dropped` without taking voteLock.
        return initialRoster.filter { !dropped.contains(it.id) }
    }

    /**
     * Only a VotingPhase state changes; in any other state the call does nothing. The voter list
     * is rebuilt along with the count, so leaves and rejoins show on the TV.
     */
    private fun publishVotedCountLocked(count: Int) {
        // Caller holds voteLock. Just rebuild the screen state
        // with the new voted count and publish.
        _screen.update { s ->
            if (s is ScreenState.VotingPhase) {
                val active = snapshotActiveVoters()
                s.copy(
                    votedCount = count,
                    voters = active.map {
                        VoterBrief(
                            id = it.id, name = it.name,
                            colorIndex = it.colorIndex, avatarUrl = it.avatarUrl,
                        )
                    },
                )
            } else s
        }
    }

    // ---- Outro ----

    /**
     * Builds the finale story from the final scores, publishes the final
     * screen, sends each player their `VoteFacesPayload.Outro` through the
     * outro reveal, then holds so players can read it.
     */
    private suspend fun runOutroPhase() {
        outroReveal.begin(FinaleTimeline(initialRoster.size).winnerAt)
        val sorted = scoreboardEntries()
        // An empty roster gives 0 and no winners; otherwise every player tied at the top score is
        // a winner.
        val maxScore = sorted.firstOrNull()?.score ?: 0
        val winners = sorted.filter { it.score == maxScore }.map { it.player }
        val endscreen = voteFacesStory(
            roster = initialRoster,
            rows = sorted.map { it.player to it.score },
            history = scoreHistory,
            rounds = storyRounds,
            drinking = ctx.drinking,
        )
        // The night line is only set when there is exactly one winner.
        val storyForAll = endscreen.copy(
            night = winners.singleOrNull()?.let {
                nightLine(it.id, it.name, ctx.tonight)
            },
        )
        val message = ScreenState.FinalPhase(
            winners = winners,
            board = sorted,
            story = storyForAll,
        )
        // One outro payload per roster player, carrying that player's award.
        val playerOutros: MutableMap<String, JsonElement> = mutableMapOf()
        for (p in initialRoster) {
            // Players without an award get a null title and detail.
            val award = storyForAll.awards.firstOrNull { it.playerId == p.id }
            val playerOutro = VoteFacesPayload.Outro(
                winners = winners.map { it.id },
                titles = titles.mapValues { (_, lines) -> lines.toList() },
                names = initialRoster.associate { it.id to it.name },
                how = endscreen.how,
                award = award?.title,
                awardDetail = award?.detail,
                drinks = ctx.drinking,
                board = sorted.map {
                    VfScoreLine(playerId = it.player.id, score = it.score)
                },
            )
            playerOutros[p.id] = wireJson.encodeToJsonElement(
                VoteFacesPayload.serializer(), playerOutro,
            )
        }
        // Set before screenNo is bumped, so a snapshot racing this sees the change, resends, and
        // then sends the outro first.
        outroPhones = playerOutros
        screenNo.incrementAndGet()
        _screen.value = message
        // Send each player's outro payload, wrapped by the outro reveal.
        for ((playerId, payload) in playerOutros) {
            val env = outroReveal.message(payload)
            ctx.sendTo(playerId, env)
        }
        // Give players a beat to read it.
        ctx.pause(PHASE_MS_OUTRO)
    }

    /**
     * Ranks from the current scores, so a result reported after a failure reflects only the rounds
     * revealed so far.
     */
    private suspend fun buildResult(): GameResult {
        val sorted = scoreboardEntries()
        val maxScore = sorted.firstOrNull()?.score ?: 0
        val winners = sorted.filter { it.score == maxScore }
        // Single winner slot: on a tie, the first tied player in ranking
        // order is reported.
        val winner = winners.firstOrNull()?.player
        return GameResult(
            "votefaces",
            winner,
            titles.mapValues { it.value.toList() },
            sorted.map {
                GameResult.ScoreLine(playerId = it.player.id, score = it.score)
            },
        )
    }

    /**
     * Passes only round number, total, prompt and voters; the reconnect snapshot also fills in
     * secondsLeft, the voter's own pick and voteReset.
     */
    private suspend fun broadcastPrompt(round: RoundState, voters: List<VoterBrief>) {
        broadcastPhone(
            wireJson.encodeToJsonElement(
                VoteFacesPayload.serializer(),
                VoteFacesPayload.PromptRound(
                    round.roundNo,
                    roundCount,
                    round.prompt.question,
                    voters,
                ),
            ),
        )
    }

    /** Final phase shows the finale board; every other state renders [Content] inside the backdrop. */
    @Composable internal fun ScreenPreview(s: ScreenState, drinking: Boolean = false) {
        if (s is ScreenState.FinalPhase) {
            FinalBoard(
                "ultimate menace",
                s.board.map { it.player to it.score },
                accent = SolvetixColors.pink,
                winnerIds = s.winners.map { it.id }.toSet(),
                story = s.story ?: finaleStory(s.board.map { it.player to it.score }, drinking),
                game = "votefaces",
            )
            return
        }
        Backdrop {
            Box(Modifier.fillMaxSize().padding(horizontal = ScreenPadH, vertical = ScreenPadV)) {
                Content(s, drinking)
            }
        }
    }

    @Composable override fun TvScreen() {
        // Recomposes the screen on every new state value.
        val state by screen.collectAsState()
        ScreenPreview(state, ctx.drinking)
    }

    /**
     * Large display-font text that RevealStage and Content use for prompts and headlines; size is
     * in sp.
     */
    @Composable internal fun Hero(
        s: String,
        mod: Modifier = Modifier,
        size: Int = 96,
        maxLines: Int = 3,
    ) {
        FitText(
            s, mod, SolvetixColors.onBg,
            fontSize = size.sp,
            fontFamily = LocalDisplay.current,
            maxLines = maxLines,
        )
    }

    @Composable private fun Label(s: String) {
        FitText(s, color = SolvetixColors.onBgDim, fontSize = 32.sp, maxLines = 1)
    }

    @Composable private fun Timer(tMs: Int) = GameTimer(tMs)

  /**
   * votes include backfilled ones; winners and title become the tally screen's last result.
   */
  private data class RevealResult(
    val votes: Map<String, String>,
    val winners: List<String>,
    val title: String,
  )

  /** Renders the game screen for the given screen state, picking the stage by phase. */
  @Composable
  private fun Content(s: ScreenState, isPreview: Boolean) {
    val pink = SolvetixColors.pink

    // Intro shows only the title card, with the tagline read from a new VoteFacesGame.
    if (s == ScreenState.Intro) {
      GameTitle(
        name = "votefaces",
        gameId = "votefaces",
        tagline = VoteFacesGame().tagline,
        accent = pink,
      )
      return
    }

    Column(
      modifier = Modifier.fillMaxSize(),
      verticalArrangement = Arrangement.spacedBy(16.dp),
      horizontalAlignment = Alignment.Start,
    ) {
      // Reveal and final states get an empty round label.
      val headerRound =
        when (s) {
          is ScreenState.PromptPhase -> "round ${s.roundNo} / ${s.totalRounds}"
          is ScreenState.VotingPhase -> "round ${s.roundNo} / ${s.totalRounds}"
          is ScreenState.TallyPhase -> "after round ${s.roundNo}"
          else -> ""
        }
      val headerTitle =
        when (s) {
          is ScreenState.PromptPhase -> "the prompt"
          is ScreenState.VotingPhase ->
            if (s.secondsLeft > 0) "pick a face on ur phone" else "votes locked"
          is ScreenState.RevealPhase -> "the verdict"
          is ScreenState.TallyPhase -> "scoreboard"
          else -> "final"
        }
      // Countdown only while voting is still open.
      val seconds = (s as? ScreenState.VotingPhase)?.secondsLeft?.takeIf { it > 0 }

      PhaseHeader(
        round = headerRound,
        line = headerTitle,
        seconds = seconds,
        gameId = "votefaces",
        name = "votefaces",
        accent = pink,
      )

      when (s) {
        is ScreenState.PromptPhase -> {
          val prompt = s.prompt
          GameStage(modifier = Modifier.weight(1f)) {
            Box(
              modifier = Modifier.fillMaxSize(),
              contentAlignment = Alignment.CenterStart,
            ) {
              Hero(prompt, size = 112, maxLines = 2)
            }
          }
        }
        is ScreenState.VotingPhase -> {
          val totalVoters = s.voters.size
          val lockedInCount = s.votedCount
          // Voter briefs become Players so the shared stage and chip components can take them.
          val votersForStage =
            s.voters.map { p -> Player(id = p.id, name = p.name, colorIndex = p.colorIndex, avatarUrl = p.avatarUrl) }

          GameStage(modifier = Modifier.weight(1f)) {
            VotersStage(votersForStage, pink, this@VoteFacesController, s)
          }

          // done is empty, so no chip is marked done; progress shows only in the count label,
          // e.g. "3 / 5 locked in".
          WaitingChips(
            players = votersForStage,
            done = emptySet(),
            label = "$lockedInCount / $totalVoters locked in",
          )
        }
        is ScreenState.RevealPhase -> {
          GameStage(modifier = Modifier.weight(1f)) { RevealStage(s, pink, this@VoteFacesController) }
        }
        is ScreenState.TallyPhase -> {
          GameStage(modifier = Modifier.weight(1f)) { TallyStage(s) }
        }
        is ScreenState.FinalPhase -> {}
        else -> {}
      }
    }
  }

    /**
     * dropped comes from a snapshot of the dropped set taken when the board was built.
     */
    data class ScoreEntry(val player: Player, val score: Int, val titles: List<String>, val dropped: Boolean)

    sealed interface ScreenState {
        data object Intro : ScreenState

    data class PromptPhase(val roundNo: Int, val totalRounds: Int, val prompt: String) : ScreenState

    data class VotingPhase(
        val roundNo: Int, val totalRounds: Int, val prompt: String,
        val voters: List<VoterBrief>, val votedCount: Int, val secondsLeft: Int
    ) : ScreenState

        /**
         * order holds every vote in reveal order; shown is how many of them are visible, and
         * crowned flips once all are out.
         */
        data class RevealPhase(
            val prompt: String, val order: List<VoteReveal>, val shown: Int,
            val crowned: Boolean, val winners: List<String>, val title: String,
            val players: List<Player>
        ) : ScreenState

    data class TallyPhase(
        val roundNo: Int, val totalRounds: Int, val board: List<ScoreEntry>,
        val lastWinners: List<String>, val lastTitle: String
    ) : ScreenState

    /**
     * runOutroPhase always sets story; ScreenPreview builds one when it is null.
     */
    data class FinalPhase(val winners: List<Player>, val board: List<ScoreEntry>, val story: FinaleStory? = null) : ScreenState
    }

    /**
     * votes maps voter id to target id and grows through backfill; realVotes is the copy taken
     * just before backfill.
     */
    private class RoundState(
        val roundNo: Int,
        val prompt: Prompt,
        var phase: Phase = Phase.PROMPT,
        var deadlineMs: Long = 0L,
        val votes: MutableMap<String, String> = mutableMapOf(),
        var realVotes: Map<String, String> = emptyMap()
    )

    /**
     * Per-round phases in the order the loop runs them; the outro has none, and currentRound is
     * null then.
     */
    enum class Phase { PROMPT, VOTING, LOCKING, REVEAL, TALLY }
}
