package com.solvetix.tv.games.arcade.party

/** A one-shot cosmetic effect at ([x], [y]) of a given [kind] and [age],
 *  tinted by [colorIndex]. */
data class PartyEffect(val x: Double, val y: Double, val kind: String, val age: Double, val colorIndex: Int = 0)
