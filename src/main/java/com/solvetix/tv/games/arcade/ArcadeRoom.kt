package com.solvetix.tv.games.arcade

/** Which mini games a run deals: [Figures] takes the pad games, [Thumbs] the rest. */
enum class ArcadeRoom(val gameId: String, val title: String) {
    Thumbs("arcade", "thumb olympics"),
    Figures("figures", "action figures"),
    ;

    /**
     * Each game goes to exactly one room, decided by its pad flag.
     */
    fun deals(game: MiniGame) = game.pad == (this == Figures)
}
