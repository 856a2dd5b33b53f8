package com.solvetix.tv.games.acro

/** Screen lines by votes, most first. */
private val sortedByVotesDescending: Comparator<AcroScreen.Line> =
    compareByDescending { it.votes }
