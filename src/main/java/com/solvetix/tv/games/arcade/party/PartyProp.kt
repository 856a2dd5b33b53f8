package com.solvetix.tv.games.arcade.party

/** Something drawn at a position. */
interface PartyProp {
    /**
     * The painter of a PartyPresentation draws each prop at this position.
     */
    val x: Double
    val y: Double
}
