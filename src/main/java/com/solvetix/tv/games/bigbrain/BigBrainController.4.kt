package com.solvetix.tv.games.bigbrain

import com.solvetix.tv.game.GameResult
import com.solvetix.tv.game.SubgameContext
import com.solvetix.tv.game.SubgameController
import com.solvetix.tv.state.Player
import kotlin.math.round

class BigBrainController : SubgameController {
    internal lateinit var ctx: SubgameContext
    private lateinit var engine: BrainEngine
    private lateinit var roster: LinkedHashMap<String, Player>

    private var card: BrainShuffled? = null

    internal lateinit var phase: String

    private var no = 0
    internal var deadline = 0L

    private lateinit var questions: List<BrainQuestion>

    private lateinit var special: List<BrainQuestion>

    private var clue = 1
    private lateinit var before: Map<String, Int>
    private lateinit var gains: Map<String, Int>
    private var drinkers = mutableSetOf<String>()

    /**
     * Returns whether a view was sent; false when there is no card or the phase has nothing for
     * this player.
     */
    private suspend fun tellRound(id: String): Boolean {
        val card = card ?: return false
        val q = card.question
        val sp = q.special
        // Clamped so a passed deadline reports 0 ms instead of a negative time.
        val left = (deadline - ctx.nowMillis()).coerceAtLeast(0)
        val base = mapOf("no" to no, "of" to questions.size)

        if (phase == "round") {
            sendRound(id, "round", base + mapOf("kind" to q.kind, "title" to brainRoundTitle(q.kind), "rule" to brainRoundRule(q.kind), "packName" to pack().name, "ms" to left))
            return true
        }
        // Choice kinds get only the round intro here; every later phase returns false.
        if (q.kind.brainChoice()) return false

        val answer = engine.responses[id]
        if (phase == "special_open") {
            val common = base + mapOf(
                "q" to q.q,
                "seconds" to clock() / 1000,
                "leftMs" to left,
                "locked" to activeLocks(),
                "players" to seated().size
            )
            // Special kinds need q.special; the !! throws if it is null.
            val mine = when (q.kind) {
                "closest" -> mapOf("hint" to sp!!.hint, "min" to sp.min, "max" to sp.max, "step" to sp.step, "unit" to sp.unit, "yours" to (answer as? BrainResponse.Guess)?.value)
                "pin" -> mapOf("map" to "/games/bigbrain/maps/world.webp", "tiles" to mapOf("base" to "/games/bigbrain/maps/world/", "cols" to 6, "rows" to 3, "plain" to 3_072), "yours" to (answer as? BrainResponse.Pin)?.pin?.let { mapOf("x" to it.x, "y" to it.y) })
                "order" -> mapOf("first" to sp!!.first, "items" to card.answers, "yours" to (answer as? BrainResponse.Order)?.order)
                // Every other special kind is the letter round.
                else -> mapOf("clue" to clue, "clues" to 5, "q" to sp!!.clues[clue - 1].q, "yours" to engine.letters[id]?.get(clue))
            }
            sendRound(id, "${q.kind}_open", common + mine)
            return true
        }
        if (phase == "letter_result") {
            // clue is 1-based, so clue 1 reads clues[0], while letters are keyed by the clue
            // number itself.
            val clueValue = sp!!.clues[clue - 1]
            val yours = engine.letters[id]?.get(clue)
            sendRound(id, "letter_result", base + mapOf("clue" to clue, "clues" to 5, "q" to clueValue.q, "letter" to clueValue.letter, "yours" to yours, "points" to if (yours == clueValue.letter) 200 else 0, "ms" to left))
            return true
        }

        val reveal = phase != "reveal" && phase != "drink"
        // Only the reveal and drink phases go on, and during drink players in drinkers are
        // skipped.
        if (reveal || (phase == "drink" && id in drinkers)) return false

        // Players missing from the ranks show rank 1, as they do for "was".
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
        val extra = when (q.kind) {
            "closest" -> mapOf("answer" to sp!!.answer, "unit" to sp.unit, "guess" to (answer as? BrainResponse.Guess)?.value)
            "pin" -> mapOf("place" to sp!!.place, "km" to (answer as? BrainResponse.Pin)?.let { round(brainDistance(it.pin, sp.spot())).toInt() })
            "order" -> mapOf("right" to sp!!.items, "spots" to (answer as? BrainResponse.Order)?.let { brainOrderSpots(it.order, sp.items.map { item -> card.answers.indexOf(item) }) })
            else -> mapOf(
                "letters" to sp!!.clues.mapIndexed { i, clueValue -> mapOf("q" to clueValue.q, "letter" to clueValue.letter, "yours" to engine.letters[id]?.get(i + 1), "ok" to (engine.letters[id]?.get(i + 1) == clueValue.letter)) }
            )
        }
        sendRound(id, "reveal", mine + extra)
        send(id, sabotageState(id))
        return true
    }

    internal fun result(): GameResult {
        // winner is null when rows() is empty.
        val winner = rows().firstOrNull()?.player
        val awards = engine.awards().groupBy { it.playerId }.mapValues { it.value.map { award -> award.title } }
        return GameResult("bigbrain", winner, awards, rows().map { GameResult.ScoreLine(it.player.id, it.score) })
    }

    /**
     * A seat with both a lock and a response counts once.
     */
    private fun activeLocks(): Int = seated().count { it in engine.locks || it in engine.responses }
}
