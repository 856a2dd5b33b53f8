package com.solvetix.tv.game

/**
 * Suspends until the run's controller has started.
 */
internal suspend fun SubgameHost.awaitStarted(record: SubgameHost.RunRecord) {
    // Once started has completed, later calls return without suspending.
    record.started.await()
}
