package com.solvetix.tv.games.arcade

import com.solvetix.tv.game.SubgameContext
import com.solvetix.tv.game.SubgameController
import com.solvetix.tv.games.arcade.party.toyNumber
import com.solvetix.tv.state.Player
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ArcadeController(
    private val ctx: SubgameContext,
    private val room: ArcadeRoom,
) : SubgameController {

    private var finalRevealAt = 0L
    private var runBots: List<Player>? = null
    private val _screen = MutableStateFlow<ScreenState>(ScreenState.Picker)
    private val lock = Mutex()
    private var roster: List<Player> = emptyList()
    private val dropped = mutableSetOf<String>()
    private val totals = mutableMapOf<String, Int>()
    private val roundRows = mutableListOf<List<ResultRow>>()
    private val floorTotals = mutableMapOf<String, FloorStats>()
    private val finals = mutableMapOf<String, ArcadePayload.Final>()

    // Show the final standings and awards, send every player their personal result, then hold the outro.
    private suspend fun runOutro() {
        // Totals and roster are read under the lock as one snapshot.
        val rows = lock.withLock { standings() }
        val awards = pickToyAwards(rows, roundRows, floorTotals, ctx.drinking, room)
        val heroes = toyHeroes(rows).isNotEmpty()
        // give the hero awards time to play before the final reveal
        finalRevealAt = ctx.nowMillis() + if (heroes) 4185L else 0L
        _screen.value = ScreenState.Outro(rows, awards)
        val sounds = ctx.scope.launch { playOutroSounds(heroes, awards) }
        for (player in rosterNow()) {
            val row = rows.firstOrNull { it.player.id == player.id }
            val award = awards.firstOrNull { it.playerId == player.id }
            // The reveal wait is recomputed per player from the shared deadline and clamped at 0,
            // so later sends get a shorter wait, never a negative one.
            val final = ArcadePayload.Final(
                row?.rank,
                row?.points ?: 0,
                rows.size,
                if (room != ArcadeRoom.Thumbs) room.title else null,
                awards.firstOrNull { it.title == "the winning margin" }?.let { "won by ${it.value} ${it.unit}" },
                award?.title,
                award?.detail,
                ctx.drinking,
                (finalRevealAt - ctx.nowMillis()).coerceAtLeast(0L),
                row?.let { r -> rows.count { it.rank == r.rank } > 1 },
                player.toyNumber(),
                rows.count { it.rank == 1 },
                rows.size,
                // lowest score, unless everyone is tied
                row != null && rows.any { it.points > row.points } && rows.all { it.points >= row.points },
            )
            lock.withLock { finals[player.id] = final }
            send(player.id, final)
        }
        try {
            delay(14_000L)
        } finally {
            // Runs even if the outro is cancelled during the wait, so the sound job never outlives
            // it.
            sounds.cancel()
        }
    }

    // Rank one round's scores; equal scores share a place.
    private fun rank(r: RoundState): List<ResultRow> {
        // Tied scores share the first index of their score, so places skip after a tie: scores 50,
        // 50, 30 rank 1, 1, 3.
        var prev: Int? = null
        var place = 0
        // Scores whose id matches neither the roster nor this round's bots are skipped. Dropped
        // players are removed before places are counted, so they never take a place.
        return r.scores.entries
            .mapNotNull { (id, entry) -> (roster + r.bots).firstOrNull { it.id == id }?.let { it to entry } }
            .filter { (player, _) -> player.id !in dropped }
            .sortedByDescending { it.second.score }
            .mapIndexed { i, (player, entry) ->
                if (prev == null || entry.score != prev) {
                    prev = entry.score
                    place = i + 1
                }
                // A score of zero or less earns no points even in first place. Places beyond the
                // points table still earn 1.
                val points = when {
                    entry.score <= 0 -> 0
                    place <= ARCADE_PLACE_POINTS.size -> ARCADE_PLACE_POINTS[place - 1]
                    else -> 1
                }
                ResultRow(player, place, entry.score, entry.display, points)
            }
    }

    // Running totals across the whole run; equal totals share a place.
    private fun standings(): List<ResultRow> {
        var prev: Int? = null
        var place = 0
        // Players with no recorded total rank with 0, ordered the same way as round scores.
        return (roster + (runBots ?: emptyList()))
            .map { it to (totals[it.id] ?: 0) }
            .sortedByDescending { it.second }
            .mapIndexed { i, (player, total) ->
                if (prev == null || total != prev) {
                    prev = total
                    place = i + 1
                }
                ResultRow(player, place, total, ptsWords(total), total)
            }
    }

}
