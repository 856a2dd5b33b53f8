package com.solvetix.tv.game

/**
 * A minigame the party game drops a party into. Each one supplies its metadata and builds a
 * [SubgameController] through [createController].
 */
interface Subgame {
    /** Stable identifier of the game. */
    val id: String
    /** The id this game is known by on the phone side. Defaults to [id]. */
    val phoneId: String            get() = id
    /** Short human title shown on the picker card. */
    val displayName: String
    /** One-line description shown next to the title. */
    val tagline: String
    /** "How to play" pages for the lobby. Empty by default. */
    val howTo: List<HowToPage>     get() = emptyList()
    /** Round-count choices for this game's lobby setup; empty by default. */
    val roundChoices: List<Int>    get() = emptyList()
    /** Minimum party size the game supports. */
    val minPlayers: Int
    /** Maximum party size the game supports. */
    val maxPlayers: Int

    /** Build a fresh [SubgameController] for the given context. */
    fun createController(context: SubgameContext): SubgameController
}
