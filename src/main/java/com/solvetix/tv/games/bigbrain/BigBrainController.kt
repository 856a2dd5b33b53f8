/*
 * Runs the host side of a multi-phase quiz as a state machine driven by the string `phase`. The
 * phases run from setup through category cards, reading, answering, reveals, drink breaks,
 * standings with pack picks, and a wager, to an outro. Every entry point (player messages, joins,
 * leaves and a 100 ms polling loop) takes the `gate` mutex, changes fields, then redraws the TV
 * through `_screen` and pushes per-player payloads through `tell` and `tellAll`. `advance` is the
 * single transition step, called when a deadline passes or everyone has answered. It returns true
 * only from the outro, which makes the loop end the game with `result()`. Scores, locks and
 * responses live in BrainEngine; sabotage, curses and drink streaks live in their own helpers.
 */
package com.solvetix.tv.games.bigbrain

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.solvetix.tv.game.GameResult
import com.solvetix.tv.game.OutroReveal
import com.solvetix.tv.game.SubgameContext
import com.solvetix.tv.game.SubgameController
import com.solvetix.tv.state.Player
import com.solvetix.tv.ui.FinaleStory
import com.solvetix.tv.ui.FinaleTimeline
import kotlin.math.round
import kotlin.random.Random
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** The host's running Big Brain. */
class BigBrainController(private val ctx: SubgameContext) : SubgameController {
    /**
     * ignoreUnknownKeys lets incoming messages carry extra fields without failing to decode.
     * encodeDefaults writes default-valued payload fields, so clients receive every key except
     * where `send` strips one.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    /**
     * Serialises onStart, onMessage, rejoin, away, leave, onEnd and each loop tick; the private
     * helpers below assume the caller already holds it and never lock again.
     */
    private val gate = Mutex()
    private val engine = BrainEngine()
    /**
     * Every player who has taken part, in join order; the position in this order is the seat given
     * to BrainRow. Players are removed only when they leave during setup.
     */
    private val roster = LinkedHashMap<String, Player>()
    /**
     * Players currently connected; only they receive tellAll payloads and can be sabotage targets.
     */
    private val connected = LinkedHashSet<String>()
    private val away = LinkedHashSet<String>()      // seat kept while away
    /**
     * Away players still count as seated, so allDone, wagerDone and the locked-in counts keep
     * waiting on them until their time runs out.
     */
    private fun seated(): Set<String> = connected + away
    /**
     * Last host id seen; the loop compares it with ctx.hostId to redraw the setup screen when the
     * host changes.
     */
    private var host: String? = null
    private var pools: List<BrainPool> = emptyList() // packs that still have unused questions
    /**
     * Questions of the special kinds, filtered to unused content and dealt together with the pools
     * by brainDeal.
     */
    private var special: List<BrainQuestion> = emptyList()
    private var setup = BrainSetup()
    /**
     * 1-based clue index for letter rounds, stepped from 1 to 5 through the letter_result phase.
     */
    private var clue = 1
    private var questions: List<BrainQuestion> = emptyList()
    /**
     * Number of the current question, counted from 1 once nextQuestion runs and 0 before it. So
     * questions[no - 1] is the current card and questions.getOrNull(no) is the one still to come.
     */
    private var no = 0
    /**
     * Drives advance, tell and the loop. The values used are setup, category, round, question,
     * sabotaged, answers, special_open, letter_result, reveal, drink, standings, halftime, pick,
     * wager and outro.
     */
    private var phase = "setup"
    /**
     * Absolute ctx.nowMillis time at which the loop calls advance for the current phase.
     */
    private var deadline = 0L
    private var answersAt = 0L                       // when answering opened for the current question
    private var stopped = false
    private var job: Job? = null
    /**
     * Ranks captured when answering opens; reveal payloads report them as each player's previous
     * rank.
     */
    private var before: Map<String, Int> = emptyMap()
    /**
     * Ranks at the last standings screen, or at game start; rows() uses them as the default source
     * of rank movement.
     */
    private var previousStandings: Map<String, Int> = emptyMap()
    /**
     * Points per player from the last settle; cleared whenever a new question opens.
     */
    private var gains: Map<String, Int> = emptyMap()
    /**
     * Timeline clocked by ctx.nowMillis; it is begun at the handoff, and send stamps every Outro
     * payload with it.
     */
    private val reveal = OutroReveal(ctx::nowMillis)
    private val rng = kotlin.random.Random.Default
    private val sabotage = BrainSabotage()
    private val streaks = BrainStreaks()
    /**
     * Curses in force for the current question, keyed by victim id.
     */
    private var curses: Map<String, BrainCurse> = emptyMap()
    /**
     * Players whose streak closed on the last settle; it stays empty unless ctx.drinking is on.
     */
    private var drinkers: Set<String> = emptySet()

    /**
     * Built at the handoff and rebuilt when the roster changes on the handoff screen; it supplies
     * each player's award in the Outro payload.
     */
    private var story: FinaleStory? = null
    /**
     * Set by choosePack so the next question shows its category card even when its pack matches
     * the previous question's.
     */
    private var forceCategory = false
    private var card: BrainShuffled? = null // the current question

    /**
     * Packs offered in the pick phase. picker is the only player allowed to choose, and picked
     * holds the chosen id, or null until a choice is made.
     */
    private var offers: List<BrainPack> = emptyList()
    private var wagers: BrainWagers? = null
    private var picker: String? = null
    /**
     * Ranks from the standings screen before the latest one, handed to brainPicker.
     */
    private var pickerPrevious: Map<String, Int> = emptyMap()
    private var picked: String? = null
    /**
     * Connected players snapshotted when the fifth clue's result shows. settleRound closes drink
     * streaks for this set instead of whoever is connected at settle time.
     */
    private var letterClosed: Set<String>? = null

    /**
     * The TV starts on an empty setup screen until onStart fills it.
     */
    private val _screen = MutableStateFlow<BrainScreen>(
        BrainScreen.Setup(emptyList(), setup, emptyList(), "", false)
    )
    val screen = _screen.asStateFlow()

