package com.solvetix.tv.games.acro

import kotlin.jvm.internal.Ref

/** Redraws when the countdown second changes; true once every active player has an answer. */
private fun AcroEngine.writeDone(
    writeEnds: Long, sec: Ref.IntRef, env: AcroEnv,
    roundNo: Int, rounds: Int, letters: String, texts: LinkedHashMap<String, String>,
): Boolean {
    // The countdown redraw runs only when the whole second changes, not on every poll.
    val s = runSecs(env, writeEnds)
    if (s != sec.element) { sec.element = s; runShowWrite(env, roundNo, rounds, letters, texts, writeEnds, this) }
    // With no active players, all() is true, so the stage ends at once.
    return runActive(env, this).all { it.id in texts }
}
