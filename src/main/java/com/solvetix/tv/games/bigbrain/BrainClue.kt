/*
 * Holds two strings, q and letter, with data-class equality and copy.
 */
package com.solvetix.tv.games.bigbrain

data class BrainClue(val q: String, val letter: String)
