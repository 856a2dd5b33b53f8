/*
 * Pairs a player id with an award title and detail text.
 */
package com.solvetix.tv.games.bigbrain

data class BrainAward(val playerId: String, val title: String, val detail: String)
