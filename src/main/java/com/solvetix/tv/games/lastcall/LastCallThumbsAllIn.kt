/*
 * True when every player returned by runActive is in early or taps, and also when no one is
 * active.
 */
package com.solvetix.tv.games.lastcall

internal class LastCallThumbsAllIn(
    private val env: LcEnv,
    private val engine: LastCallEngine,
    private val early: LinkedHashSet<String>,
    private val taps: ArrayList<String>,
) : suspend () -> Boolean {
    override suspend fun invoke(): Boolean =
        runActive(env, engine).all { it.id in early || it.id in taps }
}
