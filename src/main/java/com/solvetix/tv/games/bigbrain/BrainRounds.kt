package com.solvetix.tv.games.bigbrain

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

val BRAIN_SPECIAL_KINDS = listOf("picture", "face", "pin", "closest", "order", "letter")

fun brainChoice(kind: String) = kind == "standard" || kind == "picture" || kind == "face" || kind == "realfake"

fun brainClock(kind: String) = when (kind) {
    "letter" -> 5_000L
    "realfake" -> 10_000L
    "pin", "order" -> 25_000L
    else -> 20_000L
}

fun brainRoundTitle(kind: String) = when (kind) {
    "picture" -> "slow reveal"
    "face" -> "part of a face"
    "pin" -> "pin it"
    "closest" -> "closest wins"
    "order" -> "put these in order"
    "letter" -> "one letter"
    else -> "real or made up"
}

fun brainRoundRule(kind: String) = when (kind) {
    "picture" -> "the longer u wait, the more u see, the less it pays."
    "face" -> "whose is it? same points as always."
    "pin" -> "put ur pin on the map. closer pays more."
    "closest" -> "closest takes 1000. bang on adds 500."
    "order" -> "250 for every one in the right spot."
    "letter" -> "five clues. five seconds each. 200 a pop."
    else -> "real or made up?"
}

/**
 * Slots are 1-based and the last slot is never special; for 20 questions this gives 3, 8, 13 and
 * 18.
 */
fun brainSpecialSlots(total: Int) = (1 until total).filter { it % 5 == 3 }

// Fills the special slots, each time picking at random among the least-used kinds
// that still have questions left; stops early once no special question remains.
fun brainFillSlots(total: Int, items: List<BrainQuestion>, rng: Random): Map<Int, BrainQuestion> {
    // Duplicate ids are dropped so one question can't fill two slots.
    val pool = items.distinctBy { it.id }.toMutableList()
    val count = BRAIN_SPECIAL_KINDS.associateWith { 0 }.toMutableMap()
    val out = mutableMapOf<Int, BrainQuestion>()
    for (slot in brainSpecialSlots(total)) {
        val kinds = BRAIN_SPECIAL_KINDS.filter { kind -> pool.any { it.kind == kind } }
        if (kinds.isEmpty()) break
        // Every kind has a count from the start, so the lookup always finds one.
        val low = kinds.minOf { count[it]!! }
        val kind = kinds.filter { count[it] == low }.random(rng)
        val q = pool.filter { it.kind == kind }.random(rng)
        out[slot] = q
        pool.remove(q)
        count[kind] = low + 1
    }
    return out
}

// Deals specials into their slots and plain questions everywhere else. When the
// pools can't fill the requested length, the deal is retried with the smaller
// length that could be dealt.
fun brainDeal(
    pools: Map<String, List<BrainQuestion>>,
    special: List<BrainQuestion>,
    total: Int,
    rng: Random,
): List<BrainQuestion> {
    var need = total
    while (need > 0) {
        // Inside the loop `special` is the slot-to-question map, not the parameter list.
        val special = brainFillSlots(need, special, rng)
        val standard = brainDraw(pools, need - special.size, rng)
        if (standard.size + special.size == need) {
            val std = ArrayDeque(standard)
            // Slot numbers run 1..need; the sizes were just checked to sum to need, so the queue
            // holds exactly enough for the unfilled slots.
            return (1..need).map { special[it] ?: std.removeFirst() }
        }
        // shrink to what could actually be dealt and try again
        need = standard.size + special.size
    }
    return emptyList()
}

/**
 * Real-or-fake pays 500 within the first second, then 500 - 0.025 per ms rounded to tens,
 * bottoming at 250 from 10 s on. At 3300 ms: 417.5 gives 420.
 */
fun brainChoicePoints(kind: String, elapsedMs: Long) =
    if (kind == "realfake") (if (elapsedMs <= 1000) 500 else 10 * ((500 - 0.025 * elapsedMs.coerceAtMost(10_000)) / 10).roundToInt())
    else brainPoints(elapsedMs)

