package com.solvetix.tv.games.blankies

import com.solvetix.tv.game.GameResult
import com.solvetix.tv.state.Player
import com.solvetix.tv.ui.FinaleAward
import com.solvetix.tv.ui.FinaleMoment
import com.solvetix.tv.ui.FinaleStory
import com.solvetix.tv.ui.finaleHow
import com.solvetix.tv.ui.finaleStory
import com.solvetix.tv.ui.nightLine

/**
 * The night story for Blankies.
 */

/**
 * The answer with the most votes across all rounds, ties going to the author
 * listed first in [roster]; null when no answer got a vote.
 */
fun blankiesMoment(rounds: List<BlankiesRoundStory>, roster: List<Player>): FinaleMoment? {
    // Each answer is paired with its round's prompt. An author missing from the roster gets index
    // -1 and so wins ties over listed authors; the stable sort keeps round order for remaining
    // ties.
    val best = rounds.flatMap { r -> r.lines.map { r.prompt to it } }
        .sortedWith(
            compareByDescending<Pair<String, BlankiesController.RevealLine>> { it.second.votes }
                .thenBy { line -> roster.indexOfFirst { it.id == line.second.authorId } },
        )
        .firstOrNull()
        ?.takeIf { it.second.votes > 0 }
        ?: return null
    return FinaleMoment("the winning answer",
        "${best.first}   ${best.second.text}   ${best.second.votes} votes")
}

/**
 * Full night story for Blankies: the finale base and hows, up to three
 * awards for non-champions, the winning answer and the champion's night line.
 */
fun blankiesStory(
    rows: List<Pair<Player, Int>>,
    history: List<Map<String, Int>>,
    rounds: List<BlankiesRoundStory>,
    drinking: Boolean = false,
    tonight: List<GameResult> = emptyList(),
): FinaleStory {
    // Null when rows is empty, which leaves championIds empty.
    val champions = rows.maxOfOrNull { it.second }
    val championIds = rows.filter { it.second == champions }.map { it.first.id }.toSet()
    val awards = mutableListOf<FinaleAward>()

    fun award(
        title: String,
        minRounds: Int,
        value: (String) -> Int,
        detail: (Int) -> String,
    ) {
        if (rows.size < 3) return // titles need company
        // Champions and players already holding an award are skipped, so each player gets at most
        // one award and earlier award calls claim players first.
        val best = rows.filter { it.first.id !in championIds && awards.none { a -> a.playerId == it.first.id } }
            .maxByOrNull { value(it.first.id) } ?: return
        val v = value(best.first.id)
        // If the top candidate is below minRounds, no one gets this title; it does not pass to the
        // next candidate.
        if (v >= minRounds) awards += FinaleAward(best.first.id, title, detail(v))
    }

    // Crowd favourite: the player's single most-voted line.
    award("crowd favourite", 2,
        value = { id -> rounds.flatMap { it.lines }.filter { it.authorId == id }.maxOfOrNull { it.votes } ?: 0 },
        detail = { "$it votes in one round" })

    // Robbed again: rounds where exactly one answer got more votes than theirs.
    award("robbed again", 2,
        value = { id ->
            if (history.size < 3) 0 else rounds.count { round ->
                round.lines.any { line ->
                    line.authorId == id && line.votes > 0 &&
                        round.lines.count { it.votes > line.votes } == 1
                }
            }
        },
        detail = { "second place $it times" })

    // Steady scorer: authored a voted-for answer in every round.
    award("steady scorer", 3,
        value = { id ->
            when {
                // Without one story per history round, "every round" cannot be confirmed, so
                // nobody qualifies.
                rounds.size != history.size -> 0
                rounds.any { r -> r.lines.none { it.authorId == id && it.votes > 0 } } -> 0
                else -> rounds.size
            }
        },
        detail = { "scored in all $it rounds" })

    val moment = blankiesMoment(rounds, rows.map { it.first })
    // Null when the top score is tied or rows is empty, so a shared win gets no night line.
    val champion = rows.singleOrNull { it.first.id in championIds }
    return finaleStory(rows, drinking).copy(
        how = finaleHow(rows, history),
        awards = awards,
        moment = moment,
        night = champion?.let { nightLine(it.first.id, it.first.name, tonight) },
    )
}

/** Per-player end-screen lines, keyed by player id. */
fun blankiesOutros(
    rows: List<Pair<Player, Int>>,
    story: FinaleStory,
): Map<String, BlankiesPayload.Outro> {
    val scores = rows.sortedByDescending { it.second }
        .map { BlankiesPayload.ScoreLine(it.first.id, it.second) }
    // Every player gets the same score list; a duplicate player id keeps only its last entry.
    return rows.associate { (player, _) ->
        val award = story.awards.firstOrNull { it.playerId == player.id }
        player.id to BlankiesPayload.Outro(
            board = scores,
            how = story.how,
            award = award?.title,
            awardDetail = award?.detail,
            drinks = story.drinks,
        )
    }
}
