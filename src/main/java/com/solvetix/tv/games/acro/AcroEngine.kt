package com.solvetix.tv.games.acro

import com.solvetix.tv.audio.Sfx
import com.solvetix.tv.audio.Sfx.Sound
import com.solvetix.tv.state.Player
import com.solvetix.tv.ui.FinaleStory
import com.solvetix.tv.ui.FinaleTimeline
import com.solvetix.tv.ui.RevealPacing
import kotlin.jvm.internal.Ref
import kotlin.math.min
import kotlin.random.Random

const val ACRO_WRITE_MS = 60_000L
const val ACRO_VOTE_MS = 30_000L
const val ACRO_REVEAL_MS = 7_000L
const val ACRO_EMPTY_MS = 3_500L
const val ACRO_POINTS_PER_VOTE = 2
const val ACRO_WINNER_BONUS = 3
const val ACRO_INTRO_MS = 4_500L
const val ACRO_OUTRO_MS = 15_000L
const val ACRO_MAX_LEN = 80

val ACRO_ROUND_CHOICES = listOf(5, 10, 15)

/**
 * Letter count per round: 3 in the first third of the run, rising to 5 in
 * the last.
 */
fun acroPlan(rounds: Int): List<Int> =
    List(rounds) { r -> minOf(r * 3 / rounds, 2) + 3 }

/** A random word-initial letter set, never more than two of any one letter. */
fun acroLetters(count: Int, rng: Random): String = buildString {
    // Count must not exceed twice the number of distinct pool letters, or this never ends.
    while (length < count) {
        val c = ACRO_POOL[rng.nextInt(ACRO_POOL.length)]
        // A third copy of a letter is dropped and redrawn, keeping the two-per-letter cap.
        if (count { it == c } < 2) append(c)
    }
}

/**
 * A title fits the letters only when it has exactly one word per letter, in
 * order, each word's first letter or number matching its letter regardless of
 * case. A null result means the title does not fit.
 */
fun acroFit(letters: String, raw: String): String? {
    // Any whitespace or separator run becomes one space, so split never yields empty words and the
    // length check sees the collapsed text.
    val text = ACRO_SPACE.replace(raw, " ").trim()
    if (text.isEmpty() || text.length > ACRO_MAX_LEN) return null

    val words = text.split(' ')
    if (words.size != letters.length) return null

    words.forEachIndexed { i, word ->
        val first = word.codePoints().filter { isLetterOrNumber(it) }.findFirst()
        // A word with no letter or number, such as bare punctuation, fails the fit.
        if (!first.isPresent) return null
        if (Character.toLowerCase(Character.toUpperCase(first.asInt)) != Character.toLowerCase(letters[i].code)) {
            return null
        }
    }
    // Returns the collapsed text, not the raw input.
    return text
}

/** Letters, plus decimal digits, letter numbers and other numbers. */
private fun isLetterOrNumber(codePoint: Int): Boolean {
    if (Character.isLetter(codePoint)) return true
    val type = Character.getType(codePoint).toByte()
    return type == Character.DECIMAL_DIGIT_NUMBER ||
        type == Character.LETTER_NUMBER ||
        type == Character.OTHER_NUMBER
}

/**
 * Repeats weight the draw, so letters listed more often come up more often.
 */
