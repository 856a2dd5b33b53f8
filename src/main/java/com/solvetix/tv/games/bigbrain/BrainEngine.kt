/*
 * Runs the rounds of a quiz for joined players and keeps their running totals. Each round starts
 * with open, which resets the per-question maps. Players then either lock a multiple-choice pick
 * through lock or submit free-form answers through respond, and nextClue clears responses between
 * clues while letters keeps every clue's letter. settle turns those submissions into per-player
 * gains once per opened question, adds them to scores and logs each lock in attempts. winners and
 * awards then read the accumulated scores, attempts and standings.
 */
package com.solvetix.tv.games.bigbrain

class BrainEngine {
    /**
     * Insertion order is join order. settle walks it so every joined player gets a gain entry even
     * without a submission, and awards uses it to break ties.
     */
    val scores = linkedMapOf<String, Int>()
    val locks = linkedMapOf<String, BrainLock>()
    /**
     * Grows across rounds: settle appends one entry per lock, so free-form responses never appear
     * here.
     */
    val attempts = mutableListOf<BrainAttempt>()
    /**
     * Rank snapshots keyed by player id, which awards compares against the current ranks.
     */
    val standings = mutableListOf<Map<String, Int>>()

    private var current: BrainShuffled? = null
    /**
     * Set by settle so a question is scored once; open resets it, and lock and respond refuse
     * while it is true.
     */
    private var scored = false

    // Submissions for the current clue, one per player.
    val responses = linkedMapOf<String, BrainResponse>()
    // Letters submitted per player, keyed by clue number.
    val letters = linkedMapOf<String, MutableMap<Int, String>>()

    fun join(id: String) { scores.putIfAbsent(id, 0) }

    fun open(question: BrainShuffled) {
        current = question
        locks.clear()
        responses.clear()
        letters.clear()
        scored = false
    }

    fun lock(id: String, pick: Int, elapsedMs: Long): BrainLock? =
        if (current == null || scored || id !in scores || id in locks) null
        else {
            val q = current!!
            // Only choice kinds accept locks, and elapsed must fall in [0, clock): with a 20000 ms
            // clock, 19999 is accepted and 20000 is rejected.
            if (!brainChoice(q.question.kind) || pick < 0 || pick >= q.answers.size ||
                elapsedMs !in 0 until brainClock(q.question.kind)) null
            else {
                val choice = BrainLock(pick, elapsedMs, brainChoicePoints(q.question.kind, elapsedMs))
                locks[id] = choice
                choice
            }
        }

    /** Record a player's free-form submission; false if locked/late/invalid. */
    fun respond(id: String, response: BrainResponse, clue: Int, elapsed: Long): Boolean =
        if (current == null || scored || id !in scores || id in responses) false
        else {
            val q = current!!
            if (elapsed !in 0 until brainClock(q.question.kind) ||
                !brainValidResponse(q.question, response, clue)) false
            else {
                responses[id] = response
                if (response is BrainResponse.Letter)
                    // Letters survive nextClue, so settle can still score every clue of a letter
                    // question.
                    letters.getOrPut(id) { mutableMapOf() }[clue] = response.letter
                true
            }
        }

    // Clears the submissions so players can respond to the next clue.
    fun nextClue() { responses.clear() }

    fun allLocked(connected: Set<String>): Boolean =
        connected.all { it in locks || it in responses }

