package com.solvetix.tv.games.lastcall

import com.solvetix.tv.games.lastcall.LcPayload.Card
import com.solvetix.tv.games.lastcall.LcPayload.Option
import com.solvetix.tv.state.Player
import com.solvetix.tv.ui.FinaleTimeline
import kotlin.jvm.internal.Ref
import kotlin.random.Random

// ─────────────────────────── Constants. ───────────────────────────

const val LC_ANSWER_MS = 15_000L
const val LC_RESULT_MS = 7_000L
const val LC_INTRO_MS = 6_000L
const val LC_GIVE_MS = 12_000L
const val LC_CHEERS_MS = 3_500L
const val LC_OUTRO_MS = 15_000L

const val LC_SIP = 1
const val LC_BIG = 2
const val LC_DRY_POINTS = 2

const val LC_THUMB_MIN_WAIT_MS = 2_500L
const val LC_THUMB_MAX_WAIT_MS = 6_000L
const val LC_THUMB_WINDOW_MS = 4_000L

/** The round-length choices. */
val LC_ROUND_CHOICES = listOf(5, 10, 15)

/**
 * The card plan for a night: rounds-1 cards drawn from shuffled passes over the six dealt kinds,
 * then a cheers card as the last one.
 */
fun lcPlan(rounds: Int, rng: Random): List<LcKind> {
    val deck = mutableListOf<LcKind>()
    // Refill with a fresh shuffle of all six kinds until there are enough cards.
    while (deck.size < rounds - 1) {
        val round = LC_DEALT.shuffled(rng).toMutableList()
        // Never put the same card back to back across a refill.
        if (deck.isNotEmpty() && round.first() == deck.last()) round.add(round.removeAt(0))
        deck += round
    }
    // The coerce keeps rounds of 0 or below from a negative take; e.g. 5 rounds gives four dealt
    // cards, then cheers.
    return deck.take((rounds - 1).coerceAtLeast(0)) + LcKind.CHEERS
}

private val LC_DEALT = listOf(
    LcKind.NEVER, LcKind.LIKELY, LcKind.HIGHLOW, LcKind.SPLIT, LcKind.THUMBS, LcKind.GIVE,
)

/** How often the engine looks at the phones' events and the clock while it waits. */
private const val LC_POLL_MS = 50L

/** Whole seconds until [ends], rounded up: 14.2 s left shows 15. */
private fun lcSecondsLeft(env: LcEnv, ends: Long): Int = ((ends - env.now() + 999) / 1000).coerceAtLeast(0).toInt()

/** The players who have not left. */
internal fun runActive(env: LcEnv, engine: LastCallEngine): List<Player> = env.players.filter { it.id !in engine.gone }

/** Deals [card] to [playerId] and keeps it as what that player was dealt, for the closed resend. */
internal suspend fun runCard(dealt: MutableMap<String, Card>, env: LcEnv, playerId: String, card: Card) {
    dealt[playerId] = card
    env.send(playerId, card)
}

/** Confirms a pick to [playerId]; their dealt card remembers it, so a catch-up shows it as picked. */
internal suspend fun runPicked(dealt: MutableMap<String, Card>, env: LcEnv, playerId: String, picked: LcPayload.Picked) {
    dealt[playerId]?.let { dealt[playerId] = it.copy(picked = picked.choice) }
    env.send(playerId, picked)
}

/** Shows an answer phase: who is in so far and the seconds left. */
internal fun runChooseShow(env: LcEnv, screen: (Set<String>, Int) -> LcScreen, picks: Map<String, String>, ends: Long) {
    env.show(screen(picks.keys.toSet(), lcSecondsLeft(env, ends)))
}

/** Shows the thumbs card: who pressed (early or in time) and whether it is go yet. */
internal fun runThumbsShow(
    env: LcEnv, cardNo: Int, cards: Int, kind: LcKind, text: Ref.ObjectRef<String>,
    early: Set<String>, taps: List<String>, go: Ref.BooleanRef, engine: LastCallEngine,
) {
    env.show(LcScreen.Card(cardNo, cards, kind, text.element, runActive(env, engine), early + taps, go = go.element))
}

