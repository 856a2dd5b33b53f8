package com.solvetix.tv.games.vibecheck

/** A two-ended scale: [left] sits at 0, [right] at 100. */
data class VibeCard(val left: String, val right: String)
