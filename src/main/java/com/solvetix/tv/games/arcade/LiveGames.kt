package com.solvetix.tv.games.arcade

import com.solvetix.tv.games.arcade.party.FloorGame
import com.solvetix.tv.games.arcade.party.FloorGeometry
import com.solvetix.tv.games.arcade.party.PartyLiveGame
import com.solvetix.tv.games.arcade.party.Stage
import com.solvetix.tv.state.Player
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

/** Only the floor game is a party game. */
fun isPartyGame(key: String) = key == "floor"

/** Materialize a game key into its game, or null for an unknown key. The floor game is
 *  built from the scene's [Stage] and [FloorGeometry]. */
fun liveGameFor(key: String, sceneText: String? = null): LiveGame? = when (key) {
    "potato" -> PotatoGame()
    "unique" -> UniqueGame()
    "floor" -> PartyLiveGame(FloorGame(Stage.read(sceneText), FloorGeometry.read(sceneText)))
    "nerve" -> NerveGame()
    "missing" -> MissingGame()
    else -> null
}

/**
 * Shared by the live games. It copies the player's id, name and colour index into an
 * ArcadePayload.Opt by position, so this argument order must keep matching the order of Opt's
 * parameters.
 */
internal fun opt(p: Player) = ArcadePayload.Opt(p.id, p.name, p.colorIndex)

/** Value for a delay of [ms]: (1.22^seconds - 1) * 40, rounded, never below 0. */
fun nerveValue(ms: Long): Int =
    ((Math.pow(1.22, ms / 1000.0) - 1.0) * 40.0).roundToInt().coerceAtLeast(0)

/** A said value matches the pot when equal to it; 0 matches any pot. */
fun thisPot(said: Int, pot: Int): Boolean = said == pot || said == 0
