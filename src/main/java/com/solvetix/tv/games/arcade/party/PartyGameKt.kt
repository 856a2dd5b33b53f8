package com.solvetix.tv.games.arcade.party

import com.solvetix.tv.state.Player
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.random.Random

/** A player's toy number: their faceId when it lies in 0..23, otherwise
 *  a number in 0..23 derived from the hash of their id. */
fun toyNumber(player: Player): Int =
    player.faceId?.takeIf { it in 0..23 } ?: Math.floorMod(player.id.hashCode(), 24)

/** Id prefix of stand-in players. */
private const val BOT = "bot:"

/** Number of player colors. */
private const val BOT_COLORS = 6

val Player.isBot: Boolean get() = id.startsWith(BOT)

/** The "names" array of [castJson]; empty when it can't be read. */
fun castNames(castJson: String?): List<String> = runCatching {
    // A null castJson makes !! throw inside runCatching, so null, malformed JSON, a missing
    // "names" key or a non-array all give an empty list.
    Json.parseToJsonElement(castJson!!)
        .jsonObject.getValue("names").jsonArray
        .map { it.jsonPrimitive.content }
}.getOrElse { emptyList() }

/**
 * Up to [count] stand-in players: toy numbers no player has, shuffled with
 * [rng], named from [names] by toy number (or "bot N"), and given colors no
 * player wears.
 */
fun standIns(
    players: List<Player>,
    count: Int,
    names: List<String>,
    rng: Random,
): List<Player> {
    val free = (0..23).filter { n -> players.none { toyNumber(it) == n } }.shuffled(rng)
    val colors = (0 until BOT_COLORS).filter { c -> players.none { it.colorIndex % BOT_COLORS == c } }
    // Ids run "bot:0", "bot:1" by position, not by toy number, so each has the prefix that isBot
    // checks.
    return free.take(count).mapIndexed { i, n ->
        Player(
            id = BOT + i,
            name = names.getOrElse(n) { "bot ${i + 1}" },
            colorIndex = colors[i % colors.size],
            faceId = n,
        )
    }
}
