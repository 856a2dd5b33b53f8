package com.solvetix.tv.games.doodle

import com.solvetix.tv.state.Player

import kotlin.collections.getOrNull
import kotlin.jvm.internal.Ref

internal suspend fun pickWord(event: DoodleEvent?, drawer: Player,
        turnNo: Int, chooseEnds: Long,
        word: Ref.ObjectRef<String?>, options: List<String?>) {
    // Only the drawer's first pick for this turn, made before choosing ends, counts.
    if (event is DoodleEvent.Pick) {
        val e = event
        if (e.playerId == drawer.id && e.turnNo == turnNo && e.at <= chooseEnds && word.element == null) {
            // An index outside options gives null, so the word stays unpicked and a later valid
            // pick can still count.
            word.element = options.getOrNull(e.index)
        }
    }
}
