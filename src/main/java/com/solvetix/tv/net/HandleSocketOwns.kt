/*
 * Reports whether the server's owns check ties this player's id to the session.
 */
package com.solvetix.tv.net

import com.solvetix.tv.state.Player
import io.ktor.websocket.WebSocketSession

internal suspend fun LobbyServer.handleSocketOwns(meNow: Player, session: WebSocketSession) : Boolean {
    return owns(meNow.id, session)
}
