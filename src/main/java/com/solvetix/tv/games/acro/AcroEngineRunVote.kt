package com.solvetix.tv.games.acro

import com.solvetix.tv.audio.Sfx

/** Reduce one vote (or a leave/rejoin redraw) in the vote stage. */
private suspend fun AcroEngine.vote(
    ev: AcroEvent, entries: List<AcroEngine.Entry>, roundNo: Int, voteEnds: Long,
    votes: LinkedHashMap<String, String>, env: AcroEnv, rounds: Int, letters: String,
) {
    when (ev) {
        is AcroEvent.Vote -> {
            val target = entries.firstOrNull { it.id == ev.id }
            // A vote for an unknown entry or the voter's own entry is ignored, as is a second vote
            // from the same player.
            if (ev.roundNo == roundNo && ev.at <= voteEnds && ev.playerId !in gone && ev.playerId !in votes &&
                target != null && target.author.id != ev.playerId
            ) {
                // Keyed by voter, so each player holds at most one vote.
                votes[ev.playerId] = target.id
                env.send(ev.playerId, AcroPayload.Voted(roundNo, target.id))
                env.sfx(Sfx.Sound.POP, 1f)
                runShowVote(env, roundNo, rounds, letters, entries, votes, voteEnds, this)
            }
        }
        is AcroEvent.Left, is AcroEvent.Rejoined -> runShowVote(env, roundNo, rounds, letters, entries, votes, voteEnds, this)
        else -> Unit
    }
}
