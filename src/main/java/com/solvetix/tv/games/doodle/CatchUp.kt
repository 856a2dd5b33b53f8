package com.solvetix.tv.games.doodle

// Drains a message without acting on it.
internal suspend fun catchUp(s: String) {
}