    /**
     * True while the current question is the wager question; nextQuestion checks brainWager(no +
     * 1, …) to see whether the question about to open is one.
     */
    private fun wagerQuestion(): Boolean = brainWager(no, questions.size)

    /**
     * Judged for the upcoming question, because questions.getOrNull(no) is the next card; with no
     * card left, its kind defaults to "standard".
     */
    private fun sabotageOpen(): Boolean =
        brainSabotageWindow(no, questions.size, phase, connected.size, questions.getOrNull(no)?.kind ?: "standard")

    /**
     * Answer time in ms for the current card's kind; before any card is dealt, the "standard" time
     * is used.
     */
    private fun clock(): Long = brainClock(card?.question?.kind ?: "standard")

    // Everyone seated has locked in, answered, or run out of their (possibly cursed) time.
    private fun allDone(): Boolean {
        // An empty seat set never counts as done. Otherwise each player counts once they lock,
        // respond, or reach their own limit. For example, if clock() gave 15000 and nobody cursed
        // them, a silent player counts as done 15000 ms after answersAt.
        val set = seated()
        return set.isNotEmpty() && set.all { pid ->
            engine.locks.containsKey(pid) || engine.responses.containsKey(pid) ||
                ctx.nowMillis() - answersAt >= (curses[pid]?.deadlineMs(clock()) ?: clock())
        }
    }

    /**
     * Returns false with nobody seated; otherwise BrainWagers decides whether every seated id has
     * a bet. It needs wagers to be set, which holds only from the wager phase on.
     */
    private fun wagerDone(): Boolean {
        val set = seated()
        return set.isNotEmpty() && wagers!!.allLocked(set)
    }

    /**
     * Seated players who have a bet; the count is 0 before any wager exists.
     */
    private fun wagerLocks(): Int = seated().count { (wagers?.bets ?: emptyMap()).containsKey(it) }

    /**
     * Builds one player's sabotage panel. It is open only while the window is open and the player
     * has not used their sabotage. The targets are the other connected players, each flagged if a
     * sabotage is already pending on them.
     */
    private fun sabotageState(id: String): BrainPayload.SabotageState {
        val open = sabotageOpen() && !sabotage.used.contains(id)
        val used = sabotage.used.contains(id)
        val targets = connected.filter { it != id }.map {
            BrainPayload.Target(it, roster.getValue(it).name, sabotage.pending.containsKey(it))
        }
        return BrainPayload.SabotageState(open, used, targets)
    }

    /**
     * Iterates a copy of connected, so a change to the set during a send does not disturb the
     * loop.
     */
    private suspend fun updateSabotage() {
        for (pid in connected.toList()) send(pid, sabotageState(pid))
    }

    /**
     * Returns null for an uncursed player. A scramble curse carries a fixed 6000 ms and a hide
     * curse half the answer clock; every other kind sends null for both fields.
     */
    private fun curse(id: String): BrainPayload.Curse? {
        val curse = curses[id] ?: return null
        return BrainPayload.Curse(
            curse.kind,
            roster.getValue(curse.by).name,
            curse.order,
            if (curse.kind == "scramble") 6000L else null,
            curse.hide,
            if (curse.kind == "hide") clock() / 2 else null,
        )
    }

    /**
     * Returns a copy, so callers cannot change the engine's scores through it.
     */
    internal fun scores(): Map<String, Int> = engine.scores.toMap()

    /**
     * Registers the players, keeps unused content, preselects packs, shows setup and launches the
     * polling loop; after onEnd it does nothing.
     */
    override suspend fun onStart(players: List<Player>) {
        gate.withLock {
            if (stopped) return@withLock
            players.forEach {
                roster[it.id] = it
                connected.add(it.id)
                engine.join(it.id)
            }
            // Keep only content that hasn't been used yet.
            val all = BrainPacks.load(ctx)
            // Packs with no unused questions are dropped entirely, so they never appear in setup.
            pools = all.mapNotNull {
                val fresh = ctx.unusedContent(it.questions) { q -> q.id }
                if (fresh.isEmpty()) null else it.copy(questions = fresh)
            }
            // Special questions are loaded for the ids of every pack, including packs dropped
            // above for having no fresh questions.
            special = ctx.unusedContent(BrainPacks.loadSpecial(ctx, all.map { p -> p.pack.id }.toSet())) { q -> q.id }
            host = ctx.hostId
            // Pre-select a small mix of packs, falling back to the first available pack.
            val picks = pools.map { it.pack.id }.filter { it in setOf("movies", "music", "90s") }
            setup = BrainSetup(on = picks.ifEmpty { pools.take(1).map { it.pack.id } }.toSet())
            showSetup()
            tellAll()

            // Launched after the first screen and payloads go out; the job is kept so onEnd can
            // cancel it.
            job = ctx.scope.launch { runBigBrainLoop() }
        }
    }

    /**
     * Each row holds the score, current rank, previous rank and the seat (the join-order index),
     * sorted by score descending. The previous rank comes from `was`, falling back to the current
     * rank and then to 1. For example, a player at rank 3 in `was` and rank 1 now shows a rise
     * from 3 to 1.
     */
    private fun rows(was: Map<String, Int> = previousStandings): List<BrainRow> {
        val ranks = brainRanks(engine.scores)
        return roster.values.mapIndexed { seat, p ->
            BrainRow(p, engine.scores[p.id] ?: 0, ranks[p.id] ?: 1, was[p.id] ?: ranks[p.id] ?: 1, seat)
        }.sortedByDescending { it.score }
    }

    /**
     * The host name falls back to "the host" when the host id is not in the roster.
     */
    private fun showSetup() {
        _screen.value = BrainScreen.Setup(pools, setup, roster.values.toList(),
            roster[ctx.hostId]?.name ?: "the host", ctx.drinking)
    }

