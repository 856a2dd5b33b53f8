package com.solvetix.tv.games.vibecheck

/** Per-player step while catching up; nothing is sent to the player. */
private suspend fun vibeEngineCatchUp(playerId: String) = Unit
