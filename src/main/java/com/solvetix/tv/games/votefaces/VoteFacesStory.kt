package com.solvetix.tv.games.votefaces

import com.solvetix.tv.state.Player
import com.solvetix.tv.ui.FinaleAward
import com.solvetix.tv.ui.FinaleMoment
import com.solvetix.tv.ui.FinaleStory
import com.solvetix.tv.ui.finaleHow
import com.solvetix.tv.ui.finaleStory

/**
 * The finale's one-liners for Vote the Faces, scored from the round records:
 *  - "most voted for": the player who drew the most votes all night
 *  - "room landslide": the most votes one player drew in a single round
 *    where they owned more than half that round's votes (at least 2)
 *  - "most titles": the most rounds the player really won a title in
 *  - "the biggest vote": the most votes any one player drew in a single
 *    round, plus the round's question and the title if they won it
 * The night's top scorers and earlier award winners can't take an award;
 * among the rest, the first highest scorer gets it. Awards are skipped
 * when fewer than 3 players are in the roster.
 */
fun voteFacesStory(
    roster: List<Player>,
    rows: List<Pair<Player, Int>>,
    history: List<Map<String, Int>>,
    rounds: List<VfRound>,
    drinking: Boolean,
): FinaleStory {
    // Players already honoured: the night's top scorers, then each award winner.
    val taken = rows.filter { row -> row.second == rows.maxOfOrNull { it.second } }
        .map { it.first.id }
        .toSet()
        .toMutableSet()
    val awards = mutableListOf<FinaleAward>()

    fun award(
        label: String,
        min: Int = 1,
        score: (String) -> Int,
        line: (String, Int) -> String,
    ) {
        if (roster.size < 3) return
        // Ties keep roster order, so the earliest listed top scorer wins; with everyone taken
        // there is no award.
        val best = roster.filter { it.id !in taken }.maxByOrNull { score(it.id) } ?: return
        val v = score(best.id)
        if (v < min) return
        // Marking the winner here bars them from every later award, so the order of the award
        // calls decides who can still win.
        taken += best.id
        awards += FinaleAward(best.id, label, line(best.id, v))
    }

    award("most voted for", score = { playerId -> rounds.sumOf { it.votes[playerId] ?: 0 } }) { _, v ->
        "$v votes all night"
    }

    // A round counts only on a strict majority: 3 of 5 votes passes (6 > 5), 2 of 4 does not (4 >
    // 4 fails). The line reuses the first such round holding exactly the scored count, which
    // exists because the score came from it.
    award("room landslide", 2, { playerId ->
        rounds.filter { (it.votes[playerId] ?: 0) * 2 > it.total }
            .maxOfOrNull { it.votes[playerId] ?: 0 } ?: 0
    }) { playerId, v ->
        val r = rounds.first { it.votes[playerId] == v && v * 2 > it.total }
        "$v of ${r.total} votes in one round"
    }

    award("most titles", score = { playerId -> rounds.count { playerId in it.realTitleWinners } }) { _, v ->
        "$v titles collected"
    }

    // Every roster player in every round, scored by the votes they drew
    // there; a night where nobody drew a single vote has no biggest moment.
    val biggest = rounds.flatMap { round ->
        roster.map { player -> Triple(round, player, round.votes[player.id] ?: 0) }
    }.maxByOrNull { (_, _, votes) -> votes }
        ?.takeIf { (_, _, votes) -> votes > 0 }
        ?.let { (round, player, votes) ->
            val wonTitle = player.id in round.titleWinners
            FinaleMoment(
                label = "the biggest vote",
                text = "${player.name}: $votes votes. ${round.question} / ${if (wonTitle) round.title.lowercase() else "no title"}",
            )
        }

    return finaleStory(rows, drinking).copy(
        how = finaleHow(rows, history),
        awards = awards,
        moment = biggest,
    )
}

/**
 * The ids that drew the most votes, on a tie all of them. Empty when
 * nobody drew a vote at all.
 */
fun realTitleWinners(votes: Map<String, Int>): List<String> {
    val top = votes.values.maxOrNull() ?: return emptyList()
    // Checking top > 0 leaves an all-zero map with no winners; {a=3, b=3, c=1} gives [a, b].
    return votes.filterValues { it == top && top > 0 }.keys.toList()
}
