package com.solvetix.tv.games.doodle

import com.solvetix.tv.state.Player

import kotlin.jvm.internal.Ref

// Refreshes the choosing screen when the shown second changes; done once a word
// is picked or the drawer has left.
internal suspend fun choosingDone(chooseEnds: Long,
        sec: Ref.IntRef, word: Ref.ObjectRef<String?>, engine: DoodleEngine, drawer: Player, env: DoodleEnv, turnNo: Int, turns: Int, curse: Curse): Boolean {
    val s = DoodleEngine.runSecs(env, chooseEnds)
    if (s != sec.element) {
        sec.element = s
        DoodleEngine.runShowChoosing(env, turnNo, turns, drawer, curse, chooseEnds)
    }
    // Also true when the drawer left without picking, in which case word stays null.
    return word.element != null || drawer.id in engine.gone
}
