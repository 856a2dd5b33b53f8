package com.solvetix.tv.games.impostor

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

// Launches the round body under the vote lock, unless the round was voided meanwhile, then waits for it.
internal suspend fun CoroutineScope.runGameLoop(ctx: ImpostorController, round: ImpostorController.RoundState) {
    // The voided check and the roundJob assignment happen together under voteLock.
    ctx.voteLock.withLock {
        ctx.roundJob = if (round.voided) null else launch { ctx.runRoundBody(round) }
    }
    // Join outside the lock, because the round body takes voteLock itself and Mutex is not
    // reentrant.
    ctx.roundJob?.join()
}
