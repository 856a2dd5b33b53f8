/*
 * Builds the end-of-night summary for an Acro game from final scores and per-round lines.
 * acroMoment picks the highest-voted sentence across all rounds. acroStory reuses that sentence,
 * hands out up to three side awards in a fixed order and adds a night line for a sole winner, all
 * on top of the shared finaleStory frame.
 */
package com.solvetix.tv.games.acro

import com.solvetix.tv.game.GameResult
import com.solvetix.tv.state.Player
import com.solvetix.tv.ui.FinaleAward
import com.solvetix.tv.ui.FinaleMoment
import com.solvetix.tv.ui.FinaleStory
import com.solvetix.tv.ui.finaleHow
import com.solvetix.tv.ui.finaleStory
import com.solvetix.tv.ui.nightLine

/** The finale moment an Acro night earns for itself. */
fun acroMoment(
    rounds: List<AcroRoundStory>,
    roster: List<Player>,
): FinaleMoment? {
    // Each line is paired with its round's letters so the winning sentence can be shown with its
    // acronym.
    val all = rounds.flatMap { r -> r.lines.map { r.letters to it } }
    // Most votes first; ties go to the player listed earlier in the roster.
    val best = all
        .sortedWith(
            compareByDescending<Pair<String, AcroScreen.Line>> { it.second.votes }
                .thenBy { pair -> roster.indexOfFirst { it.id == pair.second.author.id } },
        )
        .firstOrNull()
        ?.takeIf { it.second.votes > 0 }
        ?: return null
    // An author missing from the roster has index -1 and so wins vote ties against listed players.
    val (letters, line) = best
    // The letters are spaced out for display, so "CAT" shows as "C A T".
    return FinaleMoment(
        "the winning sentence",
        "${letters.toList().joinToString(" ")}   ${line.text}   ${line.votes} votes",
    )
}

/** The night Acro tells about itself afterwards — same frame, Acro's own laughs. */
fun acroStory(
    rows: List<Pair<Player, Int>>,
    history: List<Map<String, Int>>,
    rounds: List<AcroRoundStory>,
    drinking: Boolean = false,
    tonight: List<GameResult> = emptyList(),
): FinaleStory {
    val top = rows.maxOfOrNull { it.second }
    // Every player tied at the top score counts as a winner and is left out of the awards.
    val winners = rows.filter { it.second == top }.map { it.first.id }.toSet()
    // Gives the title to the best-scoring non-winner without an award yet, if the score reaches min.
    fun award(out: MutableList<FinaleAward>, title: String, min: Int,
              value: (String) -> Int, line: (Int) -> String) {
        if (rows.size < 3) return
        // No player can get a second award, so the earlier titles take precedence.
        val cand = rows.filter { it.first.id !in winners && out.none { a -> a.playerId == it.first.id } }
            .maxByOrNull { value(it.first.id) } ?: return
        val v = value(cand.first.id)
        if (v >= min) out += FinaleAward(cand.first.id, title, line(v))
    }
    val awards = mutableListOf<FinaleAward>()
    award(awards, "crowd favourite", 2, { id ->
        rounds.flatMap { it.lines }.filter { it.author.id == id }.maxOfOrNull { it.votes } ?: 0
    }) { "$it votes in one round" }
    // A round counts only when exactly one line beat this player's line. With votes 5, 3 and 1 the
    // 3-vote line counts, but with 5, 5 and 3 it doesn't.
    award(awards, "robbed again", 2, { id ->
        if (rounds.size < 3) 0 else
            rounds.count { r ->
                r.lines.any { it.author.id == id && it.votes > 0 &&
                    r.lines.count { o -> o.votes > it.votes } == 1 }
            }
    }) { "second place $it times" }
    award(awards, "speed demon", 2, { id -> rounds.count { it.first == id } }) {
        "first to finish $it times"
    }
    val moment = acroMoment(rounds, rows.map { it.first })
    // A shared top score yields null here, so no night line is added.
    val winner = rows.filter { it.first.id in winners }.singleOrNull()
    return finaleStory(rows, drinking).copy(
        finaleHow(rows, history),
        awards,
        moment,
        winner?.let { nightLine(it.first.id, it.first.name, tonight) },
    )
}
