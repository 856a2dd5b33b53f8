package com.solvetix.tv.games.vibecheck

import com.solvetix.tv.state.Player
import kotlin.jvm.internal.Ref

private fun captureClue(
    event: VibeEvent,
    giver: Player,
    round: Int,
    clueEnds: Long,
    clue: Ref.ObjectRef<String?>,
    giverLeft: Ref.BooleanRef,
) {
    when {
        // Only the first clue from this round's giver that arrives by the deadline counts.
        event is VibeEvent.Clue && event.playerId == giver.id && event.roundNo == round &&
            event.at <= clueEnds && clue.element == null -> clue.element = vibeCleanClue(event.text)
        // A giver leaving ends the wait, whatever the round.
        event is VibeEvent.Left && event.playerId == giver.id -> giverLeft.element = true
    }
}
