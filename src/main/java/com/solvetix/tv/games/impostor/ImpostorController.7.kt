package com.solvetix.tv.games.impostor

import com.solvetix.tv.game.GameResult
import com.solvetix.tv.game.OutroReveal
import com.solvetix.tv.game.SubgameContext
import com.solvetix.tv.game.SubgameController
import com.solvetix.tv.state.Player
import com.solvetix.tv.ui.FinaleTimeline
import com.solvetix.tv.ui.nightLine
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonElement

class ImpostorController(
    private val ctx: SubgameContext,
) : SubgameController {

    private val _screen = MutableStateFlow<ScreenState>(ScreenState.Lobby)
    private var initialRoster: List<Player> = emptyList()
    val scores: MutableMap<String, Int> = mutableMapOf()
    val scoreHistory: MutableList<Map<String, Int>> = mutableListOf()
    val storyRounds: MutableList<ImpRound> = mutableListOf()

    private val outroReveal = OutroReveal()

    /** Outro payload per player id, set when the outro phase starts. */
    @Volatile
    private var outroPhones: Map<String, JsonElement>? = null

    private val dropped: MutableSet<String> = mutableSetOf()

    /** Guards vote state, including [dropped]. */
    val voteLock = Mutex()

    /** Incremented on every new screen. */
    private val screenNo = AtomicInteger(0)

    /**
     * Shows the finale on the big screen, sends each phone its outro
     * payload, then pauses for 15 seconds.
     */
    private suspend fun runOutroPhase() {
        outroReveal.begin(FinaleTimeline(initialRoster.size).winnerAt)
        val scoreboard = scoreboardEntries()
        val top = scoreboard.firstOrNull()?.score ?: 0
        // Every player tied at the top score is a winner. An empty roster leaves the list empty.
        val winners = scoreboard.filter { it.score == top }.map { it.player }
        // A night line is added only when exactly one player wins.
        val story = impostorStory(
            initialRoster,
            scoreboard.map { it.player to it.score },
            scoreHistory,
            storyRounds,
            ctx.drinking,
        ).copy(nightLine = winners.singleOrNull()?.let { nightLine(it.id, it.name, ctx.tonight) })
        // Every player in the initial roster gets a payload, dropped players included.
        val phones = initialRoster
            .associate { p ->
                val award = story.awards.find { it.playerId == p.id }
                p.id to wireJson.encodeToJsonElement(ImpostorPayload.serializer(), ImpostorPayload.Outro(
                    winners = winners.map { it.id },
                    scoreboard = scoreboard.map { ScoreLine(it.player.id, it.score) },
                    allNames = initialRoster.associate { it.id to it.name },
                    how = story.how,
                    headline = award?.title,
                    line = award?.detail,
                    drinking = ctx.drinking,
                ))
            }
        // The payloads are stored before the screen switches, so they exist once FinalPhase is
        // shown.
        outroPhones = phones
        screenNo.incrementAndGet()
        _screen.value = ScreenState.FinalPhase(winners, scoreboard, story)
        phones.forEach { (id, payload) -> ctx.sendTo(id, outroReveal.message(payload)) }
        ctx.pause(15_000)
    }

    private suspend fun buildResult(): GameResult {
        val scoreboard = scoreboardEntries()
        // Ties go to whoever comes first in the roster. An empty roster gives a null winner.
        val winner = scoreboard.firstOrNull()?.score?.let { top ->
            scoreboard.filter { it.score == top }.map { it.player }.firstOrNull()
        }
        return GameResult("impostor", winner, emptyMap(), scoreboard.map { GameResult.ScoreLine(it.player.id, it.score) })
    }

    /** Players from the initial roster who haven't dropped. */
    private fun snapshotActiveVoters(): List<Player> =
        initialRoster.filter { it.id !in dropped }

    /** Push the current submitted-vote count into the in-flight [ScreenState.VotingPhase].
     *  No-op if we're not in a voting phase. */
    private fun publishVotedCountLocked(count: Int) {
        // The caller must hold voteLock, because the active voter list reads dropped.
        _screen.update { current ->
            if (current is ScreenState.VotingPhase) {
                // Refresh the voter list as well, leaving out dropped players.
                val active = snapshotActiveVoters()
                current.copy(
                    count = count,
                    voters = active.map { v ->
                        VoterBrief(v.id, v.name, v.colorIndex, v.avatarUrl)
                    },
                )
            } else current
        }
    }

    /**
     * Snapshot of per-player scores + dropped flag, sorted by score
     * descending. The dropped set is copied under [voteLock].
     */
    private suspend fun scoreboardEntries(): List<ScoreEntry> {
        // The dropped set is copied under the lock and read afterwards, so the lock is never held
        // across the sort.
        val drops = voteLock.withLock { dropped.toSet() }
        // Dropped players stay listed with their score. A player with no entry in scores counts as
        // 0, and the stable sort keeps ties in roster order.
        return initialRoster.map { p -> ScoreEntry(p, scores[p.id] ?: 0, isDropped = p.id in drops) }
            .sortedByDescending { it.score }
    }
}
