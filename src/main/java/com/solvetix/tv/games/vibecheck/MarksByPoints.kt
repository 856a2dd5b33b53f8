package com.solvetix.tv.games.vibecheck

/**
 * Sorts marks by points, lowest first; equal points compare equal.
 */
private class MarksByPoints : Comparator<VibeScreen.Mark> {
    override fun compare(a: VibeScreen.Mark, b: VibeScreen.Mark) = a.points.compareTo(b.points)
}