private const val ACRO_POOL = "TTTTAAAASSSSCCCCMMMMBBBBPPPPDDDDFFFHHHHIIIIWWWWLLLRRREEENNNOOOGGGUUJKVY"
private val ACRO_SPACE = Regex("[\\s\\p{Z}]+")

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
    internal val scores = mutableMapOf<String, Int>()

    /** Ids of players who left and haven't rejoined. */
    internal val gone = mutableSetOf<String>()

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
        fun active(): List<Player> = runActive(env, this)

        // Whole seconds left until [until], rounded up, never negative.
        fun secs(until: Long): Int = runSecs(env, until)

        // Every starting player keeps a score entry, even after leaving, so the final board lists
        // them all.
        for (player in env.players) scores[player.id] = 0
        val total = env.plan.size
        val scoreHistory = mutableListOf<Map<String, Int>>()
        val story = mutableListOf<AcroRoundStory>()
        val byId = env.players.associateBy { it.id }

        env.show(AcroScreen.Intro)
        wait(env, env.now() + ACRO_INTRO_MS)

        for ((roundIdx, weight) in env.plan.withIndex()) {
            val round = roundIdx + 1
            if (active().size < 2) break // fewer than two players left
            val letters = acroLetters(weight, env.rng)

            // --- Write: playerId -> phrase, in submission order. ---
            val writes = linkedMapOf<String, String>()
            val writeUntil = env.now() + ACRO_WRITE_MS
            // catchUp is replaced at every phase change, so a rejoining player always gets the
            // phase now running, never an earlier one.
            catchUp = { id -> tellWrite(env, round, total, letters, writeUntil, writes, ::secs, id) }
            // secs rounds up, so 1,001 ms left shows as 2. The screen is redrawn only when that
            // whole-second count changes.
            val shownSecs = Ref.IntRef()
            shownSecs.element = secs(writeUntil)
            runShowWrite(env, round, total, letters, writes, writeUntil, this)
            env.sfx(Sound.WHOOSH, 1f)
            for (p in active()) catchUp(p.id)
            wait(
                env, writeUntil,
                tick = { writeDone(writeUntil, shownSecs, env, round, total, letters, writes) },
                on = { event -> submit(event, round, total, writeUntil, letters, writes, env) },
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
                catchUp = { id -> tellNothing(id, env, round) }
                for (p in active()) catchUp(p.id)
                env.sfx(Sound.WOMP, 1f)
                wait(env, env.now() + ACRO_EMPTY_MS)
                continue
            }

            // --- Vote: you can't vote for yourself. A lone entry skips
            // voting and wins by default. ---
            val votes = linkedMapOf<String, String>() // voterId -> entryId
            // With one entry there is no vote. votes stays empty, and the lone entry still gets
            // the 3-point bonus below.
            if (entries.size > 1) {
                val voteUntil = env.now() + ACRO_VOTE_MS
                val decks = entries.map { AcroPayload.Entry(id = it.id, text = it.text) }
                catchUp = { id -> tellVote(env, round, total, letters, voteUntil, decks, entries, votes, ::secs, id) }
                shownSecs.element = secs(voteUntil)
                runShowVote(env, round, total, letters, entries, votes, voteUntil, this)
                for (p in active()) catchUp(p.id)
                wait(
                    env, voteUntil,
                    tick = { voteDone(voteUntil, shownSecs, env, round, total, letters, entries, votes) },
                    on = { event -> vote(event, entries, round, voteUntil, votes, env, total, letters) },
                )
            }

            // --- Score: 2 points per vote; the most-voted entries (ties
            // included) take a 3-point bonus, unless nobody voted. ---
            catchUp = { id -> tellClosed(id, env, round) }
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
                    points = n * ACRO_POINTS_PER_VOTE +
                        if (entries.size == 1 || (topCount > 0 && n == topCount)) ACRO_WINNER_BONUS else 0,
                    winner = entries.size == 1 || (topCount > 0 && n == topCount),
                )
            }.sortedWith(sortedByVotesDescending)

            // --- Reveal: show the lines one at a time. ---
            var reveal = AcroScreen.Reveal(round, total, letters, preview, shown = 0)
            env.show(reveal)
            wait(env, env.now() + 900)
            // The beat is never shorter than 300 ms.
            val beat = RevealPacing.stepMs(preview.size).coerceAtLeast(300L)
            // revealed only reaches size - 1 here. The top line is shown after the drumroll. POP
            // pitch rises with each line, for example 0.92 for i = 1.
            for (i in 1 until preview.size) {
                reveal = reveal.copy(shown = i)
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
            env.show(reveal.copy(shown = preview.size))
            // No line is a winner only when there were several entries and no votes.
            env.sfx(if (preview.any { it.winner }) Sound.REVEAL else Sound.WOMP, 1f)
            val payload = preview.map {
                AcroPayload.Line(it.author.id, it.text, it.votes, it.winner, it.author.name)
            }
            catchUp = { id -> tellReveal(env, round, letters, payload, preview, this, id) }
            for (p in active()) catchUp(p.id)
            wait(env, env.now() + ACRO_REVEAL_MS)
        }

        // --- Outro: the final board and its story. ---
        val board = env.players.map { AcroScreen.BoardLine(it, scores[it.id] ?: 0) }
            .sortedWith(sortedByScoreDescending)
        val finale = acroStory(
            env.players.map { it to (scores[it.id] ?: 0) },
            scoreHistory,
            story,
            env.drinking,
            env.tonight,
        )
        env.show(AcroScreen.Outro(board, finale))
        // outroUntil is an absolute time on env's clock; devices get the ms left until it. The
        // outro itself always lasts 15 seconds.
        val outroUntil = env.now() + FinaleTimeline(board.size).winnerAt
        catchUp = { id -> tellOutro(env, finale, board, outroUntil, id) }
        for (p in active()) catchUp(p.id)
        wait(env, env.now() + ACRO_OUTRO_MS)
    }

    internal class Entry(val id: String, val author: Player, val text: String)
}

