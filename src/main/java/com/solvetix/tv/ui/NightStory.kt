package com.solvetix.tv.ui

import com.solvetix.tv.game.GameResult
import com.solvetix.tv.game.winCredit

/**
 * A line about the winner's run: the streak of wins at the end of [tonight]
 * plus this one, or else the total wins tonight plus this one. Null when
 * there is no run of at least two.
 */
fun nightLine(winnerId: String?, winnerName: String?, tonight: List<GameResult>): String? {
    if (winnerId != null && winnerName != null) {
        // The +1 is the current win, which is not in tonight. Earlier winners A, B, B with B
        // winning again gives a streak of 3.
        val streak = tonight.takeLastWhile { winCredit(it) == winnerId }.size + 1
        if (streak >= 2) return "that's $streak wins in a row for $winnerName"
        val total = 1 + tonight.count { winCredit(it) == winnerId }
        if (total >= 2) return "that's $total wins tonight for $winnerName"
    }
    return null
}
