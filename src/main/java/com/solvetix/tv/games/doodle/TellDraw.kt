package com.solvetix.tv.games.doodle

import com.solvetix.tv.state.Player
import kotlin.jvm.internal.Ref

/** What doodle a socket gets at turn's start — the draw set for the drawer, the guess card for
 *  everyone else. A guesser who hasn't got it yet also gets their last verdict again. */
internal suspend fun DoodleScreen.tellDraw(
    s: String, drawer: Player, env: DoodleEnv, turnNo: Int, turns: Int,
    answer: String, curse: Curse, ends: Long, strokes: List<DoodleEngine.Stroke>,
    newest: Ref.IntRef, fullTold: Ref.BooleanRef, wipes: Ref.IntRef,
    got: LinkedHashMap<String, Int>, lastVerdicts: Map<String, DoodlePayload.Verdict>,
    inkUsed: Ref.DoubleRef, shown: LinkedHashSet<Int>,
) {
    if (s == drawer.id)
        // The ghost list has one entry per stroke, in stroke order; strokes already past their 4 s
        // are clamped to 0 rather than negative.
        env.send(s, DoodlePayload.DrawOpen(
            turnNo, turns, answer, curse.wire, curse.title, curse.rule, runSecs(env, ends),
            strokes.map { it.points }, newest.element + 1, runInkLeft(curse, inkUsed), fullTold.element,
            // Ghost curse: ms left until 4 s after each stroke was last touched
            if (curse == Curse.GHOST)
                strokes.map { (it.touched + 4000L - env.now()).coerceAtLeast(0L) } else null,
            wipes.element,
        ))
    else {
        // A guesser missing from got is sent false with 0 points.
        env.send(s, DoodlePayload.GuessOpen(turnNo, turns, drawer.id, curse.title, runSecs(env, ends),
            runHint(answer, shown), got.containsKey(s), got[s] ?: 0))
        // The last verdict is replayed only to guessers not yet in got, and after GuessOpen, so it
        // lands on the fresh card.
        if (!got.containsKey(s))
            lastVerdicts[s]?.let { env.send(s, it) }
    }
}
