package com.solvetix.tv.games.blankies

import com.solvetix.tv.game.SubgameContext
import com.solvetix.tv.game.SubgameController
import com.solvetix.tv.state.Player
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class BlankiesController(private val ctx: SubgameContext) : SubgameController {

    private val _screen = MutableStateFlow<ScreenState>(ScreenState.Setup)
    private val roundLock = Mutex()

    // The whole game's prompts; their count is the number of rounds.
    private var promptsForGame: List<String> = emptyList()

    private enum class Phase {
        SUBMIT,
        FROZEN,
        VOTE,
        REVEAL,
    }

    // Runs the vote phase of a round: opens voting for each active player, then
    // ticks the countdown and updates the screen until every voter has answered
    // or the deadline passes.
    private suspend fun runVotePhase(round: RoundState, ballot: List<BallotLine>) {
        val voteDeadlineMs = 20_000L

        // Matches the 20-second deadline, so the first push happens only when the count drops to
        // 19.
        var lastSec = 20
        var voters: List<Player>
        roundLock.withLock {
            round.phase = Phase.VOTE
            round.deadlineMs = ctx.nowMillis() + voteDeadlineMs
            round.lastSecondsLeft = lastSec
            // Voters = every still-connected player.
            voters = snapshotActiveRoster()
            _screen.value = ScreenState.Vote(
                roundNo = round.roundNo,
                totalRounds = promptsForGame.size,
                prompt = round.prompt,
                entries = ballot.map { VoteLine(entryId = it.entryId, answer = it.text) },
                votedCount = 0,
                totalVoters = voters.size,
                secondsLeft = lastSec,
            )
        }

        // Send the ballot to each voter, marking their own entry.
        val ballotEntries = ballot.map { BlankiesPayload.BallotEntry(entryId = it.entryId, answer = it.text) }
        for (p in voters) {
            roundLock.withLock {
                // Null when this voter has no entry on the ballot.
                val ownEntryId = ballot.firstOrNull { it.authorId == p.id }?.entryId
                // The opened set makes VoteOpen go out at most once per player in this phase, and
                // nothing is sent once the phase has moved on.
                if (round.phase == Phase.VOTE && round.opened.add(Phase.VOTE to p.id)) {
                    ctx.sendTo(p.id, wireJson.encodeToJsonElement(BlankiesPayload.serializer(),
                        BlankiesPayload.VoteOpen(
                            roundNo = round.roundNo,
                            prompt = round.prompt,
                            secondsLeft = lastSec,
                            ballot = ballotEntries,
                            ownEntryId = ownEntryId,
                        )))
                }
            }
        }

        // Tick until everyone is in or the deadline passes.
        while (true) {
            val remainingMs = round.deadlineMs - ctx.nowMillis()
            if (remainingMs <= 0L) break
            // Rounds up, so 1,001 ms left shows 2 seconds and 1,000 ms shows 1; the display
            // reaches 0 only at the deadline.
            val secondsLeft = ((remainingMs + 999) / 1000).toInt()

            // Captured under the lock so the sends below happen outside it.
            val tickTargets: Map<String, Boolean>
            val allVoted: Boolean
            val tickCount: Int
            roundLock.withLock {
                round.lastSecondsLeft = secondsLeft
                // The roster is re-read on every tick.
                val roster = snapshotActiveRoster()
                // A player can vote when the ballot holds an entry that isn't theirs.
                val canVote = roster.map { it.id }.toSet()
                    .filter { voterId -> ballot.any { it.authorId != voterId } }
                    .toSet()
                // Votes from players who left, or who have only their own entry on the ballot, are
                // not counted.
                tickCount = round.votes.keys.count { it in canVote }
                // With no one able to vote this stays false, so the round runs until the deadline.
                allVoted = canVote.isNotEmpty() && canVote.all { it in round.votes.keys }
                tickTargets = roster.associate { it.id to round.votes.containsKey(it.id) }
            }

            // Avoid spamming identical state — only push when the second rolls over.
            if (secondsLeft != lastSec) {
                while (true) {
                    val cur = _screen.value
                    val next = if (cur is ScreenState.Vote) {
                        cur.copy(votedCount = tickCount, secondsLeft = secondsLeft)
                    } else cur
                    // If the screen is no longer Vote, it is written back unchanged rather than
                    // overwritten.
                    if (_screen.compareAndSet(cur, next)) break
                }
                lastSec = secondsLeft
                // Ticks go to every connected player, including those who cannot vote.
                for ((voterId, hasVoted) in tickTargets) {
                    ctx.sendTo(voterId, wireJson.encodeToJsonElement(BlankiesPayload.serializer(),
                        BlankiesPayload.VoteTick(
                            roundNo = round.roundNo,
                            secondsLeft = secondsLeft,
                            hasVoted = hasVoted,
                        )))
                }
            }
            if (allVoted) break
            ctx.pause(200L)
        }
    }

}
