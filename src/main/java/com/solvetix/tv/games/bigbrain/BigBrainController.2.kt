package com.solvetix.tv.games.bigbrain

import com.solvetix.tv.game.OutroReveal
import com.solvetix.tv.game.SubgameContext
import com.solvetix.tv.game.SubgameController
import com.solvetix.tv.state.Player
import com.solvetix.tv.ui.FinaleStory
import com.solvetix.tv.ui.FinaleTimeline
import kotlin.random.Random
import kotlinx.coroutines.flow.MutableStateFlow

class BigBrainController(private val ctx: SubgameContext) : SubgameController {
    private val engine = BrainEngine()
    private val roster = LinkedHashMap<String, Player>()
    private val connected = LinkedHashSet<String>()
    private lateinit var pools: List<BrainPool>
    private lateinit var setup: BrainSetup
    private lateinit var special: List<BrainQuestion>
    private val reveal = OutroReveal()

    private var phase = ""
    private var deadline = 0L
    private var questions: List<BrainQuestion> = emptyList()
    private var no = 0
    private var card: BrainShuffled? = null
    private var clue = 0
    private var letterClosed: Set<String>? = null
    private var before: Map<String, Int> = emptyMap()
    private var gains: Map<String, Int> = emptyMap()
    private var wagers: BrainWagers? = null
    private var picker: String? = null
    private var offers: List<BrainPack> = emptyList()
    private var picked: String? = null
    private var forceCategory = false
    private var previousStandings: Map<String, Int> = emptyMap()
    private var answersAt = 0L

    private val rng = Random.Default
    private val sabotage = BrainSabotage(rng)
    private var curses: Map<String, BrainCurse> = emptyMap()
    private var pickerPrevious: Map<String, Int> = emptyMap()
    private var story: FinaleStory? = null

    private val mutableScreen = MutableStateFlow<BrainScreen?>(null)

    private fun showSetup() {
        mutableScreen.value = BrainScreen.Setup(pools, setup, roster.values.toList(),
            roster[ctx.hostId]?.name ?: "the host", ctx.drinking)
    }

    private fun showQuestion() {
        val q = card ?: return
        // special phases, and non-choice questions while being read, use the special screen
        if (phase !in setOf("round", "special_open", "letter_result") &&
            (brainChoice(q.question.kind) || phase != "question")) {
            mutableScreen.value = BrainScreen.Question(no, questions.size, q,
                roster.values.toList(),
                locked = engine.locks.keys.toSet(),
                rem = if (phase == "answers") (deadline - ctx.nowMillis()).coerceAtLeast(0) else null,
                cursed = curses.keys,
                bets = if (wagerQuestion()) wagers?.bets ?: emptyMap() else null,
                seated())
        } else {
            mutableScreen.value = BrainScreen.Special(BrainRoundState(no, questions.size, q,
                roster.values.toList(), phase,
                rem = (deadline - ctx.nowMillis()).coerceAtLeast(0),
                say = engine.responses.toMap(),
                letters = engine.letters.mapValues { it.value.toMap() },
                gains, clue, seated()))
        }
    }

    private suspend fun start() {
        // With no packs enabled, or nothing left after dealing or the freshness draw, start
        // returns without setting a phase or a screen.
        if (setup.on.isEmpty()) return
        val byPack = pools.filter { it.pack.id in setup.on }.associate { it.pack.id to it.questions }
        val onSpecial = special.filter { it.packId in setup.on }
        val served = brainDeal(byPack, onSpecial, setup.questions, rng)
        if (served.isEmpty()) return
        val freshServed = ctx.drawFreshContent(served, served.size, rng) { it.id }
        val ok = freshServed.map { it.id }.toSet()
        questions = served.filter { it.id in ok }   // keep the dealt order, minus the ones not drawn fresh
        if (questions.isEmpty()) return
        // The rank baseline for the first standings checkpoint.
        previousStandings = brainRanks(engine.scores)
        nextQuestion()
    }

    private suspend fun nextQuestion() {
        // Once wagers is set, this check is skipped, so the wager phase can only open once. It
        // comes before question no + 1 is dealt, and no is not advanced here.
        if (brainWager(no + 1, questions.size) && wagers == null) {
            phase = "wager"
            // The wager starts from the current scores, covering every player who has a score.
            wagers = BrainWagers(engine.scores, engine.scores.keys.toSet())
            deadline = ctx.nowMillis() + 20_000
            showWager()
        } else {
            // Read before card is replaced. If the new question shares the previous one's pack,
            // the category card is skipped.
            val lastPackId = card?.question?.packId
            no += 1
            // Wager questions never carry curses.
            curses = if (wagerQuestion()) emptyMap() else sabotage.land(connected)
            // no is advanced first, so it is 1-based. On the first call no goes from 0 to 1 and
            // questions[0] is dealt.
            val q = brainShuffle(questions[no - 1], rng)
            card = q
            engine.open(q)
            clue = 1
            letterClosed = null
            gains = emptyMap()
            if (q.question.kind in BRAIN_SPECIAL_KINDS) {
                phase = "round"
                deadline = ctx.nowMillis() + SPECIAL_ROUND_MS
                showQuestion()
            } else if (q.question.packId == lastPackId && !forceCategory) {
                beginReading()
            } else {
                phase = "category"
                deadline = ctx.nowMillis() + CATEGORY_MS
                mutableScreen.value = BrainScreen.Category(no, questions.size, pack(),
                    roster.values.toList(), wagerQuestion(), q.question.kind)
            }
            // Cleared after use so that a pick forces the category card for the next question
            // only.
            forceCategory = false
        }
        updateSabotage()
        tellAll()
    }

