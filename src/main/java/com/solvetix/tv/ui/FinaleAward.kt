package com.solvetix.tv.ui

/** One player's award: which one, why. */
data class FinaleAward(val playerId: String, val title: String, val detail: String)
