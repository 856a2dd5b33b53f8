/*
 * Immutable value holding a pack's id, name, accent and icon.
 */
package com.solvetix.tv.games.bigbrain

/**
 * Being a data class, equality compares all four fields.
 */
data class BrainPack(val id: String, val name: String, val accent: Long, val icon: String)