/** The players not in [AcroEngine.gone]. */
private fun runActive(env: AcroEnv, engine: AcroEngine): List<Player> = env.players.filter { it.id !in engine.gone }

/** Whole seconds left until [until], rounded up, never negative. */
private fun runSecs(env: AcroEnv, until: Long): Int = ((until - env.now() + 999) / 1000).toInt().coerceAtLeast(0)

private fun runShowWrite(
    env: AcroEnv, roundNo: Int, rounds: Int, letters: String,
    texts: LinkedHashMap<String, String>, writeEnds: Long, engine: AcroEngine,
) {
    env.show(AcroScreen.Write(roundNo, rounds, letters, runActive(env, engine), texts.keys.toSet(), runSecs(env, writeEnds)))
}

private fun runShowVote(
    env: AcroEnv, roundNo: Int, rounds: Int, letters: String, entries: List<AcroEngine.Entry>,
    votes: LinkedHashMap<String, String>, voteEnds: Long, engine: AcroEngine,
) {
    env.show(
        AcroScreen.Vote(
            roundNo,
            rounds,
            letters,
            entries.map { it.text },
            votes.keys.count { it !in engine.gone },
            runActive(env, engine).size,
            runSecs(env, voteEnds),
        )
    )
}

/** Reduce one submission (or a leave/rejoin redraw) in the write stage. */
private suspend fun AcroEngine.submit(
    ev: AcroEvent, roundNo: Int, rounds: Int, writeEnds: Long,
    letters: String, texts: LinkedHashMap<String, String>, env: AcroEnv,
) {
    when (ev) {
        is AcroEvent.Submit -> {
            // A submission from another round, stamped after writeEnds, from a gone player or
            // already answered is dropped silently; the first accepted text stands.
            if (ev.roundNo == roundNo && ev.at <= writeEnds && ev.playerId !in gone && ev.playerId !in texts) {
                val fixed = acroFit(letters, ev.text)
                // A refused text is not stored, so the same player may submit again.
                if (fixed == null) env.send(ev.playerId, AcroPayload.Refused(roundNo))
                else {
                    texts[ev.playerId] = fixed
                    env.send(ev.playerId, AcroPayload.Accepted(roundNo, fixed))
                    env.sfx(Sfx.Sound.POP, 1f)
                    runShowWrite(env, roundNo, rounds, letters, texts, writeEnds, this)
                }
            }
        }
        is AcroEvent.Left, is AcroEvent.Rejoined -> runShowWrite(env, roundNo, rounds, letters, texts, writeEnds, this)
        else -> Unit
    }
}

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

/** Redraws when the countdown second changes; true once every active player has an answer. */
private fun AcroEngine.writeDone(
    writeEnds: Long, sec: Ref.IntRef, env: AcroEnv,
    roundNo: Int, rounds: Int, letters: String, texts: LinkedHashMap<String, String>,
): Boolean {
    // The countdown redraw runs only when the whole second changes, not on every poll.
    val s = runSecs(env, writeEnds)
    if (s != sec.element) { sec.element = s; runShowWrite(env, roundNo, rounds, letters, texts, writeEnds, this) }
    // With no active players, all() is true, so the stage ends at once.
    return runActive(env, this).all { it.id in texts }
}