/**
 * Runs one game of Last Call: deals the cards of [LcEnv.plan], collects the phones' answers, works
 * out who drinks, and keeps each player's tab (sips) and score ([LC_DRY_POINTS] per dry card).
 */
class LastCallEngine {
    /** Players who left and have not come back. */
    internal val gone = mutableSetOf<String>()
    private val scores = LinkedHashMap<String, Int>()
    internal val sips = LinkedHashMap<String, Int>()
    /** Brings a phone that rejoined up to date with the phase being played. */
    private var catchUp: suspend (String) -> Unit = LastCallNoCatchUp()

    fun scores(): Map<String, Int> = scores.toMap()
    fun sips(): Map<String, Int> = sips.toMap()

    /** How a card came out: its headline, the sips per player, votes received, higher/lower numbers. */
    class Outcome(
        val headline: String,
        val drinks: Map<String, Int>,
        val votes: Map<String, Int> = emptyMap(),
        val number: Int? = null,
        val next: Int? = null,
    )

    suspend fun run(env: LcEnv) {
        env.players.forEach { scores[it.id] = 0; sips[it.id] = 0 }
        val history = ArrayList<Map<String, Int>>()
        val rounds = ArrayList<LcRound>()
        env.show(LcScreen.Intro)
        await(env, env.now() + LC_INTRO_MS)
        val cards = env.plan.size
        // The higher-or-lower number carries over from one such card to the next.
        var number = env.rng.nextInt(1, 11)
        var nevers = 0; var likelies = 0; var splits = 0
        for ((index, kind) in env.plan.withIndex()) {
            val cardNo = index + 1
            val dealt = LinkedHashMap<String, Card>()
            val text: String
            val drinks = LinkedHashMap<String, Int>()
            fun sip(id: String, n: Int) { drinks[id] = (drinks[id] ?: 0) + n }
            val active = { runActive(env, this) }
            val outcome: Outcome = when (kind) {
                LcKind.NEVER -> {
                    text = env.nevers[nevers++ % env.nevers.size]
                    val picks = choose(env, cardNo, cards, kind, text, LC_ANSWER_MS, active,
                        { listOf(Option("have", "i have"), Option("never", "never")) }, false, dealt)
                    active().forEach { if (picks[it.id] != "never") sip(it.id, LC_SIP) }
                    val have = picks.values.count { it == "have" }
                    Outcome(if (have == 0) "nobody owns up." else "$have of u have. sip.", drinks)
                }
                LcKind.LIKELY -> {
                    text = env.likelies[likelies++ % env.likelies.size]
                    val picks = choose(env, cardNo, cards, kind, text, LC_ANSWER_MS, active,
                        { id -> active().filter { it.id != id }.map { Option(it.id, it.name) } }, true, dealt)
                    val votes = picks.values.groupingBy { it }.eachCount()
                    val top = votes.values.maxOrNull() ?: 0
                    val most = env.players.filter { votes[it.id] == top }
                    most.forEach { sip(it.id, LC_BIG) }
                    active().forEach { if (it.id !in picks) sip(it.id, LC_SIP) }
                    Outcome(if (most.isEmpty()) "no votes. no culprit." else "${most.joinToString(" & ") { it.name }} takes $LC_BIG.", drinks, votes)
                }
                LcKind.HIGHLOW -> {
                    text = "higher or lower than $number?"
                    // The next number is 1..10 and never the same as this one.
                    val next = env.rng.nextInt(1, 10).let { if (it >= number) it + 1 else it }
                    val picks = choose(env, cardNo, cards, kind, text, LC_ANSWER_MS, active,
                        { listOf(Option("higher", "higher"), Option("lower", "lower")) }, false, dealt, number = number)
                    val right = if (next > number) "higher" else "lower"
                    active().forEach { if (picks[it.id] != right) sip(it.id, LC_SIP) }
                    Outcome("it was $next. $right it is.", drinks, number = number, next = next).also { number = next }
                }
                LcKind.SPLIT -> {
                    val split = env.splits[splits++ % env.splits.size]
                    text = "${split.a} or ${split.b}?"
                    val picks = choose(env, cardNo, cards, kind, text, LC_ANSWER_MS, active,
                        { listOf(Option("a", split.a), Option("b", split.b)) }, false, dealt, split.a, split.b)
                    val a = picks.values.count { it == "a" }; val b = picks.values.count { it == "b" }
                    // The smaller side sips; a tie leaves both sides dry.
                    val small = when { a < b -> "a"; b < a -> "b"; else -> null }
                    active().forEach { if (it.id !in picks || picks[it.id] == small) sip(it.id, LC_SIP) }
                    Outcome(when (small) { null -> "a tie. both sides stay dry."; "a" -> "team ${split.a} is smaller. sip."; else -> "team ${split.b} is smaller. sip." }, drinks)
                }
                LcKind.THUMBS -> {
                    val early = LinkedHashSet<String>(); val taps = ArrayList<String>()
                    val go = Ref.BooleanRef()
                    val line = Ref.ObjectRef<String>().apply { element = "wait for go. then tap." }
                    val goAt = env.now() + env.rng.nextLong(LC_THUMB_MIN_WAIT_MS, LC_THUMB_MAX_WAIT_MS + 1)
                    val ends = goAt + LC_THUMB_WINDOW_MS
                    val tell = LastCallTellThumbs(early, taps, cardNo, cards, kind, line, listOf(Option("tap", "tap")), go, dealt, env)
                    val onEvent = LastCallThumbsEvents(cardNo, ends, this, early, taps, goAt, go, env, dealt, cards, kind, line)
                    val allIn = LastCallThumbsAllIn(env, this, early, taps)
                    catchUp = tell
                    active().forEach { tell(it.id) }
                    runThumbsShow(env, cardNo, cards, kind, line, early, taps, go, this)
                    await(env, goAt, onEvent, allIn)
                    go.element = true; line.element = "tap! last one in takes $LC_BIG."
                    active().forEach { tell(it.id) }
                    runThumbsShow(env, cardNo, cards, kind, line, early, taps, go, this)
                    await(env, ends, onEvent, allIn)
                    text = "thumbs"
                    active().forEach { if (it.id in early || it.id !in taps) sip(it.id, LC_SIP) }
                    // With two or more in time, the last one in takes the big one.
                    val last = taps.takeIf { it.size >= 2 }?.last()
                    last?.let { sip(it, LC_BIG) }
                    Outcome(last?.let { id -> "${env.players.first { it.id == id }.name} was last in." } ?: "too slow, all of u.", drinks)
                }
                LcKind.GIVE -> {
                    val giver = active().ifEmpty { env.players }.random(env.rng)
                    text = "${giver.name} picks who takes $LC_BIG."
                    val askers = { if (giver.id in gone) emptyList() else listOf(giver) }
                    val picks = choose(env, cardNo, cards, kind, text, LC_GIVE_MS, askers,
                        { id -> active().filter { it.id != id }.map { Option(it.id, it.name) } }, true, dealt)
                    val to = env.players.firstOrNull { it.id == picks[giver.id] }
                    when {
                        to != null -> sip(to.id, LC_BIG)
                        giver.id !in gone -> sip(giver.id, LC_SIP)
                    }
                    Outcome(if (to != null) "${giver.name} gives $LC_BIG to ${to.name}." else "${giver.name} didn't pick. sip.", drinks)
                }
                LcKind.CHEERS -> {
                    text = "everybody drinks. cheers."
                    val tell = LastCallOutcomeTell(cardNo, cards, kind, Ref.ObjectRef<String>().apply { element = text }, dealt, env)
                    catchUp = { tell(it) }
                    active().forEach { tell(it.id) }
                    env.show(LcScreen.Card(cardNo, cards, kind, text, emptyList(), emptySet()))
                    await(env, env.now() + LC_CHEERS_MS)
                    active().forEach { sip(it.id, LC_SIP) }
                    Outcome("cheers. everybody drinks.", drinks)
                }
            }

            // Answers are closed: every dealt card goes out again, marked closed.
            val closed = LastCallTellClosed(dealt, env)
            catchUp = { closed(it) }
            for (id in dealt.keys.toList()) closed(id)

            // Only players still here are charged; a dry card is worth LC_DRY_POINTS.
            val here = runActive(env, this).map { it.id }.toSet()
            val charged = drinks.filterKeys { it in here }
            for (id in here) {
                val n = charged[id] ?: 0
                if (n > 0) sips[id] = (sips[id] ?: 0) + n else scores[id] = (scores[id] ?: 0) + LC_DRY_POINTS
            }
            history += scores.toMap()
            rounds += LcRound(text, here, charged, outcome.votes)

            val drinkers = env.players.filter { (charged[it.id] ?: 0) > 0 }
                .map { LcScreen.Drink(it, charged.getValue(it.id)) }
                .sortedWith(LastCallMostSipsFirst())
            env.show(LcScreen.Result(cardNo, cards, kind, text, outcome.headline, drinkers, outcome.number, outcome.next))
            val result = LastCallTellResult(env, cardNo, kind, outcome, charged, this)
            catchUp = { result(it) }
            for (id in here) result(id)
            await(env, env.now() + LC_RESULT_MS)
        }

        // The tab: most points first, then fewest sips.
        val board = env.players.map { LcScreen.TabLine(it, sips[it.id] ?: 0, scores[it.id] ?: 0) }
            .sortedWith(LastCallThenFewestSips(LastCallHighestScoreFirst()))
        val story = lastCallStory(env.players, board.map { it.player to it.score }, history, rounds, env.drinking)
        env.show(LcScreen.Outro(board, story))
        val outro = LastCallTellOutro(story, env, board, env.now() + FinaleTimeline(board.size).winnerAt)
        catchUp = { outro(it) }
        runActive(env, this).forEach { outro(it.id) }
        await(env, env.now() + LC_OUTRO_MS)
    }

