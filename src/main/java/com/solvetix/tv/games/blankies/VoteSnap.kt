/*
 * Holds a count, an all-in flag and a Boolean per string key.
 */
package com.solvetix.tv.games.blankies

data class VoteSnap(
        val count: Int,
        val allIn: Boolean,
        val perPlayer: Map<String, Boolean>,
)
