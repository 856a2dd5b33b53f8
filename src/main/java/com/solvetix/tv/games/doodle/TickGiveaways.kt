package com.solvetix.tv.games.doodle

import com.solvetix.tv.state.Player

import kotlin.collections.random
import kotlin.jvm.internal.Ref

// One drawing tick: clock, letter giveaways and ghost fading; returns true once the turn is over.
internal suspend fun tickGiveaways(ends: Long, sec: Ref.IntRef,
        shown: LinkedHashSet<Int>, giveaways: List<Long>,
        env: DoodleEnv, letters: List<Int>, curse: Curse,
        strokes: ArrayList<DoodleEngine.Stroke>,
        faded: ArrayList<List<Int?>>, fullTold: Ref.BooleanRef,
        engine: DoodleEngine, drawer: Player, got: LinkedHashMap<String?, Int?>,
        turnNo: Int, answer: String,
        numbers: Ref.IntRef, turns: Int, feed: ArrayList<DoodleScreen.FeedLine?>): Boolean {
    // Repaint when the shown second changes.
    var changed = false
    val s = DoodleEngine.runSecs(env, ends)
    if (s != sec.element) {
        sec.element = s
        changed = true
    }
    // Reveal one more random letter once its giveaway time has come, and hint it to those still guessing.
    if (shown.size < giveaways.size && env.now() >= giveaways[shown.size]) {
        // Only one letter is revealed per tick, even if several giveaway times have passed;
        // random() throws if no unshown letter is left.
        shown.add(letters.filter { it !in shown }.random(env.rng))
        for (p in DoodleEngine.runGuessers(env, engine, drawer).filter { it.id !in got }) {
            env.send(p.id, DoodlePayload.Hint(turnNo, DoodleEngine.runHint(answer, shown)))
        }
        changed = true
    }
    // Ghost curse: strokes untouched for 4 s fade away; keep at most 12000 faded points.
    if (curse == Curse.GHOST) {
        // A stroke last touched at 10000 ms fades once now reaches 14000.
        val fading = strokes.filter { it.touched + 4000L <= env.now() }
        if (fading.isNotEmpty()) {
            strokes.removeAll(fading)
            for (s in fading) {
                // Keep the point count in step with the remaining strokes.
                numbers.element -= s.points.size
                faded.add(s.points)
            }
            // Whole strokes are dropped, oldest first, so the total may end well under 12000.
            while (faded.sumBy { it.size } > 12000) faded.removeAt(0)
            fullTold.element = false
            changed = true
        }
    }
    if (changed) DoodleEngine.runShowDraw(
            env, turnNo, turns, drawer, curse, strokes, feed, got, ends,
            answer, shown, engine
    )
    // With no guessers, all() is true, so the turn ends at once.
    return drawer.id in engine.gone || run { DoodleEngine.runGuessers(env, engine, drawer).all { it.id in got } }
}
