package com.solvetix.tv.games.arcade

import kotlinx.coroutines.CompletableDeferred

/** Suspends until [done] completes. */
suspend fun awaitPlayDone(done: CompletableDeferred<Unit>) = done.await()
