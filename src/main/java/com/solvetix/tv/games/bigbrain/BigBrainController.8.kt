package com.solvetix.tv.games.bigbrain

import com.solvetix.tv.game.SubgameContext
import com.solvetix.tv.game.SubgameController
import com.solvetix.tv.state.Player
import com.solvetix.tv.ui.FinaleStory
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Handles answer responses, roster refreshes for the on-screen state, and players rejoining a running round.
class BigBrainController : SubgameController {
    private lateinit var ctx: SubgameContext
    private lateinit var gate: Mutex
    private lateinit var engine: BrainEngine

    private lateinit var roster: LinkedHashMap<String, Player>
    private val connected = LinkedHashSet<String>()
    private val away = LinkedHashSet<String>()
    private var wagers: BrainWagers? = null
    private lateinit var mutableScreen: MutableStateFlow<BrainScreen>
    private var special: List<BrainQuestion> = emptyList()
    private var card: BrainShuffled? = null
    private var story: FinaleStory? = null
    private var no = 0
    private var clue = 0
    private var answersAt = 0L
    private var deadline = 0L
    private var stopped = false
    private lateinit var phase: String

    /**
     * Responses count only while the special question is open, for the current question number and
     * before the deadline; late or stale ones are dropped without reply.
     */
    private suspend fun acceptResponse(id: String, n: Int, response: BrainResponse) {
        if (phase != "special_open" || n != no ||
            ctx.nowMillis() >= deadline) return
        // The engine gets the time elapsed since answers opened, and a false result means the
        // response is not locked and nothing is sent.
        if (!engine.respond(id, response, clue, ctx.nowMillis() - answersAt)) return
        val data: Map<String, Any> = when (response) {
            is BrainResponse.Pin -> mapOf("x" to response.pin.x, "y" to response.pin.y)
            is BrainResponse.Guess -> mapOf("value" to response.value)
            is BrainResponse.Order -> mapOf("order" to response.order)
            is BrainResponse.Letter -> mapOf(
                "clue" to response.clue, "letter" to response.letter
            )
        }
        // The responder's echo carries their own answer fields on top of the shared round info.
        sendRound(
            id, "locked",
            mapOf(
                "no" to no, "kind" to card!!.question.kind,
                "locked" to activeLocks(), "players" to seated().size
            ) + data
        )
        // Every connected player gets the updated locked-in count.
        for (other in connected.toList()) {
            send(other, BrainPayload.Count(no, activeLocks(), seated().size))
        }
        showQuestion()
        // The round advances only once everyone seated is done, so the last response triggers it.
        if (!allDone()) return
        advance()
    }

    private fun refreshRoster() {
        val roster = roster.values.toList()
        mutableScreen.value = when (val current = mutableScreen.value) {
            is BrainScreen.Special -> current.copy(
                state = current.state.copy(
                    players = roster,
                    seated = seated()
                )
            )
            is BrainScreen.Category -> current.copy(players = roster)
            is BrainScreen.Reveal -> current.copy(
                players = roster,
                bets = if (current.wagers != null) {
                    // Bets are filled only when the reveal shows wagers, and a scored player
                    // without a bet shows 0.
                    engine.scores.keys.associateWith {
                        wagers?.bets?.get(it) ?: 0
                    }
                } else {
                    null
                },
                scores = engine.scores.toMap()
            )
            is BrainScreen.Standings -> current.copy(
                board = rows(current.board.associate { it.player.id to it.was })
            )
            is BrainScreen.Handoff -> {
                // The story is rebuilt from the new roster and stored for later use.
                val story = brainStory(engine, roster, ctx.drinking, ctx.tonight)
                this.story = story
                current.copy(board = rows(), story = story)
            }
            is BrainScreen.Outro -> current.copy(board = rows())
            else -> current
        }
    }

    override suspend fun onPlayerRejoined(playerId: String) {
        gate.withLock {
            if (stopped) return
            // Unknown players are refused once ten are seated or the game is in its outro, while
            // known players can always return.
            if (playerId !in roster && (roster.size >= 10 || phase == "outro")) {
                send(playerId, BrainPayload.Full(phase == "outro"))
                return
            }
            // Fresh player data is preferred, falling back to the stored roster entry, and if
            // neither exists the rejoin is ignored.
            val player = ctx.players.value.firstOrNull {it.id == playerId}
                ?: roster[playerId] ?: return
            roster[playerId] = player
            away.remove(playerId)
            connected.add(playerId)
            engine.join(playerId)
            refreshRoster()
            when (phase) {
                "setup" -> {
                    showSetup()
                    tellAll()
                    // In setup the refreshed lobby is all there is to resend.
                    return
                }
                "reveal", "drink",
                "standings", "halftime",
                "pick" -> updateSabotage()
                else -> Unit
            }
            if (phase == "wager") {
                for (other in connected.filter { it != playerId }) {
                    send(other, BrainPayload.WagerCount(wagerLocks(), seated().size))
                }
            }
            tell(playerId)
            if (phase in setOf("answers", "special_open")) {
                for (other in connected.filter { it != playerId }) {
                    send(other, BrainPayload.Count(no, activeLocks(), seated().size))
                }
            }
            if (phase in setOf(
                    "answers", "question", "special_open",
                    "letter_result", "round"
                )
            ) {
                // Question screens are redrawn so the returning player appears in the seated
                // count.
                showQuestion()
            }
            if (phase == "wager") showWager()
        }
    }
}
