package com.solvetix.tv.games.vibecheck

import com.solvetix.tv.state.Player
import kotlin.jvm.internal.Ref

private suspend fun tickClue(
    clueEnds: Long,
    lastSec: Ref.IntRef,
    env: VibeEnv,
    round: Int,
    rounds: Int,
    card: VibeCard,
    giver: Player,
    clue: Ref.ObjectRef<String?>,
    giverLeft: Ref.BooleanRef,
): Boolean {
    val sec = env.secs(clueEnds)
    // Redraws only when the displayed second changes, not on every tick.
    if (sec != lastSec.element) {
        lastSec.element = sec
        env.show(VibeScreen.Clue(round, rounds, card, giver, sec))
    }
    // True once a clue is captured or the giver has left.
    return clue.element != null || giverLeft.element
}
