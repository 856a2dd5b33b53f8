/*
 * Assembles the Last Call finale story from final standings, per-card rounds and score history.
 * Players tied on the top score start out taken; each award then goes to the best-scoring untaken
 * roster player and marks them taken. So nobody wins twice, and the order of the award calls
 * decides who gets priority. The round with the most drinkers becomes the moment.
 */
package com.solvetix.tv.games.lastcall

import com.solvetix.tv.state.Player
import com.solvetix.tv.ui.FinaleAward
import com.solvetix.tv.ui.FinaleMoment
import com.solvetix.tv.ui.FinaleStory
import com.solvetix.tv.ui.finaleHow
import com.solvetix.tv.ui.finaleStory

/** Builds the Last Call finale "the story". */
fun lastCallStory(
    roster: List<Player>,
    rows: List<Pair<Player, Int>>,
    history: List<Map<String, Int>>,
    rounds: List<LcRound>,
    drinking: Boolean,
): FinaleStory {
    val topPts = rows.maxOfOrNull { it.second }

    // Every player tied at the top score is taken. With empty rows, topPts is null and nothing is
    // taken.
    val taken = rows.filter { it.second == topPts }.mapTo(mutableSetOf()) { it.first.id }
    val awards = mutableListOf<FinaleAward>()

    fun award(
        title: String,
        threshold: Int = 1,
        score: (id: String) -> Int,
        format: (id: String, s: Int) -> String,
    ) {
        // Games with fewer than three players get no awards.
        if (roster.size < 3) return
        // On a tied score, maxByOrNull keeps the first player in roster order.
        val w = roster.filter { it.id !in taken }.maxByOrNull { score(it.id) } ?: return
        val s = score(w.id)
        if (s < threshold) return
        taken += w.id
        awards += FinaleAward(w.id, title, format(w.id, s))
    }

    // Who paid the most sips?
    award("tab leader", score = { rounds.sumOf { r -> r.drinks[it] ?: 0 } }) { _, s ->
        "$s sips on the tab"
    }

    // longest run of cards this player was present for without a sip
    award("dry desert", threshold = 2, score = { id ->
        var best = 0
        var run = 0
        for (r in rounds) {
            if (id in r.here) {
                // Both a sip and absence reset the run. For example, dry, dry, absent, dry gives a
                // best of 2.
                if ((r.drinks[id] ?: 0) == 0) run++ else run = 0
            } else run = 0
            best = maxOf(best, run)
        }
        best
    }) { _, s -> "$s cards without a sip" }

    // most loved by the room
    award("the room's choice", score = { id -> rounds.sumOf { r -> r.picks[id] ?: 0 } }) { _, s ->
        "$s votes from the room"
    }

    // the biggest round
    fun drinkers(r: LcRound) = r.drinks.values.count { it > 0 }
    // The takeIf drops the pick when nobody drank in any round, so there is then no moment.
    val big = rounds.maxByOrNull { drinkers(it) }?.takeIf { r -> r.drinks.values.any { it > 0 } }
    val moment = big?.let { FinaleMoment("the biggest round", "${drinkers(it)} drank. ${it.text}") }

    return finaleStory(rows, drinking).copy(
        how = finaleHow(rows, history),
        awards = awards,
        moment = moment,
    )
}
