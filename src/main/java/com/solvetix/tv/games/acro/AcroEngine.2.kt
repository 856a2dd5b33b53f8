package com.solvetix.tv.games.acro

import com.solvetix.tv.audio.Sfx.Sound
import com.solvetix.tv.state.Player
import com.solvetix.tv.ui.FinaleTimeline
import com.solvetix.tv.ui.RevealPacing
import kotlin.math.min

/**
 * The acronym game loop.
 *
 * Each round, every player writes a phrase fitting the round's letters,
 * then votes on the shuffled phrases. Each vote is worth 2 points, and the
 * most-voted phrases (or a lone phrase) take a 3-point bonus.
 *
 * Time only comes from [AcroEnv.now] and [AcroEnv.sleep].
 */
class AcroEngine {

    /** Running score per player id. */
    private val scores = mutableMapOf<String, Int>()

    /** Ids of players who left and haven't rejoined. */
    private val gone = mutableSetOf<String>()

    /**
     * Re-sends the current phase to one player, e.g. when they rejoin.
     * Replaced at every phase change; the default does nothing.
     */
    private var catchUp: suspend (String) -> Unit = {}

    /** Snapshot of the current scores. */
    fun scores(): Map<String, Int> = scores.toMap()

    /**
     * Waits until [until], draining up to 64 queued events per pass: tracks
     * players leaving and rejoining, then hands every event to [on].
     * Returns early once [tick] reports true.
     */
    private suspend fun wait(
        env: AcroEnv,
        until: Long,
        tick: suspend () -> Boolean = { false },
        on: suspend (AcroEvent) -> Unit = {},
    ) {
        // Each pass drains at most 64 queued events, then runs tick and sleeps at most 100 ms. A
        // burst of events can't hold off the deadline, and countdowns refresh about ten times a
        // second.
        while (true) {
            var drained = 0
            while (drained++ < 64) {
                val event = env.events.tryReceive().getOrNull() ?: break
                // Presence is updated before [on] runs, so handlers see the new state of gone. A
                // rejoining player also gets the current phase through catchUp first.
                if (event is AcroEvent.Left) {
                    gone.add(event.playerId)
                } else if (event is AcroEvent.Rejoined) {
                    gone.remove(event.playerId)
                    catchUp(event.playerId)
                }
                on(event)
            }
            // tick is checked before the deadline. If [until] has already passed, one drain pass
            // and one tick still happen.
            if (tick()) return
            val left = until - env.now()
            if (left <= 0L) return
            env.sleep(min(100L, left))
        }
    }

