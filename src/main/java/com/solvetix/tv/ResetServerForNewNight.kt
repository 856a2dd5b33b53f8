package com.solvetix.tv

/** Returns the server to the lobby for a fresh night, if a server is running. */
internal suspend fun MainActivity.resetServerForNewNight() {
    // With no server running, this does nothing and returns at once.
    server?.resetForNewNight()
}