    /** Settle the round. Pass [wagers] for wagered modes. Later calls return an empty map. */
    fun settle(wagers: BrainWagers? = null): Map<String, Int> {
        if (scored) return emptyMap()
        scored = true
        val q = current ?: return emptyMap()
        val answer = q.right
        val special = q.question.special
        val closestPoints =
            if (q.question.kind == "closest")
                brainClosestPoints(
                    responses.mapNotNull { (id, r) -> (r as? BrainResponse.Guess)?.let { id to it.value } }.toMap(),
                    special!!.answer
                )
            else emptyMap()
        val gains = linkedMapOf<String, Int>()
        for ((id, _) in scores) {
            // Wagers replace kind-based scoring for every player. delta sees the score from before
            // this round, because scores are only updated after all gains are computed.
            gains[id] = wagers?.let { w ->
                w.delta(id, scores.getValue(id), locks[id]?.pick == answer)
            } ?: when (q.question.kind) {
                "letter" -> (0 until special!!.clues.size).count {
                    // Clue numbers are 1-based: with three clues and correct letters for clues 1
                    // and 3, the gain is 2 × 200 = 400.
                    letters[id]?.get(it + 1) == special.clues[it].letter
                } * 200
                "pin" -> (responses[id] as? BrainResponse.Pin)?.let {
                    brainPinPoints(brainDistance(it.pin, special!!.spot()), special.km)
                } ?: 0
                "closest" -> closestPoints[id] ?: 0
                "order" -> (responses[id] as? BrainResponse.Order)?.let {
                    val items = special!!.items
                    // The expected order is each item's index in answers, and each spot counted by
                    // brainOrderSpots is worth 250.
                    brainOrderSpots(it.order, items.map { item -> q.answers.indexOf(item) }) * 250
                } ?: 0
                else -> if (locks[id]?.pick == answer) locks.getValue(id).points else 0
            }
        }
        gains.forEach { (id, g) -> scores[id] = scores.getValue(id) + g }
        locks.forEach { (id, l) -> attempts += BrainAttempt(id, l.pick == answer, l.elapsedMs) }
        return gains
    }

    fun winners(): Set<String> {
        // With no players, top is null and nothing matches, so the set is empty; tied top scorers
        // are all returned.
        val top = scores.values.maxOrNull()
        return scores.filterValues { it == top }.keys
    }

    fun awards(): List<BrainAward> {
        val items = mutableListOf<BrainAward>()
        val order = scores.keys.toList()
        // Fastest finger: lowest average right-answer time for anyone
        // with three or more right answers; ties go to the earlier seat.
        val fast = attempts.filter { it.correct }.groupBy { it.playerId }
            .filter { it.value.size >= 3 }
        // The average is truncated to whole milliseconds before seconds formats it.
        order.filter { it in fast }
            .minByOrNull { id -> fast.getValue(id).map { it.elapsedMs }.average() }
            ?.let { id ->
                items += BrainAward(id, "fastest finger",
                    "${seconds(fast.getValue(id).map { a -> a.elapsedMs }.average().toLong())} s average when right")
            }
        // Biggest climber: largest gain from any earlier standings rank
        // to the current rank.
        val now = brainRanks(scores)
        // For each snapshot, climb is the earlier rank minus the current rank, with a missing
        // entry counting as 0: rank 4 then and rank 1 now gives 3. maxByOrNull keeps the earlier
        // seat on ties, and takeIf drops the pick if its best climb is not positive.
        order.maxByOrNull { id ->
            standings.map { (it[id] ?: now.getValue(id)) - now.getValue(id) }.maxOrNull() ?: 0
        }?.takeIf { id ->
            standings.any { (it[id] ?: now.getValue(id)) - now.getValue(id) > 0 }
        }?.let { id ->
            val climbed = standings.maxOf { (it[id] ?: now.getValue(id)) - now.getValue(id) }
            items += BrainAward(id, "biggest climber", "up $climbed places")
        }
        // Most confidently wrong: fastest wrong lock.
        attempts.filterNot { it.correct }
            .minWithOrNull(compareBy<BrainAttempt> { it.elapsedMs }
                .thenBy { order.indexOf(it.playerId) })?.let {
                // Equal times go to whoever appears earlier in scores order.
                items += BrainAward(it.playerId, "most confidently wrong",
                    "${seconds(it.elapsedMs)} s. no notes.")
            }
        return items
    }
}
