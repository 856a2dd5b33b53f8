/*
 * Builds the impostor game's finale by handing out up to three awards from the round data and
 * picking one story moment, then attaching both to the shared finale story built from the
 * scoreboard rows. Top scorers and earlier award winners are barred from later awards, so the
 * order of the award calls decides who can win.
 */
package com.solvetix.tv.games.impostor

import com.solvetix.tv.state.Player
import com.solvetix.tv.ui.FinaleAward
import com.solvetix.tv.ui.FinaleMoment
import com.solvetix.tv.ui.FinaleStory
import com.solvetix.tv.ui.finaleHow
import com.solvetix.tv.ui.finaleStory

/** Awards + story: most correct calls, most escapes as impostor, most wrong accusations received, cleanest-escape card. */
fun impostorStory(roster: List<Player>, rows: List<Pair<Player, Int>>, history: List<Map<String, Int>>,
                  rounds: List<ImpRound>, drinking: Boolean): FinaleStory {
    // Every player tied for the highest score starts in winners, so none of them can take an
    // award.
    val winners = rows.filter { it.second == rows.maxOf { r -> r.second } }.map { it.first.id }.toSet().toMutableSet()
    val awards = mutableListOf<FinaleAward>()
    fun award(slug: String, minVal: Int = 1, score: (String) -> Int, line: (String, Int) -> String) {
        if (roster.size < 3) return
        // Ties go to the earliest player in roster order, because maxByOrNull keeps the first
        // maximum.
        val c = roster.filter { it.id !in winners }.maxByOrNull { score(it.id) } ?: return
        val v = score(c.id)
        if (v < minVal) return
        winners += c.id; awards += FinaleAward(c.id, slug, line(c.id, v))
    }
    // A point needs a caught round where this player was not the impostor and accused the
    // impostor.
    award("room detective", score = { id -> rounds.count { it.caught && id != it.impostorId && it.accusations[id] == it.impostorId } }, line = { _, v -> "$v impostors caught" })
    award("smooth criminal", score = { id -> rounds.count { it.impostorId == id && !it.caught } }, line = { _, v -> "$v escapes as impostor" })
    // Accusations count only in rounds where this player was not the impostor.
    award("wrongly accused", score = { id -> rounds.sumOf { r -> if (r.impostorId == id) 0 else r.accusations.values.count { it == id } } }, line = { _, v -> "$v accusations. wrong person." })

    // The "cleanest escape" surfaces as a story moment — a failed catch if there was one (fewest votes on the impostor),
    // else a unanimous catch.
    val escape = rounds.filter { !it.caught && it.accusations.isNotEmpty() }.minByOrNull { r -> r.accusations.values.count { it == r.impostorId } }
    // A unanimous catch needs at least two non-impostor accusers, as many as the round's
    // witnesses, all naming the impostor.
    val unanimous = rounds.firstOrNull { it.caught && it.accusations.filterKeys { id -> id != it.impostorId }.let { live -> live.size >= 2 && live.size == it.witnesses && live.values.all { v -> v == it.impostorId } } }
    val story = (escape ?: unanimous)?.let { r ->
        val who = roster.firstOrNull { it.id == r.impostorId }?.name ?: r.impostorId
        FinaleMoment(if (r.caught) "unanimous catch" else "the cleanest escape", "$who: ${r.task}")
    }
    return finaleStory(rows, drinking).copy(finaleHow(rows, history), awards, story)
}