    private fun showQuestion() {
        // Does nothing until a card has been dealt.
        val q = card ?: return
        // special phases, and non-choice questions while being read, use the special screen
        if (phase !in setOf("round", "special_open", "letter_result") &&
            (brainChoice(q.question.kind) || phase != "question")) {
            // Only the answers phase shows a countdown here; every other phase passes null.
            _screen.value = BrainScreen.Question(no, questions.size, q,
                roster.values.toList(),
                locked = engine.locks.keys.toSet(),
                leftMs = if (phase == "answers") (deadline - ctx.nowMillis()).coerceAtLeast(0) else null,
                sabotaged = curses.keys,
                wagers = if (wagerQuestion()) wagers?.bets ?: emptyMap() else null,
                seated())
        } else {
            // The special screen always counts down to the deadline, clamped at 0.
            _screen.value = BrainScreen.Special(BrainRoundState(no, questions.size, q,
                roster.values.toList(), phase,
                leftMs = (deadline - ctx.nowMillis()).coerceAtLeast(0),
                responses = engine.responses.toMap(),
                letters = engine.letters.mapValues { it.value.toMap() },
                gains, clue, seated()))
        }
    }

    /**
     * Deals the game from the enabled packs. It returns and stays in setup when no pack is on,
     * nothing is dealt, or nothing survives the freshness draw.
     */
    private suspend fun start() {
        if (setup.on.isEmpty()) return
        val byPack = pools.filter { it.pack.id in setup.on }.associate { it.pack.id to it.questions }
        val onSpecial = special.filter { it.packId in setup.on }
        val served = brainDeal(byPack, onSpecial, setup.questions, rng)
        if (served.isEmpty()) return
        // Asks for as many fresh items as were dealt; the ids returned decide which dealt
        // questions survive.
        val freshServed = ctx.drawFreshContent(served, served.size, rng) { it.id }
        val ok = freshServed.map { it.id }.toSet()
        questions = served.filter { it.id in ok }   // keep the dealt order, minus the ones not drawn fresh
        if (questions.isEmpty()) return
        // Baseline ranks for the first standings screen's movement arrows.
        previousStandings = brainRanks(engine.scores)
        nextQuestion()
    }

    /**
     * Inserts the wager phase once, before the wager question. On the next call, from advance's
     * "wager" branch, wagers is already set, so the question itself opens.
     */
    private suspend fun nextQuestion() {
        // For example, when question no + 1 is the wager question and no bets object exists yet,
        // wagers are created from the current scores and the phase lasts 20 s.
        if (brainWager(no + 1, questions.size) && wagers == null) {
            phase = "wager"
            wagers = BrainWagers(engine.scores, engine.scores.keys.toSet())
            deadline = ctx.nowMillis() + 20_000
            showWager()
        } else {
            val lastPackId = card?.question?.packId
            no += 1
            // No curses land on the wager question. Otherwise, sabotage.land turns the sabotage
            // pending on connected players into this question's curses.
            curses = if (wagerQuestion()) emptyMap() else sabotage.land(connected)
            // no was just incremented, so index no - 1 is the question now opening.
            val q = brainShuffle(questions[no - 1], rng)
            card = q
            // Resets the per-question state: engine answers, clue 1, the letter snapshot and last
            // gains.
            engine.open(q)
            clue = 1
            letterClosed = null
            gains = emptyMap()
            // Special kinds first show an intro card for SPECIAL_ROUND_MS before reading or
            // answering.
            if (q.question.kind in BRAIN_SPECIAL_KINDS) {
                phase = "round"
                deadline = ctx.nowMillis() + SPECIAL_ROUND_MS
                showQuestion()
            } else if (q.question.packId == lastPackId && !forceCategory) {
                beginReading()
            } else {
                phase = "category"
                deadline = ctx.nowMillis() + CATEGORY_MS
                _screen.value = BrainScreen.Category(no, questions.size, pack(),
                    roster.values.toList(), wagerQuestion(), q.question.kind)
            }
            // Cleared after any question opens, so the forced card applies to one question only.
            forceCategory = false
        }
        // Both branches end by refreshing sabotage panels and sending the new phase to everyone.
        updateSabotage()
        tellAll()
    }

    /**
     * Choice questions open the answers phase and others open special_open. answersAt starts every
     * player's timer, and the phase deadline is one answer clock later.
     */
    private fun beginOpen() {
        phase = if (brainChoice(card!!.question.kind)) "answers" else "special_open"
        answersAt = ctx.nowMillis()
        deadline = answersAt + clock()
        // Ranks before this question settles, used for "was" in the reveal.
        before = brainRanks(engine.scores)
        showQuestion()
    }

    /** The reading window: if a curse lands on a connected player, the sabotage
     *  rows are shown first; otherwise the question is shown directly. */
    private fun beginReading() {
        curses = curses.filterKeys { it in connected }   // a curse into a gap is wasted
        phase = if (curses.isEmpty()) "question" else "sabotaged"
        // The reading window lasts CATEGORY_MS with no curses, or CURSED_MS while the sabotage
        // rows show. From "sabotaged", advance then gives BRAIN_READ_MS for reading.
        deadline = ctx.nowMillis() + if (curses.isEmpty()) CATEGORY_MS else CURSED_MS
        if (curses.isEmpty()) showQuestion()
        else _screen.value = BrainScreen.Sabotaged(curses.values.map {
            BrainSabotageRow(roster.getValue(it.by), roster.getValue(it.victim), it.kind)
        })
    }

    private fun showWager() {
        // The wager screen names the last question's pack and shows questions.size as the current
        // number, because the wager leads into the final question.
        val pack = pools.first { it.pack.id == questions.last().packId }.pack
        _screen.value = BrainScreen.Wager(questions.size, questions.size, pack,
            roster.values.toList(), wagers!!.bets.keys.toSet(),
            leftMs = (deadline - ctx.nowMillis()).coerceAtLeast(0), seated())
    }

    private fun showPick() {
        // Requires picker to be set, which only the standings branch of advance does.
        _screen.value = BrainScreen.Pick(roster.getValue(picker!!), offers, picked,
            leftMs = (deadline - ctx.nowMillis()).coerceAtLeast(0))
    }