    suspend fun run(env: AcroEnv) {
        fun active(): List<Player> = env.players.filter { it.id !in gone }

        // Whole seconds left until [until], rounded up, never negative.
        fun secs(until: Long): Int = ((until - env.now() + 999) / 1000).toInt().coerceAtLeast(0)

        fun showWrite(round: Int, total: Int, letters: String, writes: LinkedHashMap<String, String>, until: Long) {
            env.show(AcroScreen.Write(round, total, letters, active(), writes.keys.toSet(), secs(until)))
        }

        fun showVote(
            round: Int,
            total: Int,
            letters: String,
            entries: List<Entry>,
            votes: LinkedHashMap<String, String>,
            until: Long,
        ) {
            env.show(
                AcroScreen.Vote(
                    round,
                    total,
                    letters,
                    entries.map { it.text },
                    votes.keys.count { it !in gone },
                    active().size,
                    secs(until),
                )
            )
        }

        // Every starting player keeps a score entry, even after leaving, so the final board lists
        // them all.
        for (player in env.players) scores[player.id] = 0
        val total = env.plan.size
        val scoreHistory = mutableListOf<Map<String, Int>>()
        val story = mutableListOf<AcroRoundStory>()
        val byId = env.players.associateBy { it.id }

        env.show(AcroScreen.Intro)
        wait(env, env.now() + 4_500L)

        for ((roundIdx, weight) in env.plan.withIndex()) {
            val round = roundIdx + 1
            if (active().size < 2) break // fewer than two players left
            val letters = acroLetters(weight, env.rng)

            // --- Write: playerId -> phrase, in submission order. ---
            val writes = linkedMapOf<String, String>()
            val writeUntil = env.now() + 60_000L
            val tellWrite: suspend (String) -> Unit = { id ->
                env.send(id, AcroPayload.Write(round, total, letters, secs(writeUntil), id in writes))
            }
            // catchUp is replaced at every phase change, so a rejoining player always gets the
            // phase now running, never an earlier one.
            catchUp = tellWrite
            // secs rounds up, so 1,001 ms left shows as 2. The screen is redrawn only when that
            // whole-second count changes.
            var shownSecs = secs(writeUntil)
            showWrite(round, total, letters, writes, writeUntil)
            env.sfx(Sound.WHOOSH, 1f)
            for (p in active()) catchUp(p.id)
            wait(
                env, writeUntil,
                tick = {
                    val left = secs(writeUntil)
                    if (left != shownSecs) {
                        shownSecs = left
                        showWrite(round, total, letters, writes, writeUntil)
                    }
                    active().all { it.id in writes }
                },
                on = { event ->
                    if (event is AcroEvent.Wrote && event.round == round && event.playerId !in gone) {
                        // A second submission replaces the text but keeps the player's first
                        // position in the map.
                        writes[event.playerId] = event.text
                        showWrite(round, total, letters, writes, writeUntil)
                        // The prompt is re-sent so the player's device shows their phrase as
                        // submitted.
                        catchUp(event.playerId)
                    }
                },
            )

            // --- Only phrases whose author is still here make it to the ballot. ---
            val entries = writes.entries.filter { it.key !in gone }
                .shuffled(env.rng)
                .mapIndexed { i, (playerId, text) ->
                    Entry("e$round-$i", byId.getValue(playerId), text)
                }

            // This is empty when no player who is still here wrote, even if players who left did.
            if (entries.isEmpty()) {
                // Nobody wrote anything: record an empty round and move on.
                scoreHistory.add(scores.toMap())
                story.add(AcroRoundStory(letters, emptyList(), null))
                env.show(AcroScreen.Empty(round, total, letters))
                val tellNothing: suspend (String) -> Unit = { id ->
                    env.send(id, AcroPayload.Nothing(round))
                }
                catchUp = tellNothing
                for (p in active()) catchUp(p.id)
                env.sfx(Sound.WOMP, 1f)
                wait(env, env.now() + 3_500L)
                continue
            }

            // --- Vote: you can't vote for yourself. A lone entry skips
            // voting and wins by default. ---
            val votes = linkedMapOf<String, String>() // voterId -> entryId
            // With one entry there is no vote. votes stays empty, and the lone entry still gets
            // the 3-point bonus below.
            if (entries.size > 1) {
                val voteUntil = env.now() + 30_000L
                val decks = entries.map { AcroPayload.Entry(id = it.id, text = it.text) }
                val tellVote: suspend (String) -> Unit = { id ->
                    env.send(
                        id,
                        AcroPayload.Vote(
                            round,
                            total,
                            letters,
                            secs(voteUntil),
                            decks,
                            entries.firstOrNull { it.author.id == id }?.id,
                            votes[id],
                        ),
                    )
                }
                catchUp = tellVote
                shownSecs = secs(voteUntil)
                showVote(round, total, letters, entries, votes, voteUntil)
                for (p in active()) catchUp(p.id)
                wait(
                    env, voteUntil,
                    tick = {
                        val left = secs(voteUntil)
                        if (left != shownSecs) {
                            shownSecs = left
                            showVote(round, total, letters, entries, votes, voteUntil)
                        }
                        active().all { it.id in votes }
                    },
                    on = { event ->
                        if (event is AcroEvent.Voted && event.round == round && event.playerId !in gone) {
                            val entry = entries.firstOrNull { it.id == event.entryId }
                            // Votes for an unknown entry or for one's own entry are ignored. A
                            // later valid vote replaces the earlier choice.
                            if (entry != null && entry.author.id != event.playerId) {
                                votes[event.playerId] = entry.id
                                showVote(round, total, letters, entries, votes, voteUntil)
                                catchUp(event.playerId)
                            }
                        }
                    },
                )
            }

            // --- Score: 2 points per vote; the most-voted entries (ties
            // included) take a 3-point bonus, unless nobody voted. ---
            val tellClosed: suspend (String) -> Unit = { id ->
                env.send(id, AcroPayload.Closed(round))
            }
            catchUp = tellClosed
            for (p in active()) catchUp(p.id)
            // Votes from players who left after voting still count here.
            val voteCount = entries.associate { it.id to votes.values.count { v -> v == it.id } }
            // This is 0 when nobody voted, so no bonus goes out unless there is a lone entry.
            // Example: votes 3, 3, 1 give 9, 9 and 2 points.
            val topCount = voteCount.values.maxOrNull() ?: 0
            val preview = entries.map { e ->
                val n = voteCount.getValue(e.id)
                AcroScreen.Line(
                    author = e.author,
                    text = e.text,
                    votes = n,
                    points = n * 2 +
                        if (entries.size == 1 || (topCount > 0 && n == topCount)) 3 else 0,
                    winner = entries.size == 1 || (topCount > 0 && n == topCount),
                )
            }.sortedByDescending { it.points }

            // --- Reveal: show the lines one at a time. ---
            var reveal = AcroScreen.Reveal(round, total, letters, preview, revealed = 0)
            env.show(reveal)
            wait(env, env.now() + 900)
            // The beat is never shorter than 300 ms.
            val beat = RevealPacing.stepMs(preview.size).coerceAtLeast(300L)
            // revealed only reaches size - 1 here. The top line is shown after the drumroll. POP
            // pitch rises with each line, for example 0.92 for i = 1.
            for (i in 1 until preview.size) {
                reveal = reveal.copy(revealed = i)
                env.show(reveal)
                env.sfx(Sound.POP, 0.85f + 0.07f * i)
                wait(env, env.now() + beat)
            }
            env.drumroll(true)
            // finally stops the drumroll even if the wait is cancelled or throws.
            try {
                wait(env, env.now() + 1_500L)
            } finally {
                env.drumroll(false)
            }
            // Scores are added only after the reveal, so tellReveal sends the updated totals.
            for (line in preview) {
                scores[line.author.id] = (scores[line.author.id] ?: 0) + line.points
            }
            scoreHistory.add(scores.toMap())
            // The third field is the first player to submit this round, even if they later left.
            story.add(AcroRoundStory(letters, preview.toList(), writes.keys.firstOrNull()))

            // --- Dwell: hold the full board before the next round. ---
            env.show(reveal.copy(revealed = preview.size))
            // No line is a winner only when there were several entries and no votes.
            env.sfx(if (preview.any { it.winner }) Sound.REVEAL else Sound.WOMP, 1f)
            val payload = preview.map {
                AcroPayload.Line(it.author.id, it.text, it.votes, it.winner, it.author.name)
            }
            val tellReveal: suspend (String) -> Unit = { id ->
                env.send(
                    id,
                    AcroPayload.Reveal(
                        round,
                        letters,
                        payload,
                        preview.firstOrNull { it.author.id == id }?.points ?: 0,
                        scores[id] ?: 0,
                    ),
                )
            }
            catchUp = tellReveal
            for (p in active()) catchUp(p.id)
            wait(env, env.now() + 7_000L)
        }

        // --- Outro: the final board and its story. ---
        val board = env.players.map { AcroScreen.BoardLine(it, scores[it.id] ?: 0) }
            .sortedByDescending { it.score }
        val finale = acroStory(
            env.players.map { it to (scores[it.id] ?: 0) },
            scoreHistory,
            story,
            env.drinking,
            env.tonight,
        )
        env.show(AcroScreen.Outro(board, finale))
        // outroUntil is an absolute time on env's clock, sent to devices. The outro itself always
        // lasts 15 seconds.
        val outroUntil = env.now() + FinaleTimeline(board.size).winnerAt
        val tellOutro: suspend (String) -> Unit = { id ->
            env.send(id, AcroPayload.Outro(finale, board, outroUntil))
        }
        catchUp = tellOutro
        for (p in active()) catchUp(p.id)
        wait(env, env.now() + 15_000L)
    }

    private class Entry(val id: String, val author: Player, val text: String)
}
