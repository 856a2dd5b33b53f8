/*
 * Builds the end-of-night summary text: a champion line and a list of award slides. nightAwards
 * runs four categories in a fixed order, each through pickAward. pickAward records every winner in
 * a shared taken set, so earlier categories claim players first. Rankings come from rankOf and
 * isLast, which read each result's leaderboard directly.
 */
package com.solvetix.tv.ui

import com.solvetix.tv.game.GameResult
import com.solvetix.tv.game.winCredit
import com.solvetix.tv.state.Player

/** Wins for one player tonight. */
fun nightWins(playerId: String, results: List<GameResult>): Int =
    results.count { winCredit(it) == playerId }

/**
 * The win count is appended only when it is positive: 1 gives " 1 game won." and 3 gives " 3 games
 * won."
 */
fun nightChampionLine(champion: Player, results: List<GameResult>): String {
    val wins = nightWins(champion.id, results)
    return "tonight belongs to ${champion.name}." +
        (if (wins > 0) " $wins ${if (wins == 1) "game" else "games"} won." else "")
}

/**
 * Award slides for the night, one per category. When several players tie for
 * the top number in a category, a player who has not been awarded yet is
 * preferred.
 */
fun nightAwards(
    results: List<GameResult>,
    players: List<Player>,
    drinking: Boolean,
    gameName: (String) -> String = { it },
): List<NightAward> {
    // With fewer than two results there are no slides at all, even when players exist.
    if (results.size < 2 || players.isEmpty()) return emptyList()

    val out = mutableListOf<NightAward>()
    val taken = mutableSetOf<String>()

    fun pickAward(candidates: List<NightAward>) {
        // Zero counts are dropped. sortedByDescending is stable, so players with equal numbers
        // keep their order from the players list.
        val ranked = candidates.filter { it.number > 0 }.sortedByDescending { it.number }
        // If every candidate is zero, this category adds no slide.
        val top = ranked.firstOrNull()?.number ?: return
        // For example, if A and B both have 3 wins and A already holds an award, B is chosen. If
        // every top player is already taken, the first ranked wins anyway, so one player can get
        // two awards.
        val winner = ranked.firstOrNull { it.number == top && it.player.id !in taken }
            ?: ranked.first()
        out += winner
        taken += winner.player.id
    }

    pickAward(players.map { p ->
        val n = nightWins(p.id, results)
        NightAward("most games won", p, "$n of ${results.size} games", n, "crown")
    })

    // Ties share a rank, so a player tied for second counts, and two players tied for first are
    // both rank 1 and do not count.
    pickAward(players.map { p ->
        val n = results.count { rankOf(it, p.id) == 2 }
        NightAward("always the bridesmaid", p, "second place $n ${if (n == 1) "time" else "times"}", n, "star")
    })

    // Comeback: the largest drop in an earlier game before a later win.
    pickAward(players.mapNotNull { p ->
        var best: NightAward? = null
        for (i in results.indices) {
            val r = results[i]
            // Only games this player won, on a leaderboard with at least two entries, can end a
            // comeback.
            if (rankOf(r, p.id) != 1 || r.leaderboard.size < 2) continue
            val winScore = r.leaderboard.first().score
            if (r.leaderboard.none { it.score != winScore }) continue // tie first hides no deficit
            for (j in 0 until i) {
                val rk = rankOf(results[j], p.id) ?: continue
                // The number is places climbed, rk - 1. It must beat the best so far, so earlier
                // wins (0) never count, and the first pair found keeps a tie.
                if (rk - 1 <= (best?.number ?: 0)) continue
                val then = when (rk) {
                    2 -> "second"
                    3 -> "third"
                    else -> "${rk}th"
                }
                // "last" replaces the ordinal whenever isLast holds for that earlier game.
                val last = if (isLast(results[j], p.id)) "last" else then
                val jn = gameName(results[j].gameId)
                val inn = gameName(r.gameId)
                best = NightAward(
                    title = "biggest comeback",
                    player = p,
                    detail = "$last in $jn, first in $inn",
                    number = rk - 1,
                    glyph = "bolt",
                    compactDetail = "$last to first",
                )
            }
        }
        best
    })

    pickAward(players.map { p ->
        val n = results.count { isLast(it, p.id) }
        NightAward(
            title = if (drinking) "the tab" else "wooden spoon",
            player = p,
            detail = "came last $n ${if (n == 1) "time" else "times"}." + if (drinking) " hydrate." else "",
            number = n, glyph = "cup",
        )
    })

    return out
}

/** 1 = first. Ties share the better rank. */
private fun rankOf(result: GameResult, playerId: String): Int? {
    val score = result.leaderboard.firstOrNull { it.playerId == playerId }?.score ?: return null
    // Competition ranking: for scores 10, 8, 8, 5, both 8s are rank 2 and the 5 is rank 4.
    return 1 + result.leaderboard.count { it.score > score }
}

private fun isLast(result: GameResult, playerId: String): Boolean {
    val me = result.leaderboard.firstOrNull { it.playerId == playerId } ?: return false
    // A leaderboard with one entry has no last place.
    if (result.leaderboard.size <= 1) return false
    // If every score is equal, min equals max, so nobody is last.
    return me.score == result.leaderboard.minOf { it.score } &&
        me.score < result.leaderboard.maxOf { it.score }
}