/** Redraws when the countdown second changes; true once every active player has voted. */
private fun AcroEngine.voteDone(
    voteEnds: Long, sec: Ref.IntRef, env: AcroEnv,
    roundNo: Int, rounds: Int, letters: String, entries: List<AcroEngine.Entry>,
    votes: LinkedHashMap<String, String>,
): Boolean {
    // The countdown redraw runs only when the whole second changes, not on every poll.
    val s = runSecs(env, voteEnds)
    if (s != sec.element) { sec.element = s; runShowVote(env, roundNo, rounds, letters, entries, votes, voteEnds, this) }
    // With no active players, all() is true, so voting ends at once.
    return runActive(env, this).all { it.id in votes }
}

/** Tells the write screen to one player, with their own draft. */
internal suspend fun tellWrite(
    env: AcroEnv,
    roundNo: Int,
    rounds: Int,
    letters: String,
    writeEnds: Long,
    texts: LinkedHashMap<String, String>,
    secs: (Long) -> Int,
    playerId: String,
) {
    // Sends the player's current draft, or null if none, so a rejoining screen keeps it.
    env.send(
        playerId,
        AcroPayload.WriteOpen(
            roundNo,
            rounds,
            letters,
            secs(writeEnds),
            ACRO_MAX_LEN,
            texts[playerId],
        ),
    )
}

/** Tells the vote screen, plus this player's own entry and pick. */
internal suspend fun tellVote(
    env: AcroEnv,
    roundNo: Int,
    rounds: Int,
    letters: String,
    voteEnds: Long,
    wire: List<AcroPayload.Entry>,
    entries: List<AcroEngine.Entry>,
    votes: LinkedHashMap<String, String>,
    secs: (Long) -> Int,
    playerId: String,
) {
    // Entry id is null when the player has no entry, and pick is null before they vote, so each
    // screen shows only its own state.
    env.send(
        playerId,
        AcroPayload.VoteOpen(
            roundNo,
            rounds,
            letters,
            secs(voteEnds),
            wire,
            entries.firstOrNull { it.author.id == playerId }?.id,
            votes[playerId],
        ),
    )
}

/** Tells the reveal screen, plus this player's own line and points. */
internal suspend fun tellReveal(
    env: AcroEnv,
    roundNo: Int,
    letters: String,
    wireLines: List<AcroPayload.Line>,
    lines: List<AcroScreen.Line>,
    engine: AcroEngine,
    playerId: String,
) {
    // A player with no line this round gets 0 points, and one without a score gets 0.
    val mine = lines.firstOrNull { it.author.id == playerId }
    env.send(
        playerId,
        AcroPayload.Reveal(
            roundNo,
            letters,
            wireLines,
            mine?.points ?: 0,
            engine.scores[playerId] ?: 0,
        ),
    )
}

/** Tells the standings screen, plus this player's own snapshot. */
internal suspend fun tellOutro(
    env: AcroEnv,
    story: FinaleStory,
    board: List<AcroScreen.BoardLine>,
    revealAt: Long,
    playerId: String,
) {
    // A player without an award gets a null title and detail.
    val award = story.awards.firstOrNull { it.playerId == playerId }
    // Remaining time is clamped to zero, so a send after revealAt never reports a negative wait.
    env.send(
        playerId,
        AcroPayload.Outro(
            board.map { AcroPayload.ScoreLine(it.player.id, it.score) },
            story.how,
            award?.title,
            award?.detail,
            story.drinks,
            (revealAt - env.now()).coerceAtLeast(0),
        ),
    )
}

/**
 * Sends one player the Closed payload for roundNo.
 */
private suspend fun tellClosed(id: String, env: AcroEnv, roundNo: Int) {
    env.send(id, AcroPayload.Closed(roundNo))
}

/**
 * Sends one player the Nothing payload for roundNo.
 */
private suspend fun tellNothing(id: String, env: AcroEnv, roundNo: Int) {
    env.send(id, AcroPayload.Nothing(roundNo))
}

/** Board lines by score, highest first. */
private val sortedByScoreDescending: Comparator<AcroScreen.BoardLine> =
    compareByDescending { it.score }

/** Screen lines by votes, most first. */
private val sortedByVotesDescending: Comparator<AcroScreen.Line> =
    compareByDescending { it.votes }
