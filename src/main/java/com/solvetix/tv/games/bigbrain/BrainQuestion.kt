/*
 * Immutable question record; by default kind is "standard", special is null and real is true.
 */
package com.solvetix.tv.games.bigbrain

data class BrainQuestion(
    val id: String,
    val packId: String,
    val q: String,
    val a: List<String>,
    val fact: String,
    val kind: String = "standard",
    val special: BrainSpecial? = null,
    val real: Boolean = true,
)