    /**
     * An answer phase with options: deals the card to everyone here (options only to the
     * [askers]) and returns each asker's first pick, until all have picked or [ms] pass.
     */
    private suspend fun choose(
        env: LcEnv, cardNo: Int, cards: Int, kind: LcKind, text: String, ms: Long,
        askers: () -> List<Player>, options: (String) -> List<Option>, roomOptions: Boolean,
        dealt: MutableMap<String, Card>, left: String? = null, right: String? = null, number: Int? = null,
    ): Map<String, String> {
        val ends = env.now() + ms
        val picks = LinkedHashMap<String, String>()
        val screen = { done: Set<String>, secs: Int -> LcScreen.Card(cardNo, cards, kind, text, askers(), done, secs, left, right, number) }
        val tell: suspend (String) -> Unit = { id ->
            val asks = askers().any { it.id == id }
            runCard(dealt, env, id, Card(cardNo, cards, kind.wire, kind.title, text,
                if (asks) options(id) else emptyList(), lcSecondsLeft(env, ends), picks[id]))
        }
        catchUp = tell
        runActive(env, this).forEach { tell(it.id) }
        runChooseShow(env, screen, picks, ends)
        val onEvent = LastCallChooseEvents(cardNo, ends, this, picks, askers, options, env, roomOptions, dealt, screen, tell)
        await(env, ends, onEvent, { askers().all { it.id in picks } }) { runChooseShow(env, screen, picks, ends) }
        return picks
    }

    /**
     * Handles the phones' events until [ends] on the env's clock, or until [done]; [tick] runs
     * whenever the seconds left change. Left and rejoined phones are tracked here for every phase.
     */
    private suspend fun await(
        env: LcEnv, ends: Long,
        onEvent: suspend (LcEvent) -> Unit = {},
        done: suspend () -> Boolean = { false },
        tick: () -> Unit = {},
    ) {
        var shown = -1
        while (!done()) {
            val left = ends - env.now()
            if (left <= 0) return
            val event = env.events.tryReceive().getOrNull()
            if (event == null) {
                val secs = lcSecondsLeft(env, ends)
                if (secs != shown) { shown = secs; tick() }
                env.sleep(minOf(LC_POLL_MS, left))
                continue
            }
            when (event) {
                is LcEvent.Left -> gone += event.playerId
                is LcEvent.Rejoined -> { gone -= event.playerId; catchUp(event.playerId) }
                is LcEvent.Pick -> {}
            }
            onEvent(event)
        }
    }
}
