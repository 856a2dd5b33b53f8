package com.solvetix.tv.game

import com.solvetix.tv.games.acro.AcroGame
import com.solvetix.tv.games.arcade.ArcadeGame
import com.solvetix.tv.games.arcade.FiguresGame
import com.solvetix.tv.games.bigbrain.BigBrainGame
import com.solvetix.tv.games.blankies.BlankiesGame
import com.solvetix.tv.games.doodle.DoodleGame
import com.solvetix.tv.games.impostor.ImpostorGame
import com.solvetix.tv.games.lastcall.LastCallGame
import com.solvetix.tv.games.lolbrick.LolbrickGame
import com.solvetix.tv.games.vibecheck.VibeCheckGame
import com.solvetix.tv.games.votefaces.VoteFacesGame

/** Single canonical registry of shipped subgames. */
object SubgameRegistry {
    /**
     * Held as a property so it is the same instance listed in all.
     */
    val lolbrick = LolbrickGame()

    /**
     * Order here is the order of offered.
     */
    val all: List<Subgame> = listOf(
        lolbrick,
        VoteFacesGame(),
        ImpostorGame(),
        BlankiesGame(),
        VibeCheckGame(),
        AcroGame(),
        DoodleGame(),
        LastCallGame(),
        ArcadeGame(),
        FiguresGame(),
        BigBrainGame(),
    )

    // Ids listed in [all] but left out of [offered].
    val held = setOf("bigbrain")

    /** Games in [all] that aren't held, in the same order. */
    val offered: List<Subgame> get() = all.filterNot { it.id in held }

    /**
     * Searches all, so held ids still resolve; the first match wins on duplicate ids.
     */
    fun byId(id: String): Subgame? = all.firstOrNull { it.id == id }
}
