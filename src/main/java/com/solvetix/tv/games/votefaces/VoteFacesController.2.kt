package com.solvetix.tv.games.votefaces

import com.solvetix.tv.game.OutroReveal
import com.solvetix.tv.game.SubgameContext
import com.solvetix.tv.game.SubgameController
import com.solvetix.tv.state.Player
import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonElement

class VoteFacesController(private val ctx: SubgameContext) : SubgameController {

    private var gameJob: Job? = null

    private val _screen = MutableStateFlow<ScreenState>(ScreenState.Intro)

    var initialRoster: List<Player> = emptyList()
    val scores = mutableMapOf<String, Int>()
    val scoreHistory = mutableListOf<Map<String, Int>>()

    val storyRounds = mutableListOf<VfRound>()
    private val outroReveal = OutroReveal { ctx.now() }
    @Volatile private var outroPhones: Map<String, JsonElement> = emptyMap()
    val titles = mutableMapOf<String, MutableList<String>>()

    /** Drawn once in [onStart]: up to 2 host custom prompts plus the rest from the shared
     *  pool, shuffled together. */
    var roundPrompts: List<Prompt> = emptyList()
    val backfillSeed: Long = SecureRandom().nextLong()

    val dropped = mutableSetOf<String>()

    private val voteLock = Mutex()

    val screen: StateFlow<ScreenState> = _screen.asStateFlow()

    fun getStoryAnalytics(): VoteFacesStoryAnalytics = calculateStoryAnalytics(storyRounds, titles)

    private suspend fun broadcastPhone(payload: JsonElement) {
        // toString on a JSON string keeps its quotes, hence the trim.
        val type = (payload as? kotlinx.serialization.json.JsonObject)?.get("type")?.toString()?.trim('"')
        // Only these screen-level types become the stored phone screen; other payloads go out but
        // are not replayed to rejoining phones. A non-object payload gives a null type and is
        // never stored.
        if (type in setOf("status", "votes_locked", "reveal", "round_reveal", "tally", "outro")) {
            phoneScreen = payload
            screenNo.incrementAndGet()
        }
        ctx.broadcast(payload)
    }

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
        // The pool fills whatever the host prompts leave: with 5 rounds and 2 host prompts, 3 come
        // from the pool.
        val poolPrompts = ctx.drawContent(Prompts.pool(ctx.afterDark), roundCount - hostPrompts.size, rng) { it.question }
        // Shuffling keeps host prompts from always coming first.
        roundPrompts = (hostPrompts + poolPrompts).shuffled(rng)
        gameJob = ctx.scope.launch { runGameLoop() }
    }

    override suspend fun onMessage(playerId: String, payload: JsonElement) {
        // Undecodable payloads are dropped silently.
        val msg = runCatching { wireJson.decodeFromJsonElement(VoteFacesPayload.serializer(), payload) }.getOrNull() ?: return
        if (msg !is VoteFacesPayload.Vote) return
        if (msg.targetId == playerId) return
        // Voter and target must both be in the starting roster.
        if (initialRoster.none { it.id == playerId } || initialRoster.none { it.id == msg.targetId }) return
        voteLock.withLock {
            if (playerId in dropped || msg.targetId in dropped) return
            val round = currentRound
            // Stale votes from an earlier round or outside VOTING are ignored.
            if (round == null || round.phase != Phase.VOTING || msg.roundNo != round.roundNo) return
            // A later vote replaces the earlier one, so votes.size counts voters, not messages.
            round.votes[playerId] = msg.targetId
            publishVotedCountLocked(round.votes.size)
        }
    }

    override suspend fun onPlayerRejoined(playerId: String) {
        voteLock.withLock {
            // dropped.remove runs only for roster members, thanks to short-circuiting.
            val wasDropped = initialRoster.any { it.id == playerId } && dropped.remove(playerId)
            val round = currentRound
            if (!wasDropped || round == null || round.phase != Phase.VOTING) {
                sendSnapshotLocked(playerId)
                return
            }
            // A dropped player came back mid-vote: republish the vote count and resend the
            // screen to every active voter.
            publishVotedCountLocked(round.votes.size)
            for (p in snapshotActiveVoters()) sendSnapshotLocked(p.id, voteReset = false)
        }
    }

    /** Resends the snapshot until no screen change happened while it was being sent. */
    private suspend fun sendSnapshotLocked(playerId: String, voteReset: Boolean = false) {
        while (true) {
            // broadcastPhone bumps screenNo without holding voteLock, so a screen change can land
            // mid-send; comparing before and after catches it, and the loop keeps resending while
            // screens keep changing.
            val before = screenNo.get()
            snapshotOnceLocked(playerId, voteReset)
            if (screenNo.get() == before) break
        }
    }

    // ── Screen model ──

    private var currentRound: RoundState? = null

    data class RoundState(
        val roundNo: Int,
        val prompt: Prompt,
        val candidates: List<Player>,
        val votes: MutableMap<String, String> = mutableMapOf(),
        var phase: Phase,
        var team: List<String> = emptyList(),
        var pointsPlusPlus: Int = 0,
        var magicTrick: Boolean = false
    )

    enum class Phase { PROMPT, VOTING, LOCKING, REVEAL, TALLY }

    sealed interface ScreenState {
        object Intro : ScreenState
        data class Prompt(val roundNo: Int, val totalRounds: Int, val question: String) : ScreenState
        data class Voting(val roundNo: Int, val voted: Int, val total: Int) : ScreenState
        data class Reveal(val roundNo: Int, val cells: List<VoteFacesCell>) : ScreenState
        data class RoundResults(val rows: List<Results.ScoreRow>) : ScreenState {
            /**
             * Rows sharing a name collapse to one entry, and the last row wins.
             */
            val scores: Map<String, Int> get() = rows.associate { it.name to it.score }
        }
        data class Conclusion(val results: Results) : ScreenState { val rows get() = results.rows }
    }

    // ── Engine ──

    val screenNo = AtomicInteger()
    // Last screen-level payload broadcast to the phones.
    @Volatile
    private var phoneScreen: JsonElement = wireJson.encodeToJsonElement(VoteFacesPayload.serializer(), VoteFacesPayload.Status())
    /**
     * With no round count in the context, the game runs 5 rounds.
     */
    private val roundCount: Int = ctx.rounds ?: 5
}