    /**
     * Ignores a second pick and any id that was not offered. The remaining questions from index no
     * onward are replanned around the chosen pack. For example, with no = 4 of 10, the first 4 are
     * kept and the other 6 are replanned with the last one pinned, since the game has at least 5
     * questions.
     */
    private suspend fun choosePack(id: String) {
        if (picked != null || offers.none { it.id == id }) return
        picked = id
        questions = questions.take(no) +
            brainReplan(questions.drop(no), id, pinLast = questions.size >= 5)
        forceCategory = true   // the next question opens on its category card
        // A 1.2 s deadline shows the choice briefly before advance's "pick" branch opens the next
        // question.
        deadline = ctx.nowMillis() + 1200
        showPick()
        tellAll()
    }

    /**
     * After the last question it hands off to the outro. At a standings point it shows standings
     * or halftime; otherwise it opens the next question.
     */
    private suspend fun afterReveal() {
        if (no == questions.size) {
            // The story and its awards are fixed here; refreshRoster rebuilds them if the roster
            // changes on this screen.
            story = brainStory(engine, roster.values.toList(), ctx.drinking, ctx.tonight)
            phase = "outro"
            deadline = ctx.nowMillis() + HANDOFF_MS
            reveal.begin(FinaleTimeline(roster.size).winnerAt)   // start the reveal at the timeline's winner moment
            _screen.value = BrainScreen.Handoff(rows(), story!!)
        } else if (brainStandingsAfter(no, questions.size)) {
            // Halftime is the standings screen at the midpoint question; it lasts HALFTIME_MS and
            // carries engine awards.
            val halftime = no == brainMidpoint(questions.size)
            phase = if (halftime) "halftime" else "standings"
            deadline = ctx.nowMillis() + if (halftime) HALFTIME_MS else STANDINGS_MS
            _screen.value = BrainScreen.Standings(no, questions.size, rows(),
                halftime, if (halftime) engine.awards() else emptyList())
            // The order matters: pickerPrevious takes the old ranks before previousStandings moves
            // on, and each new snapshot is appended to engine.standings.
            pickerPrevious = previousStandings
            previousStandings = brainRanks(engine.scores)
            engine.standings += previousStandings
        } else nextQuestion()
    }

    /**
     * Requires the current card's pack to be present in pools.
     */
    private fun pack(): BrainPack = pools.first { it.pack.id == card!!.question.packId }.pack

