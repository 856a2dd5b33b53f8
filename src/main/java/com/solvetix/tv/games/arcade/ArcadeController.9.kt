package com.solvetix.tv.games.arcade

import com.solvetix.tv.game.GameResult
import com.solvetix.tv.game.SubgameContext
import com.solvetix.tv.game.SubgameController
import com.solvetix.tv.games.arcade.party.isBot
import com.solvetix.tv.state.Player
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// ── Host-side coordinator ───────────────────────────────────────────────────

class ArcadeController(
    private val ctx: SubgameContext,
    private val room: ArcadeRoom,
) : SubgameController {

    private val _screen = MutableStateFlow<ScreenState>(ScreenState.Waiting)

    private val lock = Mutex()
    private var roster: List<Player> = emptyList()
    private var games: List<MiniGame> = emptyList()
    private var round: RoundState? = null
    private var secondsLeft = 0
    /** Players out of the current game. */
    private val dropped = mutableSetOf<String>()

    private suspend fun buildResult(): GameResult {
        val standings = lock.withLock { standings() }
        // No winner for a bot leader, a pointless leader or an exact tie for first.
        val winner = standings.firstOrNull()?.takeIf { it.points > 0 && standings.count { r -> r.rank == 1 } == 1 }?.player
            ?.takeUnless { it.isBot }
        // Bots are left out of the score lines.
        return GameResult(room.gameId, winner,
            scores = standings.filterNot { it.player.isBot }
                .map { GameResult.ScoreLine(it.player.id, it.points) })
    }

    /**
     * Keeps roster order.
     */
    private fun activeIds(): List<String> = roster.map { it.id }.filter { it !in dropped }

    /** True when a ping is due; records [now] as the last ping time if so. */
    private fun pingDue(r: RoundState, now: Long = System.currentTimeMillis()): Boolean {
        // The check reads the previous ping time before it is overwritten.
        val due = pingDue(r.lastPingAt, now)
        if (due) r.lastPingAt = now
        return due
    }

    private fun publishPlay(r: RoundState) {
        _screen.value = ScreenState.Play(
            roundNo = r.roundNo, rounds = games.size,
            title = r.game.title, secondsLeft = secondsLeft, goAt = r.goAt,
            lengthMs = r.game.durationMs, stopped = r.stopped,
                rows = roster.filter { it.id !in dropped }.map { p ->
                val s = r.scores[p.id]
                // A player with no score yet shows 0, a dash and not done.
                LiveRow(p, s?.score ?: 0, s?.display ?: "—", s?.done == true)
            }.sortedByDescending { it.score })
    }

    /**
     * The filtered list is a new list, so callers can use it after the lock is released.
     */
    private suspend fun rosterNow(): List<Player> = lock.withLock { roster.filter { it.id !in dropped } }

    private suspend fun waitForNextGame(id: String, again: Boolean = false) {
        val roundNo = lock.withLock {
            val r = round
            if (r == null) {
                0
            } else {
                // Each player is told once per round unless asked again.
                if (!r.waiting.add(id) && !again) return
                r.roundNo
            }
        }
        send(id, ArcadePayload.Waiting(roundNo))
    }

    internal suspend fun broadcast(p: ArcadePayload) {
        val targets = lock.withLock {
            val r = round
            // During a live game only players in that game's live roster, minus dropped ones, get
            // the payload; an Intro, or any payload outside a live game, goes to every active
            // roster player.
            if (r != null && r.game.live && p !is ArcadePayload.Intro) r.liveRoster - dropped
            else activeIds().toSet()
        }
        for (id in targets) send(id, p)
        // Connected players outside the game roster wait for the next game.
        for (player in ctx.players.value) {
            if (roster.any { it.id == player.id }) continue
            waitForNextGame(player.id)
        }
    }

    internal suspend fun send(id: String, p: ArcadePayload) {
        ctx.sendTo(id, wireJson.encodeToJsonElement(ArcadePayload.serializer(), p))
    }
}
