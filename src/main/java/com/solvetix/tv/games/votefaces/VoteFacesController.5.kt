package com.solvetix.tv.games.votefaces

import com.solvetix.tv.game.SubgameContext
import com.solvetix.tv.game.SubgameController
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.random.Random

class VoteFacesController(private val ctx: SubgameContext) : SubgameController {

    private val _screen = MutableStateFlow<ScreenState>(ScreenState.Intro(
        rules = "A random panel of AI 'players' is shown. Everyone votes (tap a panelist's icon) for the person the panel says wrote it. The most votes wins the round.",
        header = "Vote Faces",
        subheader = "Tap panelists on the shared screen friends look at",
    ))

    // Seeds the deterministic backfill of missing votes.
    private val backfillSeed: Long = Random.nextLong()

    private val voteLock = Mutex()

    private val roundCount = 3

    enum class Phase {
        PROMPT,
        VOTING,
        LOCKING,
        REVEAL,
        TALLY,
    }

    private suspend fun runVotingPhase(round: RoundState) {
        voteLock.withLock {
            round.phase = Phase.VOTING
            round.deadlineMs = ctx.nowMillis() + 15_000L
            val briefs = snapshotActiveVoters().map {
                VoterBrief(playerId = it.id, name = it.name, colorIndex = it.colorIndex, avatarUrl = it.avatarUrl)
            }
            _screen.value = ScreenState.VotingPhase(
                roundNo = round.roundNo,
                roundCount = roundCount,
                question = round.prompt.question,
                voters = briefs,
                votesGathered = round.votes.size,
                secondsLeft = 15,
            )
            broadcastPrompt(round, briefs)
        }
        // Per-second countdown ticks; bail as soon as every participant has voted
        // or fewer than two participants remain.
        var lastShown = -1
        while (true) {
            val remaining = round.deadlineMs - ctx.nowMillis()
            if (remaining <= 0L) break
            // Rounds up to whole seconds: 14_001 ms left shows 15, and 1 ms shows 1.
            val secs = ((remaining + 999L) / 1000L).toInt()
            val allDone = voteLock.withLock {
                val ids = snapshotActiveVoters().map { it.id }.toSet()
                ids.size < 2 || ids.all { it in round.votes.keys }
            }
            _screen.update { s ->
                if (s is ScreenState.VotingPhase) s.copy(secondsLeft = secs) else s
            }
            // The loop polls every 250 ms, so this sends about one tick per displayed second.
            if (secs != lastShown) {
                broadcastPhone(
                    wireJson.encodeToJsonElement(
                        VoteFacesPayload.serializer(),
                        VoteFacesPayload.VoteTick(secsLeft = secs),
                    )
                )
                lastShown = secs
            }
            if (allDone) break
            ctx.pause(250)
        }
    }

    private suspend fun runLockingPhase(round: RoundState) {
        voteLock.withLock {
            round.phase = Phase.LOCKING
            _screen.update { s ->
                if (s is ScreenState.VotingPhase) s.copy(secondsLeft = 0) else s
            }
            broadcastPhone(
                wireJson.encodeToJsonElement(
                    VoteFacesPayload.serializer(),
                    VoteFacesPayload.VotesLocked(),
                )
            )
        }
        // The pause runs after the lock is released, so voteLock is not held for these three
        // seconds.
        ctx.pause(3_000L)
    }

    private suspend fun fillMissingVotes(round: RoundState) {
        voteLock.withLock {
            // Freeze the real votes before backfill.
            round.realVotes = round.votes.toMap()

            val participantIds = snapshotActiveVoters().map { it.id }
            val allIds = participantIds.toSet()
            // Seed mixes the per-controller seed with round number and question, so the same round
            // and prompt always backfill the same picks. For round 2 the mixed value is
            // backfillSeed xor (2000 + question hash).
            val rng = Random(backfillSeed xor (round.roundNo.toLong() * 1000L + round.prompt.question.hashCode()))
            for (pid in participantIds) {
                if (pid in round.votes) continue
                // Nobody is assigned their own vote. A lone participant has no candidates and
                // stays without a vote.
                val candidates = (allIds - pid).toList()
                if (candidates.isEmpty()) continue
                val pick = candidates.random(rng)
                round.votes[pid] = pick
            }
        }
    }

}