    /** Moves the game on from the current phase; returns true once the game is over. */
    internal suspend fun advance(): Boolean {
        // Each branch sets the next phase, deadline and screen; tellAll at the end sends it,
        // except where a branch returns early.
        when (phase) {
            "special_open" -> {
                // A letter round shows its clue result; any other special round settles.
                val q = card!!.question
                // A letter round shows each clue's result before moving on; on the fifth clue, the
                // connected players are snapshotted for the streak check.
                if (q.kind == "letter") {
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
                // Only players who gained points this question count as earners; streaks.close
                // gets every connected player and those earners.
                drinkers = if (ctx.drinking) {
                    val earners = gains.filterValues { it > 0 }.keys
                    streaks.close(connected, earners)
                } else emptySet()
                phase = "reveal"
                // The reveal shows for 7 s.
                deadline = ctx.nowMillis() + 7000
                // Besides locks and gains, the TV reveal gets the fastest correct player: the lock
                // with the right pick and the smallest elapsedMs, or null if nobody was right. On
                // the wager question it also gets every player's bet.
                _screen.value = BrainScreen.Reveal(
                    no, questions.size, card!!, roster.values.toList(),
                    engine.locks.toMap(),
                    gains,
                    engine.locks.filter { it.value.pick == card!!.right }.minByOrNull { it.value.elapsedMs }?.key,
                    if (wagerQuestion()) engine.scores.keys.associateWith { wagers?.bets?.get(it) ?: 0 } else null,
                    engine.scores.toMap())
            }

            "reveal" ->
                if (drinkers.isNotEmpty()) {
                    // The drink break happens only when someone's streak closed, and lasts 5 s.
                    phase = "drink"
                    deadline = ctx.nowMillis() + 5000
                    _screen.value = BrainScreen.Drink(
                        drinkers.map { roster.getValue(it) })
                } else afterReveal()

            "halftime", "standings" -> {
                // Offer packs from the upcoming plain questions and let one player pick.
                val upcoming = questions.drop(no)
                    .filter { it.kind !in BRAIN_SPECIAL_KINDS }
                    .let { if (questions.size >= 5) it.dropLast(1) else it }
                // Offers come from the upcoming plain questions, leaving out the final one when
                // the game has at least 5 questions, because choosePack pins it.
                val ids = brainOffers(upcoming, card?.question?.packId, rng)
                offers = ids.map { id -> pools.first { it.pack.id == id }.pack }
                // With fewer than two connected players, or nothing to offer, the pick is skipped
                // and the next question opens.
                if (connected.size < 2 || offers.isEmpty()) {
                    nextQuestion()
                    return false
                } else {
                    // Uses the connected players, scores, ranks from one standings screen earlier,
                    // and roster order.
                    picker = brainPicker(connected, engine.scores, pickerPrevious,
                        roster.keys.toList())
                    picked = null
                    phase = "pick"
                    deadline = ctx.nowMillis() + 10000
                    showPick()
                }
            }

            "pick" ->
                if (picked == null) { choosePack(offers.first().id); return false } else { nextQuestion(); return false }

            "sabotaged" -> {
                // Drops curses on players who disconnected while the sabotage rows were showing.
                curses = curses.filterKeys { it in connected }
                phase = "question"
                deadline = ctx.nowMillis() + BRAIN_READ_MS
                showQuestion()
            }

            "letter_result" ->
                if (clue < 5) {
                    // For example, after clue 3's result, clue becomes 4 and answering reopens
                    // with a fresh timer; after clue 5's result, the round settles.
                    clue++; engine.nextClue(); beginOpen()
                } else settleRound()

            "drink" -> afterReveal()

            "outro" -> { stopped = true; return true }
        }
        // Sends the phase just entered to every connected player.
        tellAll()
        return false
    }

    /** Settles a special round, then shows its reveal. */
    private fun settleRound() {
        // Settles without wagers. Streaks close for the letter snapshot when one was taken,
        // otherwise for the connected players. The reveal state carries a fixed 7000 ms.
        gains = engine.settle()
        drinkers = if (ctx.drinking) streaks.close(
            letterClosed ?: connected, gains.filterValues { it > 0 }.keys) else emptySet()
        phase = "reveal"
        deadline = ctx.nowMillis() + 7000
        _screen.value = BrainScreen.Special(
            BrainRoundState(no, questions.size, card!!, roster.values.toList(), phase, 7000L,
                engine.responses.toMap(), engine.letters.mapValues { it.value.toMap() },
                gains, clue, seated()))
    }

    /**
     * Does nothing after the game stops; send failures are swallowed.
     */
    private suspend fun sendRound(id: String, type: String, fields: Map<String, Any?>) {
        if (stopped) return
        runCatching { ctx.sendTo(id, brainRoundMessage(type, fields)) }
    }

    /**
     * Returns true when it sent a round-style message itself, and false so tell sends the regular
     * payload instead. It handles the special intro card, open answering, letter results and
     * non-choice reveals.
     */
    private suspend fun tellRound(id: String): Boolean {
        val card = card ?: return false
        val q = card.question
        val sp = q.special
        val left = (deadline - ctx.nowMillis()).coerceAtLeast(0)
        val base = mapOf("no" to no, "of" to questions.size)

        if (phase == "round") {
            sendRound(id, "round", base + mapOf("kind" to q.kind, "title" to brainRoundTitle(q.kind), "rule" to brainRoundRule(q.kind), "packName" to pack().name, "ms" to left))
            return true
        }
        // Choice questions use tell's payloads in every phase except the intro card.
        if (brainChoice(q.kind)) return false

        // The player's earlier response, echoed back as "yours" so a rejoining client shows what
        // it already sent.
        val answer = engine.responses[id]
        if (phase == "special_open") {
            val common = base + mapOf(
                "q" to q.q,
                "seconds" to clock() / 1000,
                "leftMs" to left,
                "locked" to activeLocks(),
                "players" to seated().size
            )
            // Adds the fields each kind needs to answer, plus the player's earlier answer for that
            // kind.
            val mine = when (q.kind) {
                "closest" -> mapOf("hint" to sp!!.hint, "min" to sp.min, "max" to sp.max, "step" to sp.step, "unit" to sp.unit, "yours" to (answer as? BrainResponse.Guess)?.value)
                "pin" -> mapOf("map" to "/games/bigbrain/maps/world.webp", "tiles" to mapOf("base" to "/games/bigbrain/maps/world/", "cols" to BrainMapTiles.COLUMNS, "rows" to BrainMapTiles.ROWS, "plain" to 3_072), "yours" to (answer as? BrainResponse.Pin)?.pin?.let { mapOf("x" to it.x, "y" to it.y) })
                "order" -> mapOf("first" to sp!!.first, "items" to card.answers, "yours" to (answer as? BrainResponse.Order)?.order)
                // Every other special kind is the letter round.
                else -> mapOf("clue" to clue, "clues" to 5, "q" to sp!!.clues[clue - 1].q, "yours" to engine.letters[id]?.get(clue))
            }
            // The message type is the kind followed by "_open", e.g. "closest_open".
            sendRound(id, "${q.kind}_open", common + mine)
            return true
        }
        if (phase == "letter_result") {
            val clueValue = sp!!.clues[clue - 1]
            val yours = engine.letters[id]?.get(clue)
            // Points are recomputed here: 200 when the player's letter for this clue equals the
            // clue's letter, otherwise 0.
            sendRound(id, "letter_result", base + mapOf("clue" to clue, "clues" to 5, "q" to clueValue.q, "letter" to clueValue.letter, "yours" to yours, "points" to if (yours == clueValue.letter) 200 else 0, "ms" to left))
            return true
        }

        // Only the reveal phase, and the drink phase for players who are not drinking, fall
        // through to the round reveal. Drinkers and every other phase go to tell.
        val reveal = phase != "reveal" && phase != "drink"
        if (reveal || (phase == "drink" && id in drinkers)) return false

        // "missed" lists every other player whose gain on this round was not positive.
        val map = brainRanks(engine.scores)
        val mine = base + mapOf(
            "q" to q.q,
            "kind" to q.kind,
            "points" to (gains[id] ?: 0),
            "total" to (engine.scores[id] ?: 0),
            "rank" to (map[id] ?: 1),
            "was" to (before[id] ?: 1),
            "players" to roster.size,
            "fact" to q.fact,
            "missed" to roster.values.filter { it.id != id && (gains[it.id] ?: 0) <= 0 }.map { it.name }
        )
        // For pin rounds, km is the rounded distance from the player's pin to the spot. For order
        // rounds, the player's order is scored against the positions of the correct items within
        // the shuffled answers.
        val extra = when (q.kind) {
            "closest" -> mapOf("answer" to sp!!.answer, "unit" to sp.unit, "guess" to (answer as? BrainResponse.Guess)?.value)
            "pin" -> mapOf("place" to sp!!.place, "km" to (answer as? BrainResponse.Pin)?.let { round(brainDistance(it.pin, sp.spot())).toInt() })
            "order" -> mapOf("right" to sp!!.items, "spots" to (answer as? BrainResponse.Order)?.let { brainOrderSpots(it.order, sp.items.map { item -> card.answers.indexOf(item) }) })
            else -> mapOf(
                "letters" to sp!!.clues.mapIndexed { i, clueValue -> mapOf("q" to clueValue.q, "letter" to clueValue.letter, "yours" to engine.letters[id]?.get(i + 1), "ok" to (engine.letters[id]?.get(i + 1) == clueValue.letter)) }
            )
        }
        sendRound(id, "reveal", mine + extra)
        // The reveal is followed by the sabotage panel, so the window for the next question shows.
        send(id, sabotageState(id))
        return true
    }

    /**
     * The winner is the top row by score, or null with an empty roster. Awards are grouped into
     * title lists per player id.
     */
    internal fun result(): GameResult {
        val winner = rows().firstOrNull()?.player
        val awards = engine.awards().groupBy { it.playerId }.mapValues { it.value.map { award -> award.title } }
        return GameResult("bigbrain", winner, awards, rows().map { GameResult.ScoreLine(it.player.id, it.score) })
    }

    /**
     * Counts seated players who have either locked a choice or sent a special response.
     */
    private fun activeLocks(): Int = seated().count { it in engine.locks || it in engine.responses }

    /** Photo path for the current face question (answer or question variant), or null. */
    private fun faceImage(alt: Boolean): String? =
        card?.question?.takeIf { it.kind == "face" }?.let {
            "/games/bigbrain/photos/${it.special!!.photo}-${if (alt) "a" else "q"}.webp"
        }

    /** Serializes [payload] and sends it to player [id]; send failures are swallowed. */
    private suspend fun send(id: String, payload: BrainPayload) {
        // Does nothing after the game stops.
        if (stopped) return
        val raw = json.encodeToJsonElement(BrainPayload.serializer(), payload)
        // A Setup without `short` omits the key entirely.
        val outbound = if (payload is BrainPayload.Setup && payload.short == null)
            JsonObject(raw.jsonObject - "short") else raw
        runCatching {
            // Outro payloads are passed through the reveal timeline before sending; all others go
            // out unchanged.
            val stamped = if (payload is BrainPayload.Outro) reveal.message(outbound) else outbound
            ctx.sendTo(id, stamped)
        }
    }

    /**
     * Iterates a copy of connected, so changes to the set during sends don't disturb the loop.
     */
    internal suspend fun tellAll() { connected.toList().forEach { tell(it) } }

    /** Builds the payload for the current phase and sends it to one player. */
    private suspend fun tell(id: String) {
        // tellRound gets the first chance; if it sent something, no regular payload follows.
        if (stopped) return
        if (tellRound(id)) return
        val card = card
        // Time left in the phase, never negative.
        val left = (deadline - ctx.nowMillis()).coerceAtLeast(0L)
        // Players who are not drinking keep seeing the reveal while the others drink.
        val shown = if (phase == "drink" && id !in drinkers) "reveal" else phase
        // Chosen by `shown`, so a non-drinker in the drink phase receives the reveal payload.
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
                // The previous rank falls back to the current rank when `before` has no entry, for
                // example for a player who joined after answering opened.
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
                        // On the wager question, each other player's bet and gain are listed,
                        // highest bet first.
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
                // The seconds field is the player's own limit divided by 1000. leftMs is the
                // smaller of the phase time left and the player's personal time left. For example,
                // if clock() gave 20000 and a curse's deadlineMs returned 10000, at 4000 ms in
                // that player sees 6000 ms while the phase has 16000 left.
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
                    // Each line carries the victim's id so a client can tell whether it was the
                    // one hit.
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
                // The deal is computed with a fixed seed only to get its size. canStart needs at
                // least one question, and short is set only when fewer can be dealt than
                // requested.
                BrainPayload.Setup(
                    id == ctx.hostId,
                    roster[ctx.hostId]?.name ?: "the host",
                    setup.mode,
                    pools.map {
                        // The count is the pack's unused questions, not what will be dealt.
                        BrainPayload.Pack(it.pack.id, it.pack.name, it.questions.size, it.pack.id in setup.on)
                    },
                    setup.questions,
                    drinking = ctx.drinking,
                    canStart = deal > 0,
                    short = deal.takeIf { it < setup.questions },
                )
            }

            "wager" -> {
                // The wager names the last question's pack; each player's cap comes from
                // wagers.limits, defaulting to 0.
                val pack = pools.first { it.pack.id == questions.last().packId }.pack
                BrainPayload.Wager(
                    questions.size,
                    questions.size,
                    pack.id,
                    pack.name,
                    engine.scores[id] ?: 0,
                    wagers!!.limits[id] ?: 0,
                    ms = 20_000L,
                    leftMs = left,
                    yours = wagers!!.bets[id],
                    locked = wagerLocks(),
                    players = seated().size,
                )
            }

            "halftime", "standings" -> {
                // Uses the board frozen on the standings screen when one is showing, so ranks and
                // movement match the TV; otherwise it rebuilds rows. Awards appear only on the
                // standings screen.
                val board = (_screen.value as? BrainScreen.Standings)?.board ?: rows()
                BrainPayload.Standings(
                    no,
                    questions.size,
                    board.map { BrainPayload.Board(it.player.id, it.player.name, it.score, it.rank, it.was) },
                    left,
                    sabotageState(id),
                    phase == "halftime",
                    (_screen.value as? BrainScreen.Standings)?.awards?.map {
                        BrainPayload.Award(it.title, roster.getValue(it.playerId).name, it.detail, it.playerId)
                    },
                )
            }

            else -> {
                // Covers the outro. Each player gets their own award from the story, if they have
                // one.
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
        // In the drink and pick phases, the sabotage panel follows the main payload so the window
        // stays visible.
        send(id, payload)
        if (shown == "drink" || shown == "pick") send(id, sabotageState(id))
    }

    /**
     * Answer messages are shape-checked before decoding, and every outcome is silent for the
     * sender except sabotage refusals.
     */
    override suspend fun onMessage(playerId: String, payload: JsonElement) {
        gate.withLock {
            if (stopped || playerId !in connected) return
            val obj = payload as? JsonObject ?: return
            // A missing or non-primitive type gives null, which skips the shape checks and leaves
            // decoding to decide.
            val type = runCatching { obj["type"]?.jsonPrimitive?.content }.getOrNull()
            if (type in setOf("pin", "guess", "order", "letter")) {
                // Answer messages must carry every required field as a non-string primitive.
                val required = when (type) {
                    "pin" -> listOf("no", "x", "y")
                    "guess" -> listOf("no", "value")
                    "letter" -> listOf("no", "clue")
                    else -> listOf("no")
                }
                // A missing or non-primitive field makes getValue or jsonPrimitive fail, which
                // getOrDefault(true) treats as a rejection. For example,
                // {"type":"guess","no":3,"value":"12"} is dropped because value is a string.
                if (required.any {
                        runCatching { obj.getValue(it).jsonPrimitive.isString }.getOrDefault(true)
                    }) return
                if (type == "order") {
                    // The order must be an array whose every element is a non-string primitive.
                    val items = obj["order"] as? JsonArray ?: return
                    if (!items.all {
                            runCatching { !it.jsonPrimitive.isString }.getOrDefault(false)
                        }) return
                }
                // The letter itself must be a string primitive.
                if (type == "letter" &&
                    !runCatching { obj.getValue("letter").jsonPrimitive.isString }.getOrDefault(false)) return
            }
            // Anything that does not decode into a BrainPayload is dropped without reply.
            val msg = runCatching {
                json.decodeFromJsonElement(BrainPayload.serializer(), payload)
            }.getOrNull() ?: return
            when (msg) {
                is BrainPayload.SetupSet -> {
                    if (phase != "setup" || playerId != ctx.hostId) return
                    // Exactly one setting may change per message; a message setting both mode and
                    // questions is ignored.
                    val knobs = listOf(msg.mode, msg.pack, msg.questions).count { it != null }
                    if (knobs != 1) return
                    setup = setup.change(msg.mode, msg.pack?.let { it.id to it.on },
                        msg.questions, pools.map { it.pack.id }.toSet())
                    showSetup()
                    tellAll()
                }
                BrainPayload.SetupStart -> {
                    if (phase != "setup" || playerId != ctx.hostId) return
                    // start may return without leaving setup, e.g. when nothing can be dealt.
                    start()
                }
                is BrainPayload.Pick -> {
                    // A pick is accepted only while answering is open for this question number and
                    // before the deadline.
                    if (phase != "answers" || msg.no != no || ctx.nowMillis() >= deadline) return
                    val ms = ctx.nowMillis() - answersAt
                    // A curse can forbid the pick; a player without a curse always passes this
                    // check.
                    if (curses[playerId]?.permits(msg.pick, ms, clock()) == false) return
                    // When the engine refuses the lock, nothing is sent.
                    val locked = engine.lock(playerId, msg.pick, ms) ?: return
                    // On the wager question, the confirmation shows the bet instead of the lock's
                    // points.
                    send(playerId, BrainPayload.Locked(
                        no,
                        locked.pick,
                        if (wagerQuestion()) wagers?.bets?.get(playerId) ?: 0 else locked.points,
                        activeLocks(),
                        seated().size,
                        if (wagerQuestion()) wagers?.bets?.get(playerId) ?: 0 else null))
                    // Everyone sees the new locked-in count, then the TV redraws; the final pick
                    // advances at once instead of waiting for the loop.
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
                    // The sabotage is judged against the upcoming question. The last argument is 2
                    // when that question is a realfake and 4 otherwise.
                    val q = questions.getOrNull(no)
                    val refusal = sabotage.accept(playerId, msg.victimId, msg.kind,
                        sabotageOpen(), connected, rng,
                        if (q?.kind == "realfake") 2 else 4)
                    // A refusal reason goes back only to the sender; success also refreshes
                    // everyone's panel, so the target shows as pending.
                    if (refusal != null) send(playerId, BrainPayload.SabotageNo(refusal))
                    else {
                        send(playerId, BrainPayload.SabotageOk(
                            msg.victimId, roster.getValue(msg.victimId).name, msg.kind))
                        updateSabotage()
                    }
                }
                is BrainPayload.PackPick -> {
                    // Only the chosen picker may choose, and only before the deadline.
                    if (phase != "pick" || playerId != picker || ctx.nowMillis() >= deadline) return
                    choosePack(msg.id)
                }
                is BrainPayload.WagerSet -> {
                    // The wager belongs to the final question, so its number must equal
                    // questions.size.
                    if (phase != "wager" || msg.no != questions.size || ctx.nowMillis() >= deadline) return
                    // When BrainWagers refuses the bet, nothing is sent.
                    if (!wagers!!.lock(playerId, msg.bet)) return
                    send(playerId, BrainPayload.WagerLocked(msg.bet, wagerLocks(), seated().size))
                    for (id in connected.toList()) send(id, BrainPayload.WagerCount(wagerLocks(), seated().size))
                    showWager()
                    // The last bet advances at once into the wager question.
                    if (wagerDone()) advance()
                }
                else -> Unit
            }
        }
    }

    /**
     * A response is accepted only during special_open for this question number and before the
     * deadline. The engine records it with the current clue and the elapsed time.
     */
    private suspend fun acceptResponse(id: String, n: Int, response: BrainResponse) {
        if (phase != "special_open" || n != no ||
            ctx.nowMillis() >= deadline) return
        if (!engine.respond(id, response, clue, ctx.nowMillis() - answersAt)) return
        // Echoes the accepted answer back to the sender with the locked-in count.
        val data: Map<String, Any> = when (response) {
            is BrainResponse.Pin -> mapOf("x" to response.pin.x, "y" to response.pin.y)
            is BrainResponse.Guess -> mapOf("value" to response.value)
            is BrainResponse.Order -> mapOf("order" to response.order)
            is BrainResponse.Letter -> mapOf(
                "clue" to response.clue, "letter" to response.letter
            )
        }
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
        // The last response settles the round at once instead of waiting for the loop.
        if (!allDone()) return
        advance()
    }

    /**
     * Redraws the current TV screen with the updated roster. Standings keep the previous ranks
     * already on their board, and the handoff rebuilds its story so a newcomer appears in it.
     */
    private fun refreshRoster() {
        val roster = roster.values.toList()
        _screen.value = when (val current = _screen.value) {
            is BrainScreen.Special -> current.copy(
                state = current.state.copy(
                    players = roster,
                    here = seated()
                )
            )
            is BrainScreen.Category -> current.copy(players = roster)
            is BrainScreen.Reveal -> current.copy(
                players = roster,
                wagers = if (current.wagers != null) {
                    engine.scores.keys.associateWith {
                        wagers?.bets?.get(it) ?: 0
                    }
                } else {
                    null
                },
                totals = engine.scores.toMap()
            )
            is BrainScreen.Standings -> current.copy(
                board = rows(current.board.associate { it.player.id to it.was })
            )
            is BrainScreen.Handoff -> {
                val story = brainStory(engine, roster, ctx.drinking, ctx.tonight)
                this.story = story
                current.copy(board = rows(), story = story)
            }
            is BrainScreen.Outro -> current.copy(board = rows())
            else -> current
        }
    }

    /**
     * Handles both returning and brand-new players.
     */
    override suspend fun onPlayerRejoined(playerId: String) {
        gate.withLock {
            if (stopped) return
            // A newcomer is refused once 10 players are in the roster, or once the outro has
            // begun; the Full payload says which.
            if (playerId !in roster && (roster.size >= 10 || phase == "outro")) {
                send(playerId, BrainPayload.Full(phase == "outro"))
                return
            }
            // Prefers the context's current player record and falls back to the stored one; an id
            // known to neither is ignored.
            val player = ctx.players.value.firstOrNull {it.id == playerId}
                ?: roster[playerId] ?: return
            roster[playerId] = player
            away.remove(playerId)
            connected.add(playerId)
            // Registers the player with the engine, as onStart does.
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
            // Others see the seated count change during the wager.
            if (phase == "wager") {
                for (other in connected.filter { it != playerId }) {
                    send(other, BrainPayload.WagerCount(wagerLocks(), seated().size))
                }
            }
            // The rejoiner gets the full payload for the current phase.
            tell(playerId)
            // During answering, the others see the new seated total in their counts.
            if (phase in setOf("answers", "special_open")) {
                for (other in connected.filter { it != playerId }) {
                    send(other, BrainPayload.Count(no, activeLocks(), seated().size))
                }
            }
            // These phases show the seated set on the TV, so it is redrawn with the rejoiner.
            if (phase in setOf(
                    "answers", "question", "special_open",
                    "letter_result", "round"
                )
            ) {
                showQuestion()
            }
            if (phase == "wager") showWager()
        }
    }

    /**
     * Players who were not present at the start may join mid-game through onPlayerRejoined.
     */
    override val admitsLateJoiners = true

    // ---- lifecycle -------------------------------------------------------

    override suspend fun onPlayerAway(playerId: String) = gate.withLock {
        // The player keeps their seat and scores; only their connection state changes.
        if (stopped || playerId !in connected) return@withLock
        connected.remove(playerId)
        away.add(playerId)
        // In setup, the lobby is redrawn in case the host changed.
        if (phase == "setup") {
            host = ctx.hostId
            showSetup(); tellAll()
        }
        // These phases show sabotage targets, which are drawn only from connected players.
        if (phase in setOf("reveal", "drink", "standings", "halftime", "pick")) {
            updateSabotage()
        }
    }

    /**
     * Unlike going away, leaving gives up the seat, so the player no longer blocks allDone or
     * wagerDone. The roster and score entries are removed only during setup.
     */
    override suspend fun onPlayerLeft(playerId: String) = gate.withLock {
        if (stopped) return@withLock
        connected.remove(playerId)
        away.remove(playerId)
        if (phase == "setup") {
            roster.remove(playerId)
            engine.scores.remove(playerId)
            host = ctx.hostId
            showSetup(); tellAll()
        }
        if (phase == "pick" && playerId == picker && picked == null) {
            choosePack(offers.first().id)        // the picker left: take the first offer
        }
        // Without the departed player, the remaining bets may already be complete.
        if (phase == "wager") {
            // Re-check the wagers without the departed player.
            showWager()
            if (wagerDone()) advance() else tellAll()
        }
        if (phase in setOf("reveal", "drink", "standings", "halftime", "pick")) {
            updateSabotage()
        }
        // While reading, only the TV is redrawn; players get nothing new.
        if (phase == "question") {
            showQuestion()
        }
        // The departed player may have been the last one still answering, so this can settle the
        // question at once.
        if (phase in setOf("answers", "special_open")) {
            showQuestion()
            if (allDone()) advance() else tellAll()
        }
    }

    /**
     * Stops all sends and cancels the polling loop.
     */
    override suspend fun onEnd(): Unit = gate.withLock { stopped = true; job?.cancel() }

    /**
     * The TV recomposes on every new value of the screen flow.
     */
    @Composable override fun TvScreen() {
        val s by screen.collectAsState()
        BrainScreenPreview(s)
    }

    // Polls the round every 100 ms under the gate and ends the game once advance() reports the last round is over.
    private suspend fun runBigBrainLoop() {
        while (true) {
            ctx.pause(100)
            val done = gate.withLock {
                if (stopped) false else {
                    // Redraws the setup screen when the host changes, even though setup never
                    // advances on its own.
                    if (phase == "setup" && host != ctx.hostId) { host = ctx.hostId; showSetup(); tellAll() }
                    // These phases show live countdowns, so the TV is redrawn on every tick.
                    if (phase == "answers" || phase == "special_open") showQuestion()
                    if (phase == "wager") showWager()
                    if (phase == "pick") showPick()
                    // Advances when the deadline passes, or early once everyone has answered or
                    // every seated player has bet. Setup waits for the host's start message.
                    if (phase != "setup" && (
                            ctx.nowMillis() >= deadline || phase in setOf("answers", "special_open") &&
                                allDone() || phase == "wager" && wagerDone()
                            )
                    ) advance() else false
                }
            }
            // endGame runs after the lock has been released, using the final result.
            if (done) {
                ctx.endGame(result())
                return
            }
        }
    }
}

/**
 * Phase lengths in ms: category card or plain reading window, sabotage rows, standings, halftime,
 * special intro card and outro handoff.
 */
private val CATEGORY_MS = 3000L
private val CURSED_MS = 4000L
private val STANDINGS_MS = 6000L
private val HALFTIME_MS = 10000L
private val SPECIAL_ROUND_MS = 3500L
private val HANDOFF_MS = 15000L
