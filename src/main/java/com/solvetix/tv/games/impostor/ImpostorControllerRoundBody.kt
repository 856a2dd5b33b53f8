package com.solvetix.tv.games.impostor

import kotlinx.coroutines.sync.withLock

internal suspend fun ImpostorController.runRoundBody(round: ImpostorController.RoundState) {
    runIntroPhase(round)
    runObservePhase(round)
    runVotingPhase(round)
    val breakdown = runRevealPhase(round)

    // Only a round that actually played out counts — and only while it's still the live round.
    voteLock.withLock {
        // A round voided during its phases gets no scoring, no history or story entry, and is
        // never settled.
        if (round.voided) return@withLock
        applyScoring(breakdown)
        // toMap stores a copy, so later rounds' scoring leaves this entry unchanged.
        scoreHistory.add(scores.toMap())
        storyRounds.add(
            ImpRound(
                round.impostorId,
                round.task.instruction,
                breakdown.accusations.toMap(),
                breakdown.caught,
                breakdown.witnesses,
            )
        )
        round.settled = true
    }
}
