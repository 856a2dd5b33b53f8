package com.solvetix.tv.games.votefaces

import com.solvetix.tv.audio.Sfx
import com.solvetix.tv.game.SubgameContext
import com.solvetix.tv.game.SubgameController
import com.solvetix.tv.state.Player
import com.solvetix.tv.ui.RevealPacing
import kotlin.random.Random
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class VoteFacesController(
    private val ctx: SubgameContext,
) : SubgameController {
    private val _screen: MutableStateFlow<ScreenState>
    private var initialRoster: List<Player> = emptyList()
    private val scores = mutableMapOf<String, Int>()
    private val scoreHistory = mutableListOf<Map<String, Int>>()
    private val storyRounds = mutableListOf<VfRound>()
    private val titles = mutableMapOf<String, MutableList<String>>()
    private val backfillSeed: Long
    private val voteLock = Mutex()
    private val roundCount: Int

    enum class Phase {
        PROMPT,
        VOTING,
        LOCKING,
        REVEAL,
        TALLY,
    }

    /**
     * Animates the reveal of every vote, awards the round's title to the
     * winners and broadcasts the result to the phones.
     */
    private suspend fun runRevealPhase(roundState: RoundState): RevealResult {
        // Snapshot votes + flip phase to REVEAL under the vote lock.
        val frozen = voteLock.withLock {
            // Flipping the phase and copying the votes under the same lock means any vote handled
            // after this point sees REVEAL, and nothing it does can change what is counted or
            // shown.
            roundState.phase = Phase.REVEAL
            roundState.votes.toMap()
        }

        // Everyone tied for the most votes wins.
        val tallied = frozen.values.groupingBy { it }.eachCount()
        // With no votes the tally is empty, so winners is empty: nobody scores and the title stays
        // unsuffixed.
        val maxCount = tallied.values.maxOrNull() ?: 0
        // Winners are the voted-for values, not the voters, so a tied top count makes several
        // winners.
        val winners = tallied.filterValues { it == maxCount }.keys.toList()
        // A tie gets an ×N suffix on the title.
        val title = if (winners.size > 1) {
            "${roundState.prompt.title} × ${winners.size}"
        } else {
            roundState.prompt.title
        }

        // Award +1 per round to every winner, append title per round so
        // the per-round list preserves repeats.
        for (w in winners) {
            scores[w] = (scores[w] ?: 0) + 1
            titles.getOrPut(w) { mutableListOf() }.add(title)
        }

        // Snapshot the cumulative scoreboard after this round.
        scoreHistory += scores.toMap()

        // Record the round with its tally of real votes.
        val realTally = roundState.realVotes.values
            .groupingBy { it }
            .eachCount()
        // The story keeps only realVotes, while the reveal and scoring use every frozen vote.
        storyRounds += VfRound(
            questionText = roundState.prompt.question,
            title = title,
            votes = realTally,
            votersCount = roundState.realVotes.size,
            winners = winners.toList(),
        )

        val reveal = RevealResult(frozen, winners, title)

        // Vote rows are shown in an order shuffled with a per-round seed.
        val voteRows = frozen.entries.shuffled(Random(backfillSeed xor roundState.roundNo.toLong()))
            .map { VoteReveal(it.key, it.value) }
        var reveal2 = ScreenState.RevealPhase(
            question = roundState.prompt.question,
            votes = voteRows,
            revealed = 0,
            finished = false,
            winners = reveal.winners,
            title = reveal.title,
            roster = initialRoster,
        )
        // Rows start hidden (revealed = 0) and are uncovered one per step after this 700 ms pause.
        _screen.value = reveal2
        ctx.pause(700)

        val stepMs = RevealPacing.stepMs(voteRows.size)
        // Pitch rises without a cap, for example the 11th tile plays at 0.85 + 10 × 0.07 = 1.55.
        for (i in voteRows.indices) {
            reveal2 = reveal2.copy(revealed = i + 1)
            _screen.value = reveal2
            // Every vote tile gets its own 'pop', pitched a little higher each time.
            Sfx.play(Sfx.Sound.POP, pitch = 0.85f + i * 0.07f)
            ctx.pause(stepMs)
        }
        // Hold the full vote set on screen under a drumroll for 1.5s.
        Sfx.drumroll(true)
        ctx.pause(1500)

        // Stop the drumroll, play the reveal chime and show the winning
        // title(s) for 6 seconds before moving on.
        Sfx.drumroll(false)
        Sfx.play(Sfx.Sound.REVEAL)
        _screen.value = reveal2.copy(finished = true)

        // Phones get votes in the frozen map's order, not the shuffled on-screen order.
        broadcastPhone(
            wireJson.encodeToJsonElement(
                VoteFacesPayload.serializer(),
                VoteFacesPayload.Reveal(
                    votes = reveal.votes.map { VoteReveal(it.key, it.value) },
                    winners = reveal.winners,
                    title = reveal.title,
                    roster = initialRoster.associate { it.id to it.name },
                ),
            )
        )
        ctx.pause(6_000)

        return reveal
    }

    private suspend fun runTallyPhase(roundState: RoundState, reveal: RevealResult) {
        // The phase changes under the same lock that guards the votes.
        voteLock.withLock { roundState.phase = Phase.TALLY }
        val entries = scoreboardEntries()
        _screen.value = ScreenState.TallyPhase(
            roundNo = roundState.roundNo,
            roundCount = roundCount,
            entries = entries,
            winners = reveal.winners,
            title = reveal.title,
        )
        broadcastPhone(
            wireJson.encodeToJsonElement(
                VoteFacesPayload.serializer(),
                VoteFacesPayload.Tally(
                    scores = entries.map {
                        TallyEntry(playerId = it.player.id, score = it.score, titles = it.titles)
                    },
                ),
            )
        )
        ctx.pause(5_000)
    }
}
