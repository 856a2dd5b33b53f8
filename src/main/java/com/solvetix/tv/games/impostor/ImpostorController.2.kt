package com.solvetix.tv.games.impostor

import com.solvetix.tv.game.OutroReveal
import com.solvetix.tv.game.SubgameContext
import com.solvetix.tv.game.SubgameController
import com.solvetix.tv.state.Player
import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class ImpostorController constructor(
    private val ctx: SubgameContext,
    private val observeMs: Long = 45_000L,
) : SubgameController {

    /** Where the current round is. */
    enum class Phase { INTRO, OBSERVE, VOTING, REVEAL }

    private var currentRound: RoundState? = null
    private var gameJob: Job? = null
    /** Who was impostor last round; left out of the next pick. */
    private var previousImpostorId: String? = null
    internal var roundJob: Job? = null

    private val _screen = MutableStateFlow<ScreenState>(ScreenState.Intro)
    val screen: StateFlow<ScreenState> = _screen.asStateFlow()

    /** The players the game started with. Set in [onStart]. */
    private var initialRoster: List<Player> = emptyList()

    /** Score map keyed by player id. Every starting player is seeded with 0 in [onStart]. */
    internal val scores = mutableMapOf<String, Int>()
    internal val scoreHistory = mutableListOf<MutableMap<String, Int>>()

    internal val storyRounds = mutableListOf<ImpRound>()

    private val outroReveal = OutroReveal { ctx.scope }

    @Volatile private var outroPhones: Map<String, JsonElement> = emptyMap()

    /** Tasks drawn for this game from the content pool. Set in [onStart]. */
    private var tasksForGame: List<Task> = emptyList()

    /** Players dropped mid-game. Guarded by [voteLock]. */
    private val dropped = mutableSetOf<String>()

    /** Serializes accusations, drops and rejoins. */
    private val voteLock = Mutex()

    /** RNG for the task draw and the impostor pick, seeded from [SecureRandom]. */
    private val replayRng = Random(SecureRandom().nextLong())

    /** The last phone screen broadcast; [screenNo] counts how many have been sent. */
    @Volatile private var phoneScreen: JsonElement =
        wireJson.encodeToJsonElement(ImpostorPayload.serializer(), ImpostorPayload.Status())
    private val screenNo = AtomicInteger()

    private suspend fun broadcastPhone(payload: JsonElement) {
        // The JSON string's toString keeps its quotes, which trim removes. Payloads that are not
        // objects give a null type and are never remembered.
        val type = (payload as? JsonObject)?.get("type")?.toString()?.trim('"')
        // Screen-type payloads are remembered so a rejoining phone can be shown the current screen.
        if (type in setOf("status", "votes_locked", "reveal", "round_reveal", "tally", "outro")) {
            phoneScreen = payload
            // Counted after phoneScreen is stored, so a snapshot that sees an unchanged count was
            // taken after any earlier screen was stored.
            screenNo.incrementAndGet()
        }
        ctx.broadcast(payload)
    }

    override suspend fun onStart(players: List<Player>) {
        initialRoster = players
        for (player in players) {
            scores[player.id] = 0
        }
        // Plays 3 rounds when ctx.rounds is null.
        tasksForGame = ctx.drawContent(Tasks.pool(ctx.afterDark), ctx.rounds ?: 3, replayRng) { it.instruction }
        gameJob = ctx.scope.launch { runGameLoop() }
    }

    /** Picks a random active voter other than last round's impostor, or null with fewer than 3 voters. */
    private fun pickImpostorForRound(): String? {
        val ids = snapshotActiveVoters().map { it.id }
        if (ids.size < 3) return null
        val previous = previousImpostorId
        // With at least 3 voters, removing last round's impostor still leaves 2 or more
        // candidates, so random() never gets an empty list. Example: voters A, B, C with B last
        // time picks from A and C.
        return (if (previous != null && ids.size > 1) ids - previous else ids).random(replayRng)
    }

    override suspend fun onMessage(playerId: String, payload: JsonElement) {
        // Payloads that fail to decode are silently ignored.
        val msg = runCatching {
            wireJson.decodeFromJsonElement(ImpostorPayload.serializer(), payload)
        }.getOrNull() ?: return
        if (msg !is ImpostorPayload.Accuse) return
        if (initialRoster.none { it.id == playerId }) return
        if (initialRoster.none { it.id == msg.targetId }) return
        if (msg.targetId == playerId) return
        voteLock.withLock {
            if (playerId in dropped) return
            if (msg.targetId in dropped) return
            val round = currentRound ?: return
            if (round.phase != Phase.VOTING) return
            // Accusations tagged with another round are ignored.
            if (msg.roundNo != round.roundNo) return
            // Keyed by accuser, so a repeat accusation replaces the earlier one and the count
            // stays at one per voter.
            round.accusations[playerId] = msg.targetId
            publishVotedCountLocked(round.accusations.size)
        }
    }

    override suspend fun onPlayerRejoined(playerId: String) {
        voteLock.withLock {
            // remove runs only for starting players and is true only if they were dropped, so a
            // player who was never dropped is not readmitted.
            val readmitted = initialRoster.any { it.id == playerId } && dropped.remove(playerId)
            val round = currentRound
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
        // Repeats until no screen broadcast happened during a snapshot, so the phone ends on the
        // newest screen.
        while (true) {
            val before = screenNo.get()
            snapshotOnceLocked(playerId, voteReset)
            if (screenNo.get() == before) break
        }
    }
}
