package com.solvetix.tv

/** Starts the subgame with the given id on the server's subgame host, if there is one. */
internal suspend fun MainActivity.startSubgame(id: String) {
    // Does nothing when there is no server or no subgame host.
    server?.subgameHost?.startGame(id)
}
