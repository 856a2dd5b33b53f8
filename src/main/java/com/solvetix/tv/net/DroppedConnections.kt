package com.solvetix.tv.net

import java.io.IOException

/**
 * True when the error, or one of the causes in the first eight links of its
 * cause chain, is an [IOException].
 */
fun isDroppedConnection(e: Throwable): Boolean =
    generateSequence(e) { it.cause?.takeIf { cause -> cause !== it } }
        .take(8)
        .any { it is IOException }

/**
 * Installs a default uncaught exception handler that hands dropped-connection
 * errors from any thread except [mainThread] to [onDrop]. Everything else goes
 * to the handler that was installed before, if there was one.
 */
fun ignoreDroppedConnections(mainThread: Thread, onDrop: (Throwable) -> Unit = {}) {
    // Read before replacing it, so the new handler forwards to the old one instead of to itself.
    val previous = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler(
        Thread.UncaughtExceptionHandler { thread, e ->
            if (thread != mainThread && isDroppedConnection(e)) {
                onDrop(e)
            } else {
                // Main-thread errors always come here; with no earlier handler they go nowhere.
                previous?.uncaughtException(thread, e)
            }
        }
    )
}
