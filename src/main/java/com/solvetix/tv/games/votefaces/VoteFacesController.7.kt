package com.solvetix.tv.games.votefaces

import com.solvetix.tv.game.GameResult
import com.solvetix.tv.game.SubgameContext
import com.solvetix.tv.game.SubgameController
import com.solvetix.tv.state.Player
import com.solvetix.tv.ui.FinaleTimeline
import com.solvetix.tv.ui.nightLine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonElement

class VoteFacesController(private val ctx: SubgameContext) : SubgameController {

    // Snapshots `dropped` under voteLock, then ranks every roster player by
    // score, highest first.
    private suspend fun scoreboardEntries(): List<ScoreEntry> {
        val droppedSnap: Set<String> = voteLock.withLock { dropped.toSet() }
        return initialRoster
            .map { p ->
                ScoreEntry(
                    player = p,
                    score = scores[p.id] ?: 0,
                    titles = titles[p.id]?.toList() ?: emptyList(),
                    disconnected = droppedSnap.contains(p.id),
                )
            }
            .sortedByDescending { it.score }
    }

    private fun snapshotActiveVoters(): List<Player> {
        // Reads `dropped` without taking voteLock.
        return initialRoster.filter { !dropped.contains(it.id) }
    }

    private fun publishVotedCountLocked(count: Int) {
        // Caller holds voteLock. Just rebuild the screen state
        // with the new voted count and publish.
        _screen.update { s ->
            if (s is ScreenState.VotingPhase) {
                // The caller holds voteLock, so this unlocked read of `dropped` sees a settled
                // set. `update` may rerun this lambda under contention, and the active list is
                // rebuilt on each try.
                val active = snapshotActiveVoters()
                s.copy(
                    votedCount = count,
                    voters = active.map {
                        VoterBrief(
                            playerId = it.id, name = it.name,
                            colorIndex = it.colorIndex, avatarUrl = it.avatarUrl,
                        )
                    },
                )
            } else s
        }
    }

    // ---- Outro ----

    /**
     * Builds the finale story from the final scores, publishes the final
     * screen, sends each player their `VoteFacesPayload.Outro` through the
     * outro reveal, then holds so players can read it.
     */
    private suspend fun runOutroPhase() {
        outroReveal.begin(FinaleTimeline(initialRoster.size).winnerAt)
        val sorted = scoreboardEntries()
        val maxScore = sorted.firstOrNull()?.score ?: 0
        // Every player tied at the top is a winner. With B=5, C=5 both win and the night line
        // stays null. An empty roster gives maxScore 0 and no winners.
        val winners = sorted.filter { it.score == maxScore }.map { it.player }
        val endscreen = voteFacesStory(
            roster = initialRoster,
            finalScore = sorted.map { it.player to it.score },
            scoreHistory = scoreHistory,
            rounds = storyRounds,
            drinking = ctx.drinking,
        )
        // The night line is only set when there is exactly one winner.
        val storyForAll = endscreen.copy(
            night = winners.singleOrNull()?.let {
                nightLine(it.id, it.name, ctx.tonight)
            },
        )
        val message = ScreenState.FinalPhase(
            winners = winners,
            scores = sorted,
            story = storyForAll,
        )
        // One outro payload per roster player, carrying that player's award.
        val playerOutros: MutableMap<String, JsonElement> = mutableMapOf()
        for (p in initialRoster) {
            val award = storyForAll.awards.firstOrNull { it.playerId == p.id }
            val playerOutro = VoteFacesPayload.Outro(
                winners = winners.map { it.id },
                outroLines = titles.mapValues { (_, lines) -> lines.toList() },
                playerNames = initialRoster.associate { it.id to it.name },
                how = endscreen.how,
                awardTitle = award?.title,
                awardDetail = award?.detail,
                drinking = ctx.drinking,
                finalScores = sorted.map {
                    VfScoreLine(playerId = it.player.id, score = it.score)
                },
            )
            playerOutros[p.id] = wireJson.encodeToJsonElement(
                VoteFacesPayload.serializer(), playerOutro,
            )
        }
        // The per-player payloads are stored before the final screen is published or anything is
        // sent.
        outroPhones = playerOutros
        screenNo.incrementAndGet()
        _screen.value = message
        // Send each player's outro payload, wrapped by the outro reveal.
        for ((playerId, payload) in playerOutros) {
            val env = outroReveal.message(payload)
            ctx.sendTo(toPlayerId = playerId, env = env)
        }
        // Give players a beat to read it.
        ctx.pause(15_000L)
    }

    private suspend fun buildResult(): GameResult {
        val sorted = scoreboardEntries()
        val maxScore = sorted.firstOrNull()?.score ?: 0
        val winners = sorted.filter { it.score == maxScore }
        // Single winner slot: on a tie, the first tied player in ranking
        // order is reported.
        val winner = winners.firstOrNull()?.player
        return GameResult(
            "votefaces",
            winner,
            titles.mapValues { it.value.toList() },
            sorted.map {
                GameResult.ScoreLine(playerId = it.player.id, score = it.score)
            },
        )
    }

    private suspend fun broadcastPrompt(round: RoundState, voters: List<VoterBrief>) {
        broadcastPhone(
            wireJson.encodeToJsonElement(
                VoteFacesPayload.serializer(),
                VoteFacesPayload.PromptRound(
                    round.roundNo,
                    roundCount,
                    round.prompt.question,
                    voters,
                ),
            ),
        )
    }

}
