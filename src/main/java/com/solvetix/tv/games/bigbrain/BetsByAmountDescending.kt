package com.solvetix.tv.games.bigbrain

import java.util.Comparator

/**
 * Swapped arguments put the largest bet first; equal bets return 0.
 */
private class BetsByAmountDescending : Comparator<BrainPayload.Bet> {
    override fun compare(a: BrainPayload.Bet, b: BrainPayload.Bet): Int = b.bet.compareTo(a.bet)
}
