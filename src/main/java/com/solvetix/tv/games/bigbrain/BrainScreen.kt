/*
 * Defines the closed set of screen states for this game, each an immutable data class carrying the
 * values that screen shows. Because the interface is sealed, a `when` over BrainScreen can cover
 * every case without an else branch.
 */
package com.solvetix.tv.games.bigbrain

import com.solvetix.tv.state.Player
import com.solvetix.tv.ui.FinaleStory

sealed interface BrainScreen {
    data class Setup(val pools: List<BrainPool>, val setup: BrainSetup, val players: List<Player>, val hostName: String, val drinking: Boolean) : BrainScreen
    data class Pick(val picker: Player, val packs: List<BrainPack>, val picked: String?, val leftMs: Long) : BrainScreen
    /**
     * Since wager and kind have defaults, a standard Category needs only no, of, pack and players.
     */
    data class Category(val no: Int, val of: Int, val pack: BrainPack, val players: List<Player>, val wager: Boolean = false, val kind: String = "standard") : BrainScreen
    data class Wager(val no: Int, val of: Int, val pack: BrainPack, val players: List<Player>, val locked: Set<String>, val leftMs: Long, val here: Set<String>? = null) : BrainScreen
    /**
     * leftMs is nullable here, unlike in Pick and Wager, so a Question can carry no remaining
     * time. Its wagers and here default to null rather than empty, which keeps "absent" distinct
     * from "empty".
     */
    data class Question(val no: Int, val of: Int, val card: BrainShuffled, val players: List<Player>, val locked: Set<String>, val leftMs: Long?, val sabotaged: Set<String> = emptySet(), val wagers: Map<String, Int>? = null, val here: Set<String>? = null) : BrainScreen
    /**
     * totals defaults to an empty map while wagers defaults to null, so a Reveal built without
     * totals still has a non-null map.
     */
    data class Reveal(val no: Int, val of: Int, val card: BrainShuffled, val players: List<Player>, val locks: Map<String, BrainLock>, val gains: Map<String, Int>, val fastest: String?, val wagers: Map<String, Int>? = null, val totals: Map<String, Int> = emptyMap()) : BrainScreen
    data class Sabotaged(val lines: List<BrainSabotageRow>) : BrainScreen
    data class Standings(val no: Int, val of: Int, val board: List<BrainRow>, val half: Boolean = false, val awards: List<BrainAward> = emptyList()) : BrainScreen
    data class Handoff(val board: List<BrainRow>, val story: FinaleStory) : BrainScreen
    data class Outro(val board: List<BrainRow>, val story: FinaleStory) : BrainScreen
    data class Drink(val players: List<Player>) : BrainScreen
    data class Special(val state: BrainRoundState) : BrainScreen
}
