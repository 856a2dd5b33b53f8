package com.solvetix.tv.game

import com.solvetix.tv.game.SubgameHost.RunRecord
import com.solvetix.tv.net.WireMessage
import kotlinx.coroutines.cancel
import kotlinx.coroutines.sync.withLock

private suspend fun SubgameHost.endRun(result: GameResult?, record: RunRecord) {
    var published = false
    stateMutex.withLock {
        // Identity check, so a stale or repeated end never clears a newer run.
        if (currentRun === record) {
            currentRun = null
            _currentController.value = null
            if (result != null) {
                gameState.endGameWithResult(result)
                published = true
            } else {
                gameState.endGame()
            }
        }
    }
    // Calls onResult outside the state lock, and only when this call published the result.
    if (published && result != null) {
        runCatching { onResult(result) }
    }
    runCatching {
        broadcastText(encodeWire(WireMessage.GameEnd(record.game.phoneId, record.runId)))
    }
    record.started.await()
    if (record.startedOk.get()) {
        runCatching {
            record.callbackMutex.withLock { record.controller.onEnd() }
        }
    }
    // The scope is cancelled last, so onEnd and the broadcast above complete first.
    record.scope.cancel()
}