    private fun beginOpen() {
        // Choice questions take answers directly. Every other kind opens in special_open.
        phase = if (brainChoice(card!!.question.kind)) "answers" else "special_open"
        answersAt = ctx.nowMillis()
        deadline = answersAt + clock()
        // Ranks from before answering, kept so they can be compared once this question is scored.
        before = brainRanks(engine.scores)
        showQuestion()
    }

    /** The reading window: if a curse lands on a connected player, the sabotage
     *  rows are shown first; otherwise the question is shown directly. */
    private fun beginReading() {
        curses = curses.filterKeys { it in connected }   // a curse into a gap is wasted
        phase = if (curses.isEmpty()) "question" else "sabotaged"
        deadline = ctx.nowMillis() + if (curses.isEmpty()) CATEGORY_MS else CURSED_MS
        if (curses.isEmpty()) showQuestion()
        else mutableScreen.value = BrainScreen.Sabotaged(curses.values.map {
            BrainSabotageRow(roster.getValue(it.by), roster.getValue(it.victim), it.kind)
        })
    }

    private fun showWager() {
        // The wager screen always uses the last question's pack and is numbered as the final
        // question (questions.size of questions.size).
        val pack = pools.first { it.pack.id == questions.last().packId }.pack
        mutableScreen.value = BrainScreen.Wager(questions.size, questions.size, pack,
            roster.values.toList(), wagers!!.bets.keys.toSet(),
            rem = (deadline - ctx.nowMillis()).coerceAtLeast(0), seated())
    }

    private fun showPick() {
        mutableScreen.value = BrainScreen.Pick(roster.getValue(picker!!), offers, picked,
            rem = (deadline - ctx.nowMillis()).coerceAtLeast(0))
    }

    private suspend fun choosePack(id: String) {
        // Only the first valid pick counts, and the id must be one of the offered packs.
        if (picked != null || offers.none { it.id == id }) return
        picked = id
        // Questions already played, including the current one, stay as they are. Only the rest is
        // replanned. With 10 questions and no = 4, the first 4 are kept and 6 are replanned.
        questions = questions.take(no) +
            brainReplan(questions.drop(no), id, useBoss = questions.size >= 5)
        forceCategory = true   // the next question opens on its category card
        deadline = ctx.nowMillis() + 1200
        showPick()
        tellAll()
    }

    private suspend fun afterReveal() {
        // no equals questions.size only after the last question has been revealed, so the outro
        // follows.
        if (no == questions.size) {
            story = brainStory(engine, roster.values.toList(), ctx.drinking, ctx.tonight)
            phase = "outro"
            deadline = ctx.nowMillis() + HANDOFF_MS
            reveal.begin(FinaleTimeline(roster.size).winnerAt)   // start the reveal at the timeline's winner moment
            mutableScreen.value = BrainScreen.Handoff(rows(), story!!)
        } else if (brainStandingsAfter(no, questions.size)) {
            val halftime = no == brainMidpoint(questions.size)
            phase = if (halftime) "halftime" else "standings"
            deadline = ctx.nowMillis() + if (halftime) HALFTIME_MS else STANDINGS_MS
            mutableScreen.value = BrainScreen.Standings(no, questions.size, rows(),
                halftime, if (halftime) engine.awards() else emptyList())
            // The previous checkpoint's ranks are kept for the picker before the baseline moves to
            // the current ranks.
            pickerPrevious = previousStandings
            previousStandings = brainRanks(engine.scores)
            // Every standings or halftime checkpoint adds one rank snapshot to the engine.
            engine.standings += previousStandings
        } else nextQuestion()
    }

    private fun pack(): BrainPack = pools.first { it.pack.id == card!!.question.packId }.pack

}

private val CATEGORY_MS = 3000L
private val CURSED_MS = 4000L
private val STANDINGS_MS = 6000L
private val HALFTIME_MS = 10000L
private val SPECIAL_ROUND_MS = 3500L
private val HANDOFF_MS = 15000L
