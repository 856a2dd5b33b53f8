package com.solvetix.tv.games.acro

/** Board lines by score, highest first. */
private val sortedByScoreDescending: Comparator<AcroScreen.BoardLine> =
    compareByDescending { it.score }
