package com.solvetix.tv.games.vibecheck

import com.solvetix.tv.game.GameResult
import com.solvetix.tv.state.Player
import com.solvetix.tv.ui.FinaleAward
import com.solvetix.tv.ui.FinaleMoment
import com.solvetix.tv.ui.FinaleStory
import com.solvetix.tv.ui.finaleHow
import com.solvetix.tv.ui.finaleStory
import com.solvetix.tv.ui.nightLine
import kotlin.math.abs

/**
 * Awards are handed out in call order and a player can hold only one, so earlier awards claim
 * players first.
 */
fun vibeStory(
    rows: List<Pair<Player, Int>>,
    history: List<Map<String, Int>>,
    rounds: List<VibeRoundStory>,
    drinking: Boolean = false,
    tonight: List<GameResult> = emptyList(),
): FinaleStory {
    // Null on an empty roster, so nothing matches and there are no winners; every player tied at
    // the top counts as a winner.
    val top = rows.maxOfOrNull { it.second }
    val winners = rows.filter { it.second == top }
    val awards = mutableListOf<FinaleAward>()
    val wins = winners.map { it.first.id }.toSet()

    // Gives the award to the best-scoring non-winner who has no award yet, if they reach the threshold.
    fun award(
        rows: List<Pair<Player, Int>>,
        awards: MutableList<FinaleAward>,
        wins: Set<String>,
        title: String,
        threshold: Int,
        score: (String) -> Int,
        label: (Int) -> String,
    ) {
        // Awards need at least three players.
        if (rows.size < 3) return
        // Ties on score go to the player earlier in rows.
        val best = rows
            .filter { row -> row.first.id !in wins && awards.none { it.playerId == row.first.id } }
            .maxByOrNull { score(it.first.id) } ?: return
        val value = score(best.first.id)
        // For "way off", a guess of 80 against a target of 50 scores 30, which reaches 28.
        if (value >= threshold) {
            awards.add(FinaleAward(best.first.id, title, label(value)))
        }
    }

    // Most guesses landing within 3 of the target.
    award(rows, awards, wins, title = "dead on", threshold = 2,
        score = { id -> rounds.sumOf { r -> r.marks.count { it.player.id == id && abs(it.value - r.target) <= 3 } } },
        label = { "$it bullseyes" })
    // Best giver score from a single clue that at least two players guessed.
    award(rows, awards, wins, title = "mind meld", threshold = 7,
        score = { id -> rounds.filter { it.giverId == id && it.marks.size >= 2 }.maxOfOrNull { it.giverPoints } ?: 0 },
        label = { "$it pts from one clue" })
    // Farthest single guess from the target.
    award(rows, awards, wins, title = "way off", threshold = 28,
        score = { id -> rounds.flatMap { r -> r.marks.filter { it.player.id == id }.map { abs(it.value - r.target) } }.maxOrNull() ?: 0 },
        label = { "$it away. adventurous." })

    // The night line appears only with a single winner; a tie yields none.
    return finaleStory(rows, drinking).copy(
        how = finaleHow(rows, history),
        awards = awards,
        moment = vibeMoment(rounds, rows.map { it.first }),
        night = rows.singleOrNull { it.first.id in wins }?.let { nightLine(it.first.id, it.first.name, tonight) },
    )
}

/** The clue that earned its giver the most points; ties go to the giver listed first in the roster. */
fun vibeMoment(rounds: List<VibeRoundStory>, roster: List<Player>): FinaleMoment? =
    rounds.filter { it.marks.isNotEmpty() && it.giverPoints > 0 }
        .sortedWith(compareByDescending<VibeRoundStory> { it.giverPoints }
            .thenBy { r -> roster.indexOfFirst { it.id == r.giverId } })
        .firstOrNull()
        ?.let { r ->
            FinaleMoment(
                label = "the winning clue",
                text = "${r.card.left} / ${r.card.right}   ${r.clue}   ${r.giverPoints} pts",
            )
        }
