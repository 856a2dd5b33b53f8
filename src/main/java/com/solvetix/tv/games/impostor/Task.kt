/*
 * Holds one task's instruction text together with its tag.
 */
package com.solvetix.tv.games.impostor

data class Task(val instruction: String, val tag: String)
