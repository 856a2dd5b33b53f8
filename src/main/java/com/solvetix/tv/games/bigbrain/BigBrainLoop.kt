package com.solvetix.tv.games.bigbrain

import kotlinx.coroutines.sync.withLock

// Polls the round every 100 ms under the gate and ends the game once advance() reports the last round is over.
private suspend fun BigBrainController.runBigBrainLoop() {
    while (true) {
        ctx.pause(100)
        val done = gate.withLock {
            if (stopped) false else {
                // If the host changes during setup, the host is reassigned and the setup view is
                // re-sent to everyone.
                if (phase == "setup" && host != ctx.hostId) { host = ctx.hostId; showSetup(); tellAll() }
                if (phase == "answers" || phase == "special_open") showQuestion()
                if (phase == "wager") showWager()
                if (phase == "pick") showPick()
                // && binds tighter than ||, so each phase pairs only with its own completion test;
                // setup never ends here.
                if (phase != "setup" && (
                        ctx.nowMillis() >= deadline || phase in setOf("answers", "special_open") &&
                            allDone() || phase == "wager" && wagerDone()
                        )
                ) advance() else false
            }
        }
        if (done) {
            ctx.endGame(result())
            return
        }
    }
}
