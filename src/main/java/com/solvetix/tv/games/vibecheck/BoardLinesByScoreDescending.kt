package com.solvetix.tv.games.vibecheck

private class BoardLinesByScoreDescending : Comparator<VibeScreen.BoardLine> {
    /**
     * Arguments are swapped so higher scores sort first; ties compare equal.
     */
    override fun compare(a: VibeScreen.BoardLine, b: VibeScreen.BoardLine) = b.score.compareTo(a.score)
}