// Great-circle distance in km between two map points given as fractions of the map.
fun brainDistance(a: BrainPin, b: BrainPin): Double {
    val r = 6371.0
    // y = 0 is latitude 90 and y = 1 is -90; x spans 360 degrees of longitude.
    val la = Math.toRadians(90 - a.y * 180)
    val lb = Math.toRadians(90 - b.y * 180)
    val dlat = lb - la
    val dlon = (b.x - a.x) * 2 * PI
    val h = sin(dlat / 2).pow(2) + cos(la) * cos(lb) * sin(dlon / 2).pow(2)
    // Rounding can push h just past 1, which would make asin return NaN.
    return 2 * r * asin(sqrt(h.coerceIn(0.0, 1.0)))
}

// Longitude/latitude as a point on the map, both in 0..1.
fun BrainSpecial.spot() = BrainPin((lon + 180) / 360, (90 - lat) / 180)

// Full marks inside the radius, falling off to nothing at a hundred times it.
fun brainPinPoints(distance: Double, radius: Double): Int =
    if (distance <= radius) 1000
    else (1000 * (1 - ln(distance / radius) / ln(100.0))).coerceAtLeast(0.0).let { (it / 10).roundToInt() * 10 }

/**
 * A guess's place is one plus the number of strictly closer guesses, so ties share a place. Answer
 * 50 with guesses 48, 52, 60: 48 and 52 each get 1000, 60 gets 300.
 */
fun brainClosestPoints(guesses: Map<String, Int>, answer: Int): Map<String, Int> {
    val out = mutableMapOf<String, Int>()
    for ((other, value) in guesses) {
        // Differences are taken as Long so far-apart Int guesses can't overflow.
        val mine = abs(value - answer.toLong())
        val points = when (guesses.values.count { abs(it - answer.toLong()) < mine } + 1) {
            1 -> 1000; 2 -> 600; 3 -> 300; else -> 0
        }
        out[other] = points + if (value == answer) 500 else 0
    }
    return out
}

/**
 * right must be at least as long as order.
 */
fun brainOrderSpots(order: List<Int>, right: List<Int>) = order.indices.count { order[it] == right[it] }

// A shuffled order for the twelve picture tiles.
fun brainTiles(rng: Random) = (0..11).shuffled(rng)

// Tiles lift one every 1.5 s, in the order given.
fun brainTileLiftMs(tile: Int, order: List<Int>) = (order.indexOf(tile) + 1) * 1500L

// Whether a response fits the question's kind and is in range.
fun brainValidResponse(q: BrainQuestion, response: BrainResponse, clue: Int): Boolean {
    // A question without special data rejects every response.
    val s = q.special ?: return false
    return when (response) {
        is BrainResponse.Pin -> q.kind == "pin" && response.pin.x.isFinite() && response.pin.y.isFinite() &&
            response.pin.x in 0.0..1.0 && response.pin.y in 0.0..1.0
        is BrainResponse.Guess -> q.kind == "closest" &&
            response.value in s.min..s.max && (response.value.toLong() - s.min) % s.step == 0L
        is BrainResponse.Order -> q.kind == "order" && response.order.sorted() == listOf(0, 1, 2, 3)
        is BrainResponse.Letter -> q.kind == "letter" && response.clue == clue && response.letter.matches(Regex("[A-Z]"))
    }
}

// Frames the spot and the nearer half of the pins, kept inside the map.
fun brainMapWindow(spot: BrainPin, pins: List<BrainPin>, aspect: Double): BrainMapWindow {
    // Nearest half, rounded up (3 of 5 pins); the spot is always added, so the list is never
    // empty.
    val nearby = (pins.sortedBy { brainDistance(spot, it) }.take((pins.size + 1) / 2) + spot)
    val left = nearby.minOf { it.x }
    val right = nearby.maxOf { it.x }
    val top = nearby.minOf { it.y }
    val bottom = nearby.maxOf { it.y }
    // Width is 1.2 times the wider span, at least 1/18 of the map. Height is w * 2 / aspect, so
    // the vertical span is scaled by aspect / 2 to get the width that fits it.
    val w = max(1 / 18.0, max((right - left) * 1.2, 1.2 * ((bottom - top) * aspect / 2))).coerceAtMost(1.0)
    val h = (w * 2 / aspect).coerceAtMost(1.0)
    // Centred on the framed points, then clamped so the window stays on the map.
    return BrainMapWindow(((left + right - w) / 2).coerceIn(0.0, 1 - w), ((top + bottom - h) / 2).coerceIn(0.0, 1 - h), w, h)
}
