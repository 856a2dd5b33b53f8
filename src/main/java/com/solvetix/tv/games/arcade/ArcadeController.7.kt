package com.solvetix.tv.games.arcade

import com.solvetix.tv.audio.Sfx
import com.solvetix.tv.game.SubgameContext
import com.solvetix.tv.game.SubgameController
import com.solvetix.tv.games.arcade.party.isBot
import com.solvetix.tv.ui.RevealPacing
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Round-running logic: ranks each round, updates totals, reveals the results
// on screen with sound and pacing, and then sends every player their result.
class ArcadeController : SubgameController {

    private val ctx: SubgameContext
    private val _screen: MutableStateFlow<ScreenState>
    private val roundRows = mutableListOf<List<ResultRow>>()
    private val totals = mutableMapOf<String, Int>()
    private lateinit var games: List<MiniGame>
    private val lock = Mutex()

    private var round: RoundState? = null

    private suspend fun runResults(round: Int, game: MiniGame) {
        // Ranking and totals change under the lock so they stay in step with roundRows; with no
        // active round, nothing is shown or sent.
        val rows = lock.withLock {
            val r = this.round ?: return
            val ro = rank(r)
            roundRows.add(ro)
            for (row in ro) totals[row.player.id] = (totals[row.player.id] ?: 0) + row.points
            ro
        }
        // Only a human first place with a positive score can set a house record.
        val winner = rows.firstOrNull()?.takeIf { it.score > 0 && !it.player.isBot }
        val recorded = winner != null && game.record &&
            ctx.offerHouseRecord(game.key, winner.player.name, winner.score, winner.display)
        val brackets = drinkingRows(rows, ctx.drinking)

        // With round winners the non-winning rows are revealed one by one,
        // followed by a drumroll before the winners are shown.
        val hasWinner = roundWinners(rows).isNotEmpty()
        val winnerCount = roundWinners(rows).size
        var results = ScreenState.Results(round, games.size, game.title, rows,
            if (recorded) winner?.player?.name else null,
            when (val n = brackets.size) {
                // Three or more brackets show a count, such as "3", instead of names.
                0 -> null; 1 -> brackets.single().player.name
                2 -> brackets.joinToString(" and ") { it.player.name }
                else -> n.toString()
            },
            0, brackets.size)
        this._screen.value = results
        if (hasWinner) {
            delay(600)
            val step = RevealPacing.stepMs(rows.size).coerceAtLeast(300L)
            val lesser = rows.size - winnerCount // rows that are not round winners
            // Non-winners are revealed one by one; with 5 rows and 2 winners, that is rows 1 to 3.
            for (i in 1..lesser) {
                results = results.copy(revealed = i)
                this._screen.value = results
                // Pitch rises with each reveal: 0.92 for the first, 1.06 for the third.
                Sfx.play(Sfx.Sound.POP, pitch = 0.85f + i * 0.07f)
                delay(step)
            }
            Sfx.drumroll(true)
            delay(1500)
            Sfx.drumroll(false)
        }
        _screen.value = results.copy(revealed = rows.size)
        Sfx.play(when {
            !hasWinner -> Sfx.Sound.WOMP
            recorded -> Sfx.Sound.RECORD
            else -> Sfx.Sound.REVEAL
        })

        // Players with no row still get a result, with a null rank and 0 points.
        for (p in rosterNow()) {
            val r = rows.find { it.player.id == p.id }
            val payload = ArcadePayload.Results(round, game.title, r?.rank, r?.display,
                r?.points ?: 0, rows.size, brackets.any { it.player.id == p.id },
                recorded && winner?.player?.id == p.id, game.key, toys(game, listOf(p))?.get(p.id),
                cameLast(rows, p.id))
            // If the round has been cleared, the payload is still sent but not stored.
            lock.withLock { this.round?.results?.put(p.id, payload) }
            send(p.id, payload)
        }
        delay(6_000)
    }

}
