package com.solvetix.tv.game

import com.solvetix.tv.game.SubgameHost.RunRecord
import kotlinx.coroutines.sync.withLock

/** Hand a callback to a run's controller once the run has started, serialized
 *  by the run's callback mutex. Does nothing for a run that has ended or whose
 *  start did not succeed; failures of the callback are swallowed. */
private suspend fun handRun(record: RunRecord, call: suspend (SubgameController) -> Unit) {
    // Callbacks sent before start finishes wait for it rather than being dropped.
    record.started.await()
    if (record.ended.get() || !record.startedOk.get()) return
    runCatching {
        record.callbackMutex.withLock {
            // The run may have ended while this call waited for the mutex.
            if (!record.ended.get()) call(record.controller)
        }
    }
}
