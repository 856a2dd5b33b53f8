/*
 * Builds the Doodle finale summary from the players' totals, the score history and the per-round
 * stories. The top total decides the leaders, and the leaders are kept out of the side awards. Up
 * to three side awards are given in a fixed order, and each player can win at most one of them.
 * The game also picks the most-guessed drawing to frame, and it adds a closing night line only
 * when one player leads alone.
 */
package com.solvetix.tv.games.doodle

import com.solvetix.tv.game.GameResult
import com.solvetix.tv.state.Player
import com.solvetix.tv.ui.FinaleAward
import com.solvetix.tv.ui.FinaleMoment
import com.solvetix.tv.ui.FinaleStory
import com.solvetix.tv.ui.finaleHow
import com.solvetix.tv.ui.finaleStory
import com.solvetix.tv.ui.nightLine

/** The moment worth framing: the drawing most players guessed; ties go to the earlier drawer in the roster. */
fun doodleMoment(rounds: List<DoodleRoundStory>, roster: List<Player>): DoodleRoundStory? =
    rounds.filter { it.strokes.isNotEmpty() && it.correct.isNotEmpty() }
        .sortedWith(
            compareByDescending<DoodleRoundStory> { it.correct.size }
                .thenBy { r -> roster.indexOfFirst { it.id == r.drawerId } },
        )
        .firstOrNull()

/** Rows are the players paired with their totals. */
fun doodleStory(
    rows: List<Pair<Player, Int>>,
    history: List<Map<String, Int>>,
    rounds: List<DoodleRoundStory>,
    drinking: Boolean = false,
    tonight: List<GameResult> = emptyList(),
): FinaleStory {
    // This is null when rows is empty, and then no row matches in the next line.
    val hi = rows.maxOfOrNull { it.second }
    // All tied top scorers become leaders, so totals 5, 5 and 3 give two leaders.
    val aces = rows.filter { it.second == hi }.map { it.first.id }.toSet()
    val awards = buildList<FinaleAward> {
        // This counts a drawer's single best round, not their total. It falls to 0 for a player
        // who never drew.
        doodleStoryAward(rows, aces, "best artist", 2,
            { id -> rounds.filter { it.drawerId == id }.maxOfOrNull { it.correct.size } ?: 0 },
        ) { "$it people guessed it" }
        doodleStoryAward(rows, aces, "best guesser", 2,
            { id -> rounds.count { id in it.correct } },
        ) { "$it correct guesses" }
        // This counts the rounds where the player is the first entry in the correct list.
        doodleStoryAward(rows, aces, "lightning guesses", 2,
            { id -> rounds.count { it.correct.firstOrNull() == id } },
        ) { "first to guess $it times" }
    }
    // The tie-break uses the roster order taken from rows.
    val moment = doodleMoment(rounds, rows.map { it.first })?.let {
        FinaleMoment("the winning drawing", "${it.answer}   ${it.correct.size} correct guesses")
    }
    // This is null on a shared top spot or on empty rows, and then night stays null.
    val lead = rows.singleOrNull { it.first.id in aces }
    return finaleStory(rows, drinking).copy(
        how = finaleHow(rows, history),
        awards = awards,
        moment = moment,
        night = lead?.let { nightLine(it.first.id, it.first.name, tonight) },
    )
}

/**
 * Gives the award to the player outside the leaders, and without an award yet, with the highest count,
 * if that count reaches [needs]; only when there are at least three players.
 */
private fun MutableList<FinaleAward>.doodleStoryAward(
    rows: List<Pair<Player, Int>>,
    aces: Set<String>,
    title: String,
    needs: Int,
    count: (String) -> Int,
    label: (Int) -> String,
) {
    // With fewer than three players, no side awards are given.
    if (rows.size < 3) return
    // The inner map reads the awards already added, so an earlier award shuts its winner out of
    // later ones.
    val topped = rows.filter { it.first.id !in aces && it.first.id !in map { it.playerId } }
    // On a tied count, the first row in order wins.
    val best = topped.maxByOrNull { count(it.first.id) } ?: return
    val earned = count(best.first.id)
    // With needs 2, a best count of 1 gives no award.
    if (earned >= needs) add(FinaleAward(best.first.id, title, label(earned)))
}
