/*
 * Tests player lists for membership by id, used while awaiting late joiners.
 */
package com.solvetix.tv.game

import com.solvetix.tv.state.Player

/**
 * Matches on id only; an empty list yields false.
 */
internal fun List<Player>.containsPlayer(id: String): Boolean = any { it.id == id }
