package com.solvetix.tv.games.bigbrain

import com.solvetix.tv.game.SubgameContext
import com.solvetix.tv.game.SubgameController
import com.solvetix.tv.state.Player
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.random.Random

class BigBrainController : SubgameController {
    lateinit var ctx: SubgameContext
    private val rng = Random

    // players by id
    private lateinit var roster: LinkedHashMap<String, Player>
    private val connected = LinkedHashSet<String>()
    lateinit var phase: String private set
    var deadline = 0L
    internal var stopped = false

    // --- TV screen + the active engine -------------------------------------------
    private lateinit var mutableScreen: MutableStateFlow<BrainScreen>
    private lateinit var engine: BrainEngine
    private lateinit var questions: List<BrainQuestion>
    private var no = 0                     // question counter
    private var clue = 0                   // clue number in a letter round
    private var wagers: BrainWagers? = null
    private var card: BrainShuffled? = null
    private var gains: Map<String, Int> = emptyMap()
    private var letterClosed: Set<String>? = null  // who was connected when a letter round closed on its last clue

    // --- drink punishments (drinking games only) ----------------------------------
    private var drinkers = setOf<String>()        // who drinks after this reveal
    private var curses: Map<String, BrainCurse> = emptyMap()
    private lateinit var streaks: BrainStreaks

    // --- pack picking ---------------------------------------------------------------
    private lateinit var pools: List<BrainPool>
    private var offers = listOf<BrainPack>()
    private var picker: String? = null
    private var picked: String? = null
    private var pickerPrevious: Map<String, Int> = emptyMap()

    /** Moves the game on from the current phase; returns true once the game is over. */
    internal suspend fun advance(): Boolean {
        when (phase) {
            "special_open" -> {
                // A letter round shows its clue result; any other special round settles.
                val q = card!!.question
                if (q.kind == "letter") {
                    // Clue 5 is the last one, so the players connected at that moment are kept;
                    // settleRound charges drink streaks against them rather than whoever is
                    // connected once the result screen ends.
                    if (clue == 5) letterClosed = connected.toSet()
                    phase = "letter_result"
                    deadline = ctx.nowMillis() + 1500
                    showQuestion()
                } else settleRound()
            }

            "round" -> if (card!!.question.kind == "letter") beginOpen() else beginReading()
            "category" -> beginReading()
            "question" -> beginOpen()
            "wager" -> { nextQuestion(); return false }
            "answers" -> {
                // Settle the answers, then show the reveal.
                gains = engine.settle(if (wagerQuestion()) wagers else null)
                // Only players with a positive gain count as earners; streaks.close decides from
                // them and the connected set who drinks.
                drinkers = if (ctx.drinking) {
                    val earners = gains.filterValues { it > 0 }.keys
                    streaks.close(connected, earners)
                } else emptySet()
                phase = "reveal"
                deadline = ctx.nowMillis() + 7000
                mutableScreen.value = BrainScreen.Reveal(
                    no, questions.size, card!!, roster.values.toList(),
                    engine.locks.toMap(),
                    gains,
                    engine.locks.filter { it.value.pick == card!!.right }.minByOrNull { it.value.elapsedMs }?.key,
                    if (wagerQuestion()) engine.scores.keys.associateWith { wagers?.bets?.get(it) ?: 0 } else null,
                    engine.scores.toMap())
            }

            "reveal" ->
                if (drinkers.isNotEmpty()) {
                    phase = "drink"
                    deadline = ctx.nowMillis() + 5000
                    mutableScreen.value = BrainScreen.Drink(
                        drinkers.map { roster.getValue(it) })
                } else afterReveal()

            "halftime", "standings" -> {
                // Offer packs from the upcoming plain questions and let one player pick.
                val upcoming = questions.drop(no)
                    .filter { it.kind !in BRAIN_SPECIAL_KINDS }
                    .let { if (questions.size >= 5) it.dropLast(1) else it }
                // When there are at least five questions, the last upcoming plain question is left
                // out of the offers.
                val ids = brainOffers(upcoming, card?.question?.packId, rng)
                // Every offered id must match a pack in pools, or first() throws.
                offers = ids.map { id -> pools.first { it.pack.id == id }.pack }
                // Picking needs at least two connected players and one offer; otherwise play goes
                // straight to the next question.
                if (connected.size < 2 || offers.isEmpty()) {
                    nextQuestion()
                    return false
                } else {
                    picker = brainPicker(connected, engine.scores, pickerPrevious,
                        roster.keys.toList())
                    // Cleared so that if the pick deadline passes with no choice, the "pick"
                    // branch picks the first offer itself.
                    picked = null
                    phase = "pick"
                    deadline = ctx.nowMillis() + 10000
                    showPick()
                }
            }

            "pick" ->
                if (picked == null) { choosePack(offers.first().id); return false } else { nextQuestion(); return false }

            "sabotaged" -> {
                // Curses on players who have left are dropped before the question is shown.
                curses = curses.filterKeys { it in connected }
                phase = "question"
                deadline = ctx.nowMillis() + 3000L
                showQuestion()
            }

            "letter_result" ->
                if (clue < 5) {
                    // Clues run up to 5; each step reopens answering for the next clue.
                    clue++; engine.nextClue(); beginOpen()
                } else settleRound()

            "drink" -> afterReveal()

            "outro" -> { stopped = true; return true }
        }
        // Every branch that did not return early falls through here, so all players are told the
        // new state.
        tellAll()
        return false
    }

    /** Settles a special round, then shows its reveal. */
    private fun settleRound() {
        // Special rounds settle without wagers.
        gains = engine.settle()
        drinkers = if (ctx.drinking) streaks.close(
            letterClosed ?: connected, gains.filterValues { it > 0 }.keys) else emptySet()
        phase = "reveal"
        deadline = ctx.nowMillis() + 7000
        mutableScreen.value = BrainScreen.Special(
            BrainRoundState(no, questions.size, card!!, roster.values.toList(), phase, 7000L,
                engine.responses.toMap(), engine.letters.mapValues { it.value.toMap() },
                gains, clue, seated()))
    }

    private suspend fun sendRound(id: String, type: String, fields: Map<String, Any>) {
        // Nothing is sent once the outro has stopped the game.
        if (stopped) return
        // A failed send to one player is swallowed so it cannot abort the round for the others.
        runCatching { ctx.sendTo(id, brainRoundMessage(type, fields)) }
    }
}
