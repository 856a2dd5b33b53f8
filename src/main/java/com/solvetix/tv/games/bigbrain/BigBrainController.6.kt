package com.solvetix.tv.games.bigbrain

import com.solvetix.tv.game.SubgameContext
import com.solvetix.tv.game.SubgameController
import com.solvetix.tv.state.Player
import com.solvetix.tv.ui.FinaleStory
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.random.Random

class BigBrainController : SubgameController {
    private var answersAt: Long
    private var card: BrainShuffled?
    private var deadline: Long
    private var no: Int
    private var picked: String?
    private var picker: String?
    private var stopped: Boolean
    private var story: FinaleStory?
    private var wagers: BrainWagers?
    private val ctx: SubgameContext
    private val engine: BrainEngine
    /**
     * Insertion order fixes the order in which names appear in the lists built from roster.values.
     */
    private val roster: LinkedHashMap<String, Player>
    private var pools: List<BrainPool>
    private var setup: BrainSetup
    private var special: List<BrainQuestion>
    private var questions: List<BrainQuestion>
    private var phase: String
    private var before: Map<String, Int>
    private var gains: Map<String, Int>
    private var curses: Map<String, BrainCurse>
    private var drinkers: Set<String>
    private var offers: List<BrainPack>
    private val mutableScreen: MutableStateFlow<BrainScreen>

