package com.solvetix.tv.net

import com.solvetix.tv.state.GameState

const val SIDELOAD_CODE = ""

const val LOBBY_PORT = 8080
/** How long a dropped player's seat is held for a rejoin. */
const val REJOIN_GRACE_MS = 30_000L
/** A connection that never says hello within this time gets closed. */
private const val HELLO_DEADLINE_MS = 10_000L
/** Sockets open at once, and per source address. */
private const val MAX_SOCKETS = 48
private const val MAX_SOCKETS_PER_SOURCE = 8
/** Claims one unbound socket may make. */
private const val MAX_CLAIMS_PER_SOCKET = 5
/** Feedback notes kept per player. */
private const val MAX_FEEDBACK_PER_PLAYER = 3
private const val MAX_DROPPED_MESSAGES = 400
private const val MAX_REMEMBERED_PHONES = 64
private const val MESSAGES_PER_SECOND = 40.0
private const val MESSAGE_BURST = 120.0
private const val AVATARS_PER_SECOND = 0.5
private const val AVATAR_BURST = 4.0
private const val CLOSE_TIMEOUT_MS = 1_500L
private const val SEND_TIMEOUT_MS = 3_000L

private const val KICKED_REASON = "u got kicked. sit this one out."

private val FONT_NAME = Regex("")

private val CONTROLLER_SCRIPTS = setOf("dressup.js", "stickers.js", "finale.js")

/** A seat is held while a game is running, or for the host; never for a kicked player. */
fun holdsSeat(state: GameState.LobbyState, playerId: String, kicked: Boolean): Boolean =
    !kicked && (state.activeGameId != null || state.hostId == playerId)
