package com.solvetix.tv.games.bigbrain

import kotlin.math.roundToInt
import kotlin.random.Random

/** Presenter timing (ms). */
const val BRAIN_READ_MS: Long = 3000
const val BRAIN_ANSWER_MS: Long = 20000

/** The four selectable game lengths (question counts). */
val BRAIN_LENGTHS: List<Int> = listOf(20, 30, 40, 50)

/**
 * Lay out one question's answers. "realfake" always shows "real" then
 * "made up"; "order" shuffles its items and has no single correct slot;
 * standard, picture and face questions shuffle their four answers (the first
 * one is the correct one). Any other kind gets no answers.
 */
fun brainShuffle(q: BrainQuestion, rng: Random): BrainShuffled {
    return when (q.kind) {
        "realfake" -> {
            val answers = listOf("real", "made up")
            val correct = if (q.real) 0 else 1
            BrainShuffled(q, answers, correct)
        }
        "order" -> {
            val items = q.special!!.items.shuffled(rng)
            BrainShuffled(q, items, -1)
        }
        "standard", "picture", "face" -> {
            require(q.a.size == 4)
            val order = q.a.indices.shuffled(rng)
            // The answer that was first before the shuffle is the correct one, so its new index is
            // the correct slot.
            BrainShuffled(q, order.map { q.a[it] }, order.indexOf(0), if (q.kind == "picture") brainTiles(rng) else emptyList())
        }
        else -> BrainShuffled(q, emptyList(), -1)
    }
}

/**
 * How many questions the remaining per-pack counts in `left` allow without
 * the same pack twice in a row, given the pack drawn `last`.
 */
fun brainReach(left: Map<String, Int>, last: String?): Int {
    val total = left.values.sum()
    val top = if (last != null) (left[last] ?: 0) else 0
    // The pack drawn last cannot open the rest, so it can only alternate behind the others. E.g.
    // {A:5, B:2} with last A gives 4 (B A B A).
    if (top > total - top) return (total - top) * 2
    val topId = left.filterKeys { it != last }.values.maxOrNull() ?: 0
    val second = total - topId
    // A dominant pack can lead and end the run. E.g. {A:4, B:1} with no last gives 3 (A B A);
    // otherwise every question fits.
    return if (topId > second + 1) second * 2 + 1 else total
}

/**
 * Draw up to `count` questions from `pools` (pack id → questions), each pool
 * deduplicated by id and shuffled. With more than one non-empty pool the same
 * pack never comes twice in a row and the count is capped at what the pools
 * allow; picks prefer packs that keep the rest of the draw reachable, then the
 * least-drawn pack, then the one with the most questions left.
 */
fun brainDraw(pools: Map<String, List<BrainQuestion>>, count: Int, rng: Random): List<BrainQuestion> {
    val queues = pools.mapValues { (_, v) -> ArrayDeque(v.distinctBy { it.id }.shuffled(rng)) }
    // With a single non-empty pool, repeats cannot be avoided, so the no-repeat rule and the cap
    // are dropped.
    val underflow = queues.values.count { it.isNotEmpty() } == 1
    val played = pools.keys.associateWith { 0 }.toMutableMap()
    val drawn = mutableListOf<BrainQuestion>()
    val seen = mutableSetOf<String>()
    val target = if (underflow) count else minOf(count, brainReach(queues.mapValues { it.value.size }, null))
    while (drawn.size < target) {
        // Ids already drawn from another pack are skipped, so the draw can stop short of the
        // target when the packs share ids.
        for (q in queues.values) while (q.isNotEmpty() && q.first().id in seen) q.removeFirst()
        val last = drawn.lastOrNull()?.packId
        val nonEmpty = queues.keys.filter { queues[it]!!.isNotEmpty() && (underflow || it != last) }
        // Stop when the only pack left is the one just drawn, or every pool is empty.
        if (nonEmpty.isEmpty()) break
        val left = queues.mapValues { it.value.size }
        val remaining = target - drawn.size - 1  // drawn after this pick
        // Keep only picks after which the counts still reach the questions still needed after this
        // one.
        val alt = if (underflow) nonEmpty else nonEmpty.filter { brainReach(left + (it to left[it]!! - 1), it) >= remaining }
        val pick = (alt.ifEmpty { nonEmpty })
            .minWith(compareBy<String> { played[it]!! }.thenByDescending { queues[it]!!.size })
        val q = queues[pick]!!.removeFirst()
        if (seen.add(q.id)) {
            drawn.add(q)
            played[pick] = played[pick]!! + 1
        }
    }
    return drawn
}

/** Points for answering after `elapsedMs`: 1000 within the first second, then
 *  falling linearly to 500 at the full answer time, rounded to tens. */
fun brainPoints(elapsedMs: Long): Int {
    if (elapsedMs <= 1000) return 1000
    val clamped = elapsedMs.coerceAtMost(BRAIN_ANSWER_MS)
    val raw = 1000.0 - clamped * 500.0 / BRAIN_ANSWER_MS
    // E.g. 11000 ms gives 1000 - 11000 * 500 / 20000 = 725, which rounds to 73 tens, so 730.
    return 10 * (raw / 10).roundToInt()
}

/**
 * Competition ranking: 1 + how many scores sit strictly above yours, so ties
 * share a rank.
 */
fun brainRanks(scores: Map<String, Int>): Map<String, Int> =
    scores.mapValues { (_, v) -> 1 + scores.values.count { it > v } }

/** Standings every fifth question; never after the last one. */
fun brainStandingsAfter(no: Int, total: Int): Boolean =
    no % 5 == 0 && no < total

