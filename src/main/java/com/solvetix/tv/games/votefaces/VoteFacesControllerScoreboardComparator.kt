/*
 * Orders entries by descending score by swapping compareValues' arguments, so equal scores compare
 * as 0.
 */
package com.solvetix.tv.games.votefaces

// highest score first
internal class VoteFacesControllerScoreboardComparator : Comparator<VoteFacesController.ScoreEntry> {
    override fun compare(p0: VoteFacesController.ScoreEntry, p1: VoteFacesController.ScoreEntry): Int = compareValues(p1.score, p0.score)
}
