package com.solvetix.tv.games.votefaces

// One round's result: the question, its title, the votes and the title winners.
data class VfRound(
    val question: String,
    val title: String,
    val votes: Map<String, Int>,
    val total: Int,
    val titleWinners: List<String>,
) {
    // Title winners recomputed from the votes.
    val realTitleWinners: List<String>
        get() = realTitleWinners(votes)
}