/** Seconds with one decimal from milliseconds ("14.2"). */
fun seconds(ms: Long): String = "${ms / 1000}.${(ms % 1000) / 100}"

/**
 * The half-time question: half the game length rounded down to a multiple of
 * five; none for games shorter than ten questions.
 */
fun brainMidpoint(total: Int): Int? =
    if (total < 10) null else (total / 10) * 5

/**
 * Whether a sabotage may be offered now: in a between-questions phase, before
 * a choice question that isn't the final wager, with at least two players
 * connected.
 */
@JvmOverloads
fun brainSabotageWindow(no: Int, total: Int, phase: String, connected: Int, nextKind: String = "standard"): Boolean {
    if (phase !in listOf("reveal", "drink", "standings", "halftime", "pick")) return false
    if (!brainChoice(nextKind) || no >= total) return false
    // The sabotage targets question no + 1, so that question must not be the wager.
    return !brainWager(no + 1, total) && connected >= 2
}

/**
 * Events that follow the reveal of question [no] / [total], in order: the
 * outro after the last question, otherwise standings (or half-time at the
 * midpoint) followed by a pack pick where standings are due.
 */
fun brainAfterQuestion(no: Int, total: Int, drink: Boolean): List<String> {
    val list = mutableListOf("reveal")
    if (drink) list.add("drink")
    if (no == total) {
        list.add("outro")
    } else if (brainStandingsAfter(no, total)) {
        // E.g. in a 20-question game standings come at 5 and 15 and half-time at 10.
        list.add(if (no == brainMidpoint(total)) "halftime" else "standings")
        list.add("pick")
    }
    return list
}

/**
 * Which connected player picks the next pack: lowest score first, then the
 * highest `previous` value (missing counts as 1), then the latest seat.
 */
fun brainPicker(connected: Set<String>, scores: Map<String, Int>, previous: Map<String, Int>, seats: List<String>): String? {
    val byScore = compareBy<String> { scores[it] ?: 0 }
    // Arguments are reversed so the higher previous value wins.
    val byWork = byScore.then(Comparator { a, b -> (previous[b] ?: 1).compareTo(previous[a] ?: 1) })
    // A later seat index wins. A player missing from seats gets -1 and loses the tie.
    return connected.minWithOrNull(byWork.then(Comparator { a, b -> seats.indexOf(b).compareTo(seats.indexOf(a)) }))
}

/**
 * Up to three pack ids to offer from the packs still in play; the last pack
 * is left out when at least three others remain. Empty when fewer than two
 * packs remain.
 */
fun brainOffers(remaining: List<BrainQuestion>, lastPack: String?, rng: Random): List<String> {
    var ids = remaining.map { it.packId }.distinct()
    if (ids.size < 2) return emptyList()
    // Leave the last pack out only while three others can still fill the offer.
    if (ids.count { it != lastPack } >= 3) ids = ids.filter { it != lastPack }
    return ids.shuffled(rng).take(3)
}

/**
 * Reorder the remaining questions to open with one from the picked pack, then
 * greedily take from the most plentiful pack other than the one just used,
 * preferring picks that keep the rest free of back-to-back repeats. Special
 * kinds keep their positions; with [pinLast] the final question stays last.
 * Returns [remaining] unchanged when the picked pack has no question.
 */
fun brainReplan(remaining: List<BrainQuestion>, picked: String, pinLast: Boolean = true): List<BrainQuestion> {
    val plain = remaining.filter { it.kind !in BRAIN_SPECIAL_KINDS }
    if (plain.size != remaining.size) {
        val standards = ArrayDeque(brainReplan(plain, picked, pinLast))
        // The recursive result has one entry per plain question, so this never runs out.
        return remaining.map { if (it.kind in BRAIN_SPECIAL_KINDS) it else standards.removeFirst() }
    }
    val pool = if (pinLast) remaining.dropLast(1).toMutableList() else remaining.toMutableList()
    // Returns early from the function when the picked pack has no question in the pool.
    val out = mutableListOf(pool.firstOrNull { it.packId == picked } ?: return remaining)
    pool.remove(out.first())
    while (pool.any()) {
        val counts = pool.groupingBy { it.packId }.eachCount()
        val last = out.last().packId
        // Fall back to repeating the last pack when it is the only one left.
        val candidates = counts.keys.filter { it != last }.ifEmpty { counts.keys.toList() }
        val forced = if (pinLast) remaining.lastOrNull()?.packId else null
        // Prefer packs after which every pack's count can still be spread
        // without repeats, also counting the pinned last question.
        val comfy = candidates.filter { pick ->
            val after = counts + (pick to counts[pick]!! - 1)
            after.all { (id, c) ->
                val slots = after.values.sum()
                // Pack id must still fit between the others: the new last pack cannot come next,
                // and the pinned final pack takes a slot. E.g. after {A:3, B:2} with A picked, 3 >
                // 5 - 3 + 1 - 1 = 2, so A is not comfy.
                c <= slots - c + 1 - (if (id == pick) 1 else 0) - (if (id == forced) 1 else 0)
            }
        }
        val pick = comfy.ifEmpty { candidates }.maxBy { counts[it]!! }
        val next = pool.first { it.packId == pick }
        out.add(next)
        pool.remove(next)
    }
    if (pinLast && remaining.isNotEmpty()) out.add(remaining.last())
    return out
}

/** Is question `no` the wager: the last question of a game at least five long? */
fun brainWager(no: Int, total: Int): Boolean =
    total >= 5 && no == total
