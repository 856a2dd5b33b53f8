package com.solvetix.tv.games.bigbrain

import com.solvetix.tv.game.SubgameContext
import com.solvetix.tv.game.SubgameController
import com.solvetix.tv.state.Player
import kotlin.random.Random
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

class BigBrainController(
    private val ctx: SubgameContext,
    private val json: Json,
    private val engine: BrainEngine,
    private var pools: List<BrainPool>,
) : SubgameController {
    private val gate = Mutex()
    private val rng = Random.Default
    private var picker: String? = null
    private var phase = "pick"
    private var setup = BrainSetup()
    private val roster = LinkedHashMap<String, Player>()
    private val connected = LinkedHashSet<String>()
    private var questions: List<BrainQuestion> = emptyList()
    private val sabotage = BrainSabotage()
    private var curses: Map<String, BrainCurse> = emptyMap()
    private var wagers: BrainWagers? = null
    private var no = 0
    private var clue = 0
    private var answersAt = 0L
    private var deadline = 0L
    private var stopped = false

    override suspend fun onMessage(playerId: String, payload: JsonElement) {
        // One lock covers every message, so phase, deadline and counter checks stay consistent
        // with the state changes made in the same branch.
        gate.withLock {
            // Messages are ignored after stopping and from ids not currently connected, even if
            // they are in the roster.
            if (stopped || playerId !in connected) return
            val obj = payload as? JsonObject ?: return
            // jsonPrimitive throws when "type" is an object or array; that case yields null and
            // skips the field checks below.
            val type = runCatching { obj["type"]?.jsonPrimitive?.content }.getOrNull()
            if (type in setOf("pin", "guess", "order", "letter")) {
                // Answer messages must carry every required field as a non-string primitive.
                val required = when (type) {
                    "pin" -> listOf("no", "x", "y")
                    "guess" -> listOf("no", "value")
                    "letter" -> listOf("no", "clue")
                    else -> listOf("no")
                }
                if (required.any {
                        // A missing field or a non-primitive value throws, and the default of true
                        // rejects it the same way as a string value.
                        runCatching { obj.getValue(it).jsonPrimitive.isString }.getOrDefault(true)
                    }) return
                if (type == "order") {
                    val items = obj["order"] as? JsonArray ?: return
                    if (!items.all {
                            // Each item must be a non-string primitive. An object or array item
                            // throws and is rejected, while an empty array passes.
                            runCatching { !it.jsonPrimitive.isString }.getOrDefault(false)
                        }) return
                }
                // Unlike the other fields, "letter" must be a JSON string.
                if (type == "letter" &&
                    !runCatching { obj.getValue("letter").jsonPrimitive.isString }.getOrDefault(false)) return
            }
            val msg = runCatching {
                json.decodeFromJsonElement(BrainPayload.serializer(), payload)
            }.getOrNull() ?: return
            when (msg) {
                is BrainPayload.SetupSet -> {
                    if (phase != "setup" || playerId != ctx.hostId) return
                    val knobs = listOf(msg.mode, msg.pack, msg.questions).count { it != null }
                    // Exactly one of mode, pack or questions may be set per message; zero or two
                    // are dropped.
                    if (knobs != 1) return
                    setup = setup.change(msg.mode, msg.pack?.let { it.id to it.on },
                        msg.questions, pools.map { it.pack.id }.toSet())
                    showSetup()
                    tellAll()
                }
                BrainPayload.SetupStart -> {
                    if (phase != "setup" || playerId != ctx.hostId) return
                    start()
                }
                is BrainPayload.Pick -> {
                    // A pick arriving exactly at the deadline is already too late.
                    if (phase != "answers" || msg.no != no || ctx.nowMillis() >= deadline) return
                    val ms = ctx.nowMillis() - answersAt
                    // Only an explicit false blocks the pick; a player with no curse is allowed.
                    if (curses[playerId]?.permits(msg.pick, ms, clock()) == false) return
                    val locked = engine.lock(playerId, msg.pick, ms) ?: return
                    send(playerId, BrainPayload.Locked(
                        no,
                        locked.pick,
                        if (wagerQuestion()) wagers?.bets?.get(playerId) ?: 0 else locked.points,
                        activeLocks(),
                        seated().size,
                        if (wagerQuestion()) wagers?.bets?.get(playerId) ?: 0 else null))
                    for (id in connected.toList()) send(id, BrainPayload.Count(no, activeLocks(), seated().size))
                    showQuestion()
                    if (allDone()) advance()
                }
                is BrainPayload.Pin -> acceptResponse(playerId, msg.no,
                    BrainResponse.Pin(BrainPin(msg.x, msg.y)))
                is BrainPayload.Guess -> acceptResponse(playerId, msg.no,
                    BrainResponse.Guess(msg.value))
                is BrainPayload.Order -> acceptResponse(playerId, msg.no,
                    BrainResponse.Order(msg.order))
                is BrainPayload.Letter -> acceptResponse(playerId, msg.no,
                    BrainResponse.Letter(msg.clue, msg.letter))
                is BrainPayload.Sabotage -> {
                    // When no is past the last question, q is null and the limit below falls back
                    // to 4.
                    val q = questions.getOrNull(no)
                    val refusal = sabotage.accept(playerId, msg.victimId, msg.kind,
                        sabotageOpen(), connected, rng,
                        if (q?.kind == "realfake") 2 else 4)
                    if (refusal != null) send(playerId, BrainPayload.SabotageNo(refusal))
                    else {
                        send(playerId, BrainPayload.SabotageOk(
                            msg.victimId, roster.getValue(msg.victimId).name, msg.kind))
                        updateSabotage()
                    }
                }
                is BrainPayload.PackPick -> {
                    if (phase != "pick" || playerId != picker || ctx.nowMillis() >= deadline) return
                    choosePack(msg.id)
                }
                is BrainPayload.WagerSet -> {
                    // The wager is numbered one past the last question index, so with 10 questions
                    // it is no 10.
                    if (phase != "wager" || msg.no != questions.size || ctx.nowMillis() >= deadline) return
                    if (!wagers!!.lock(playerId, msg.bet)) return
                    send(playerId, BrainPayload.WagerLocked(msg.bet, wagerLocks(), seated().size))
                    for (id in connected.toList()) send(id, BrainPayload.WagerCount(wagerLocks(), seated().size))
                    showWager()
                    if (wagerDone()) advance()
                }
                else -> Unit
            }
        }
    }

}
