package com.solvetix.tv.games.arcade

import com.solvetix.tv.games.arcade.party.isBot
import kotlin.ranges.coerceIn

const val TOY_LANDING_MS = 4185L

// The outright winners (1 to 3 of them), but only if someone scored below them.
fun toyHeroes(rows: List<ArcadeController.ResultRow>): List<ArcadeController.ResultRow> {
    val top = rows.filter { it.rank == 1 && it.points > 0 }
    // The runner-up check compares with the first winner, so if everyone tied on points no heroes
    // are returned.
    return top.takeIf { it.size in 1..3 && rows.any { row -> row.points < it.first().points } } ?: emptyList()
}

// Award lines for the finished game; an award whose value is zero is left out.
fun pickToyAwards(
    rows: List<ArcadeController.ResultRow>,
    rounds: List<List<ArcadeController.ResultRow>>,
    floor: Map<String, FloorStats>,
    drinking: Boolean,
    room: ArcadeRoom,
): List<ToyAward> {
    if (rows.isEmpty()) return emptyList()
    val out = mutableListOf<ToyAward>()
    // Winning margin over the runner-up when exactly one player wins outright.
    val top = rows.filter { it.rank == 1 && it.points > 0 }
    if (top.size == 1 && rows.size > 1) {
        val w = top[0]
        val crown = when {
            // Names over 12 characters get the shortest suffix.
            w.player.name.length > 12 -> " takes it"
            room == ArcadeRoom.Figures -> " takes the toy box"
            else -> " takes the thumb crown"
        }
        // rows[1] is taken as the runner-up, so rows must arrive in rank order; for example, 40
        // over 31 shows 9.
        out += ToyAward("the winning margin", "${w.player.name}$crown",
            "${w.points - rows[1].points}", "pts", w.player.id)
    }
    // With floor stats: shoves and falls. Otherwise: rounds won and best single round.
    if (floor.isNotEmpty()) {
        with(out) {
            addToyAward(rows, this, "most shoves", "shoves", "chose violence") { floor[it.player.id]?.shoves ?: 0 }
            addToyAward(rows, this, "most falls", "falls", "met the floor") { floor[it.player.id]?.falls ?: 0 }
        }
    } else {
        with(out) {
            addToyAward(rows, this, "most rounds won", "rounds", "kept showing up") { p ->
                rounds.count { round -> round.any { it.player.id == p.player.id && it.rank == 1 && it.score > 0 } }
            }
            addToyAward(rows, this, "best single round", "pts", "peaked early") { p ->
                rounds.flatten().filter { it.player.id == p.player.id }.maxOfOrNull { it.points } ?: 0
            }
        }
    }
    // Last place, when cameLast confirms it; bots are never told to drink.
    rows.lastOrNull()?.takeIf { cameLast(rows, it.player.id) }?.let {
        val clause = when {
            drinking && !it.player.isBot -> " drinks. water counts."
            else -> " held up the table."
        }
        out += ToyAward("last place", "${it.player.name}$clause", toyPlace(it.rank), "", it.player.id, true)
    }
    return out
}

private fun addToyAward(
    rows: List<ArcadeController.ResultRow>,
    awards: MutableList<ToyAward>,
    label: String,
    unit: String,
    verb: String,
    score: (ArcadeController.ResultRow) -> Int,
) {
    // On a tie maxByOrNull keeps the earliest row; empty rows add nothing.
    val best = rows.maxByOrNull(score) ?: return
    val value = score(best)
    if (value > 0) awards += ToyAward(label, "${best.player.name} $verb", "$value", unit, best.player.id)
}

// 1 -> 1st, 2 -> 2nd, 3 -> 3rd, 4 -> 4th, 11 -> 11th, 22 -> 22nd, ...
fun toyPlace(rank: Int): String {
    val suffix = when {
        // This is checked before the last digit so 11, 12, 13 and 112 end in th, not st, nd or rd.
        rank % 100 in 11..13 -> "th"
        rank % 10 == 1 -> "st"
        rank % 10 == 2 -> "nd"
        rank % 10 == 3 -> "rd"
        else -> "th"
    }
    return "$rank$suffix"
}

// Vertical offset of a dropping toy over 700 ms: fall, overshoot, settle at 0.
fun toyDrop(ms: Long, start: Long): Float {
    // Clamped, so times before start give -260 and times past 700 ms give 0.
    val t = ((ms - start) / 700f).coerceIn(0f, 1f)
    // The fall reaches 12 at t=0.55, drops to -16 by t=0.78, then rises to 0 at t=1; for example,
    // 350 ms gives about -35.
    return if (t < 0.55f) {
        val k = t / 0.55f
        272f * k * k - 260f
    } else if (t < 0.78f) {
        12f - (t - 0.55f) * 28f / 0.23f
    } else {
        -16f + (t - 0.78f) * 16f / 0.22f
    }
}
