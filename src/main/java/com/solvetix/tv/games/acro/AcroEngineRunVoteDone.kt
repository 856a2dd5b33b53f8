package com.solvetix.tv.games.acro

import kotlin.jvm.internal.Ref

/** Redraws when the countdown second changes; true once every active player has voted. */
private fun AcroEngine.voteDone(
    voteEnds: Long, sec: Ref.IntRef, env: AcroEnv,
    roundNo: Int, rounds: Int, letters: String, entries: List<AcroEngine.Entry>,
    votes: LinkedHashMap<String, String>,
): Boolean {
    // The countdown redraw runs only when the whole second changes, not on every poll.
    val s = runSecs(env, voteEnds)
    if (s != sec.element) { sec.element = s; runShowVote(env, roundNo, rounds, letters, entries, votes, voteEnds, this) }
    // With no active players, all() is true, so voting ends at once.
    return runActive(env, this).all { it.id in votes }
}
