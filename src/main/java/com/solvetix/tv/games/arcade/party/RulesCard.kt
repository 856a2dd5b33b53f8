/*
 * Holds labels, two numbers and two functions: cast maps a player list, and reel returns a
 * PartySnapshot.
 */
package com.solvetix.tv.games.arcade.party

import com.solvetix.tv.state.Player

class RulesCard(
    val labels: List<RulesLabel>,
    val still: Double,
    val floor: Float,
    val cast: (List<Player>) -> List<Player>,
    val reel: (Stage, List<Player>, Double) -> PartySnapshot
)
