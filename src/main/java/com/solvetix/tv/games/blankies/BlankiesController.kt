package com.solvetix.tv.games.blankies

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

class BlankiesController(
    private val ctx: SubgameContext,
) : SubgameController {

    private enum class Phase { SUBMIT, FROZEN, VOTE, REVEAL }

    private val _screen = MutableStateFlow<ScreenState>(ScreenState.Intro)
    val screen: StateFlow<ScreenState> = _screen.asStateFlow()

    private var initialRoster: List<Player> = emptyList()
    private val scores = mutableMapOf<String, Int>()
    private val history = mutableListOf<Map<String, Int>>()
    private val memories = mutableListOf<BlankiesRoundStory>()
    private val outroReveal = OutroReveal(outroRevealAction(ctx))
    @Volatile
    private var outroPhones: Map<String, JsonElement> = emptyMap()
    private var promptsForGame: List<String> = emptyList()

    /** Players who dropped out; their submissions and votes are ignored. */
    private val dropped = mutableSetOf<String>()

    private val roundLock = Mutex()
    private var live: RoundState? = null
    private var gameJob: Job? = null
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
        // A string JsonPrimitive prints with its quotes, so they are trimmed before the type is
        // compared.
        val type = (payload as? JsonObject)?.get("type")?.toString()?.trim('"')
        // Only these types replace the stored screen and bump the counter; ticks and other
        // payloads are broadcast without changing the last standing screen.
        if (type in setOf("status", "votes_locked", "reveal", "round_reveal", "tally", "outro")) {
            phoneScreen = payload
            screenNo.incrementAndGet()
        }
        ctx.broadcast(payload)
    }

    // ---- lifecycle ----

    override suspend fun onStart(players: List<Player>) {
        initialRoster = players
        for (p in players) scores[p.id] = 0
        // Custom questions are drawn first; packaged ones fill the remaining rounds.
        val custom = ctx.drawCustom("blankies", 1, rng)
        val pool = BlankiesPrompts.pool(ctx.afterDark)
        // Packaged prompts fill what custom ones leave: with rounds unset (3) and one custom
        // prompt, two packaged ones are drawn.
        val packaged = ctx.drawContent(pool, (ctx.rounds ?: 3) - custom.size, rng) { it }
        // Shuffled so custom prompts don't always come first.
        promptsForGame = (custom + packaged).shuffled(rng)
        gameJob = ctx.scope.launch { runGameLoop() }
    }

    override suspend fun onMessage(playerId: String, payload: JsonElement) {
        // Payloads that fail to decode are dropped silently.
        val parsed = try {
            wireJson.decodeFromJsonElement(BlankiesPayload.serializer(), payload)
        } catch (_: Throwable) {
            return
        }
        // Only players from the starting roster may act; anyone else is ignored.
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
        if (playerId in dropped) return@withLock
        val rs = live ?: return@withLock
        if (rs.phase != Phase.SUBMIT) return@withLock
        // Messages for another round are ignored, so late submissions can't land in the next
        // round.
        if (parsed.roundNo != rs.roundNo) return@withLock
        // Text is trimmed and capped at MAX_CHARS before newlines become spaces, which keeps the
        // length within the cap.
        val text = parsed.text.trim().take(MAX_CHARS).replace('\n', ' ')
        if (text.isEmpty()) return@withLock
        // A second submission in the same round overwrites the first.
        rs.submissions[playerId] = text
        // Called while roundLock is held.
        publishCountsLocked()
        // Acknowledge with the current countdown value.
        val secLeft = rs.lastSecondsLeft
        val tickPayload = wireJson.encodeToJsonElement(
            BlankiesPayload.serializer(),
            BlankiesPayload.SubmitTick(
                roundNo = rs.roundNo,
                secondsLeft = secLeft,
                countsAsThinking = true,
            ),
        )
        ctx.sendTo(playerId, tickPayload)
    }

    private suspend fun handleVote(
        playerId: String,
        parsed: BlankiesPayload.Vote,
    ) = roundLock.withLock {
        if (playerId in dropped) return@withLock
        val rs = live ?: return@withLock
        if (rs.phase != Phase.VOTE) return@withLock
        if (parsed.roundNo != rs.roundNo) return@withLock
        // Must be a ballot line that isn't your own.
        val line = rs.ballot[parsed.entryId] ?: return@withLock
        if (line.authorId == playerId) return@withLock
        // A later vote in the same round replaces the earlier one.
        rs.votes[playerId] = parsed.entryId
        publishCountsLocked()
        val secLeft = rs.lastSecondsLeft
        val tickPayload = wireJson.encodeToJsonElement(
            BlankiesPayload.serializer(),
            BlankiesPayload.VoteTick(
                roundNo = rs.roundNo,
                secondsLeft = secLeft,
                countsAsThinking = true,
            ),
        )
        ctx.sendTo(playerId, tickPayload)
    }

    companion object {
        private const val MAX_CHARS = 80
    }
}