    /** Builds the payload for the current phase and sends it to one player. */
    private suspend fun tell(id: String) {
        // Once stopped, no payload of any kind goes out, including the round-specific ones from
        // tellRound.
        if (stopped) return
        // When tellRound has already sent a payload for this player, the phase payload below is
        // skipped.
        if (tellRound(id)) return
        val card = card
        // Clamped so a passed deadline reads as 0 rather than a negative countdown.
        val left = (deadline - ctx.nowMillis()).coerceAtLeast(0L)
        // Players who are not drinking keep seeing the reveal while the others drink.
        val shown = if (phase == "drink" && id !in drinkers) "reveal" else phase
        val payload: BrainPayload = when (shown) {
            "question" -> BrainPayload.Question(
                no,
                questions.size,
                pack().name,
                card!!.question.q,
                left,
                curse(id),
                if (wagerQuestion()) wagers?.bets?.get(id) ?: 0 else null,
                card.question.kind,
                faceImage(false),
            )

            "reveal" -> {
                // A player with no score entry defaults to rank 1. When there is no earlier rank,
                // the previous rank falls back to the current one, so no movement is shown.
                val ranks = brainRanks(engine.scores)
                BrainPayload.Reveal(
                    no,
                    questions.size,
                    card!!.question.q,
                    card.answers,
                    card.right,
                    engine.locks[id]?.pick,
                    gains[id] ?: 0,
                    engine.scores[id] ?: 0,
                    ranks[id] ?: 1,
                    before[id] ?: ranks[id] ?: 1,
                    roster.size,
                    card.question.fact,
                    // Everyone else who did not lock in the right answer.
                    roster.values
                        .filter { it.id != id && engine.locks[it.id]?.pick != card.right }
                        .map { it.name },
                    sabotageState(id),
                    if (wagerQuestion()) wagers?.bets?.get(id) ?: 0 else null,
                    if (wagerQuestion()) {
                        // Lists the other players' bets, highest first, each with what that player
                        // gained.
                        roster.values
                            .filter { it.id != id }
                            .map { BrainPayload.Bet(it.name, wagers?.bets?.get(it.id) ?: 0, gains[it.id] ?: 0) }
                            .sortedByDescending { it.bet }
                    } else {
                        null
                    },
                    card.question.kind,
                    faceImage(true),
                    card.question.special?.credit.takeIf { card.question.kind == "face" },
                )
            }

            "answers" -> {
                // The answer window is the player's curse-adjusted deadline, or the plain clock
                // without a curse. Remaining time subtracts the time elapsed since answersAt and
                // is capped by the phase's overall time left. For example, a 15000 ms window with
                // 6000 ms elapsed gives 9000, but only 4000 if left is 4000. Seconds come from
                // integer division, so 15500 shows as 15.
                val clock = clock()
                BrainPayload.Answers(
                    no,
                    questions.size,
                    card!!.question.q,
                    card.answers,
                    ((curses[id]?.deadlineMs(clock) ?: clock) / 1000).toInt(),
                    minOf(
                        left,
                        ((curses[id]?.deadlineMs(clock()) ?: clock()) - (ctx.nowMillis() - answersAt))
                            .coerceAtLeast(0L),
                    ),
                    engine.locks[id]?.pick,
                    activeLocks(),
                    seated().size,
                    curse(id),
                    if (wagerQuestion()) wagers?.bets?.get(id) ?: 0 else null,
                    engine.locks[id]?.let { lock ->
                        if (wagerQuestion()) wagers?.bets?.get(id) ?: 0 else lock.points
                    },
                    card.question.kind,
                    faceImage(false),
                )
            }

            "sabotaged" -> BrainPayload.Sabotaged(
                no,
                questions.size,
                curses.values.map {
                    // getValue throws unless both the curser and the victim are still in the
                    // roster.
                    BrainPayload.Line(roster.getValue(it.by).name, roster.getValue(it.victim).name, it.kind, it.victim)
                },
                left,
            )

            "pick" -> BrainPayload.PickPack(
                no,
                questions.size,
                picker!!,
                roster.getValue(picker!!).name,
                id == picker,
                offers.map { BrainPayload.Offer(it.id, it.name) },
                left,
                picked,
            )

            "category" -> BrainPayload.Category(no, questions.size, pack().id, pack().name, left)

            "drink" -> BrainPayload.Drink(
                no,
                drinkers.map { roster.getValue(it).name },
                id in drinkers,
                left,
                questions.size,
            )

            "setup" -> {
                // How many questions the chosen packs can actually deal.
                val deal = brainDeal(
                    pools.filter { it.pack.id in setup.on }.associate { it.pack.id to it.questions },
                    special.filter { it.packId in setup.on },
                    setup.questions,
                    Random(0),
                ).size
                // The fixed seed keeps the dealt count the same on every call. Start is allowed
                // only if at least one question can be dealt. dealt is set only when the count
                // falls short of the requested number.
                BrainPayload.Setup(
                    id == ctx.hostId,
                    roster[ctx.hostId]?.name ?: "the host",
                    setup.mode,
                    pools.map {
                        BrainPayload.Pack(it.pack.id, it.pack.name, it.questions.size, it.pack.id in setup.on)
                    },
                    setup.questions,
                    drinking = ctx.drinking,
                    canStart = deal > 0,
                    dealt = deal.takeIf { it < setup.questions },
                )
            }

            "wager" -> {
                // The wager is on the final question, so its pack comes from the last question and
                // both position fields are questions.size. first throws if no pool holds that
                // pack.
                val pack = pools.first { it.pack.id == questions.last().packId }.pack
                BrainPayload.Wager(
                    questions.size,
                    questions.size,
                    pack.id,
                    pack.name,
                    engine.scores[id] ?: 0,
                    wagers!!.limits[id] ?: 0,
                    window = 20_000L,
                    left = left,
                    bet = wagers!!.bets[id],
                    locked = wagerLocks(),
                    seated = seated().size,
                )
            }

            "halftime", "standings" -> {
                // The board already on screen is reused so the payload matches the displayed
                // standings. Otherwise it is rebuilt from rows().
                val board = (mutableScreen.value as? BrainScreen.Standings)?.board ?: rows()
                BrainPayload.Standings(
                    no,
                    questions.size,
                    board.map { BrainPayload.Board(it.player.id, it.player.name, it.score, it.rank, it.was) },
                    left,
                    sabotageState(id),
                    phase == "halftime",
                    (mutableScreen.value as? BrainScreen.Standings)?.awards?.map {
                        BrainPayload.Award(it.title, roster.getValue(it.playerId).name, it.detail, it.playerId)
                    },
                )
            }

            else -> {
                // A player without an award gets a null title and detail.
                val award = story?.awards?.firstOrNull { it.playerId == id }
                BrainPayload.Outro(
                    rows().map { BrainPayload.ScoreLine(it.player.id, it.score) },
                    story?.how,
                    award?.title,
                    award?.detail,
                    ctx.drinking,
                )
            }
        }
        send(id, payload)
        // Drink and pick payloads are followed by a separate sabotage-state message.
        if (shown == "drink" || shown == "pick") send(id, sabotageState(id))
    }
}
