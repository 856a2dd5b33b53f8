package com.solvetix.tv.games.acro

/** A resolved round: its letters and the lines shown for it. */
data class AcroRoundStory(
    val letters: String,
    val lines: List<AcroScreen.Line>,
    val first: String?,
)
