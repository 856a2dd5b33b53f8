package com.solvetix.tv.games.vibecheck

import com.solvetix.tv.audio.Sfx
import com.solvetix.tv.state.Player
import com.solvetix.tv.ui.FinaleStory
import com.solvetix.tv.ui.FinaleTimeline
import com.solvetix.tv.ui.RevealPacing
import kotlin.collections.ArrayDeque
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.roundToInt

// ── Pure rules ──────────────────────────────────────────────────────────────

/** Distance from the target at which a guess scores nothing. */
const val VIBE_REACH = 28

/** Round counts to choose from; the first is the cap used by [vibeRounds]. */
val VIBE_ROUND_CHOICES = listOf(5, 10, 15)

/**
 * Rounds for this crowd: one per player, capped at the first of [VIBE_ROUND_CHOICES].
 */
fun vibeRounds(playerCount: Int): Int = playerCount.coerceAtMost(VIBE_ROUND_CHOICES.first())

/** Within this distance a guess scores full points. */
const val VIBE_BULLSEYE = 3

/** Hard cap on a clue's length. */
const val VIBE_CLUE_MAX_LEN = 40

// Phase durations, in milliseconds.
const val VIBE_INTRO_MS = 4000L
const val VIBE_CLUE_MS = 45000L
const val VIBE_GUESS_MS = 30000L
const val VIBE_REVEAL_MS = 7000L
const val VIBE_SKIP_MS = 3500L
const val VIBE_OUTRO_MS = 15000L

/**
 * Score for a single guess: 10 on or within [VIBE_BULLSEYE], sliding to 0 at [VIBE_REACH].
 */
fun vibePoints(guess: Int, target: Int): Int {
    val off = abs(guess - target)
    if (off <= VIBE_BULLSEYE) return VIBE_MAX_POINTS
    // With off 15: (28 - 15) / 25 = 0.52, giving 5 points. Off 4 gives 9.6, which rounds to 10.
    // Off 28 or more gives a fraction of 0 or below, clamped to 0.
    val frac = (VIBE_REACH - off).toFloat() / (VIBE_REACH - VIBE_BULLSEYE)
    return (frac * VIBE_MAX_POINTS).roundToInt().coerceIn(0, VIBE_MAX_POINTS)
}

const val VIBE_MAX_POINTS = 10

/**
 * The giver's share of a round: the guessers' average points, rounded; 0 with no guessers.
 */
fun vibeGiverPoints(points: List<Int>): Int =
    if (points.isEmpty()) 0 else points.average().roundToInt()

/**
 * Clean what the giver typed: collapse whitespace, trim and cap at [VIBE_CLUE_MAX_LEN].
 * Returns null if the result is empty or contains any number character.
 */
fun vibeCleanClue(raw: String): String? {
    // The second trim is needed because cutting at VIBE_CLUE_MAX_LEN can leave a trailing space,
    // e.g. "a   b  " becomes "a b".
    val c = raw.replace(Regex("\\s+"), " ").trim().take(VIBE_CLUE_MAX_LEN).trim()
    // A single number character anywhere rejects the whole clue.
    return if (c.isEmpty() || c.codePoints().anyMatch { isNumber(it) }) {
        null
    } else {
        c
    }
}

/** Decimal digits, letter numbers and other numbers all count. */
private fun isNumber(codePoint: Int): Boolean = when (Character.getType(codePoint).toByte()) {
    // getType returns an Int, while these constants are Bytes, hence the toByte above.
    Character.DECIMAL_DIGIT_NUMBER, Character.LETTER_NUMBER, Character.OTHER_NUMBER -> true
    else -> false
}

/**
 * Runs one game of Vibe Check. Each round a giver clues a hidden spot on a card, the
 * others guess where it is, then the guesses are revealed and scored.
 */
class VibeEngine {
    internal val scores: MutableMap<String, Int> = LinkedHashMap()

    // Ids of players who have left. They are skipped as giver and left out of the
    // guesses until they rejoin.
    internal val gone: MutableSet<String> = LinkedHashSet()

    /**
     * Sends the current phase to one player. Replaced at the start of each phase, so a
     * player who rejoins lands in what is happening now.
     */
    private var catchUp: suspend (String) -> Unit = ::vibeEngineCatchUp

    fun scores(): Map<String, Int> = scores.toMap()

    /**
     * Waits until [until] while draining events. [VibeEvent.Left] marks the player as gone,
     * [VibeEvent.Rejoined] brings them back and catches them up. Every event is then handed
     * to [on]; the wait ends early once [tick] returns true.
     */
    private suspend fun wait(
        env: VibeEnv,
        until: Long,
        tick: suspend () -> Boolean = { false },
        on: suspend (VibeEvent) -> Unit = {},
    ) {
        while (true) {
            // At most 64 events per pass, so a flood of events can't hold up the clock.
            var drained = 0
            while (drained++ < 64) {
                // tryReceive never suspends, so the drain stops as soon as the channel is empty
                // instead of waiting for the next event.
                val ev = env.events.tryReceive().getOrNull() ?: break
                when (ev) {
                    is VibeEvent.Left -> gone.add(ev.playerId)
                    is VibeEvent.Rejoined -> { gone.remove(ev.playerId); catchUp(ev.playerId) }
                    else -> Unit
                }
                // Left and Rejoined also reach on, after gone has been updated, so handlers see
                // the new membership.
                on(ev)
            }
            // Checked after draining, so an event that completes the phase ends the wait on this
            // pass rather than after the next sleep.
            if (tick()) return
            val left = until - env.now()
            if (left <= 0) return
            // Sleeping at most 100 ms lets tick see each change of whole seconds promptly.
            env.sleep(minOf(100L, left))
        }
    }

    suspend fun run(env: VibeEnv) {
        env.players.forEach { scores[it.id] = 0 }
        val rounds = env.rounds
        // Cumulative scores after each round, and the story of each played round, for the finale.
        val scoreHistory = ArrayList<Map<String, Int>>()
        val roundStories = ArrayList<VibeRoundStory>()

        env.show(VibeScreen.Intro)
        wait(env, env.now() + VIBE_INTRO_MS)

        // Giver rotation: a shuffled queue, refilled from the active players once it runs dry,
        // without letting the last giver go first again at the seam.
        val queue = ArrayDeque(env.players.shuffled(env.rng))
        var lastGiver: String? = null

        for (round in 1..rounds) {
            // Next giver who is still in the game.
            var singer = if (queue.isEmpty()) null else queue.removeFirst()
            // Givers who left are dropped from this pass of the queue; a refill includes them
            // again if they have rejoined.
            while (singer != null && singer.id in gone) singer = if (queue.isEmpty()) null else queue.removeFirst()
            if (singer == null) {
                val refill = active(env).shuffled(env.rng).toMutableList()
                // Moving a repeat to the back keeps the same player from giving twice in a row
                // across a refill; with a single player it can't be avoided.
                if (refill.size > 1 && refill.first().id == lastGiver) { val f = refill.removeAt(0); refill.add(f) }
                queue.addAll(refill); singer = if (queue.isEmpty()) null else queue.removeFirst()
            }
            val giver = singer ?: break
            lastGiver = giver.id
            // A round needs the giver plus at least one guesser.
            if (active(env).size < 2) break

            // Cards cycle: with 3 cards, round 4 reuses the first. env.cards must not be empty.
            val card = env.cards[(round - 1) % env.cards.size]
            // The upper bound is exclusive, so the target lies in 6..94.
            val target = env.rng.nextInt(6, 95)
            val clueDeadline = env.now() + VIBE_CLUE_MS
            val clue = Ref.ObjectRef<String?>()
            val giverLeft = Ref.BooleanRef()

            // Only the giver gets to see the target.
            catchUp = { pid -> tellClue(pid, env, giver, round, rounds, card, target, clueDeadline) }

            val secsLeft = Ref.IntRef() // countdown currently on screen
            secsLeft.element = env.secs(clueDeadline)
            env.show(VibeScreen.Clue(round, rounds, card, giver, secsLeft.element))
            active(env).forEach { catchUp(it.id) }

            // The giver sends a clue or leaves; the on-screen countdown follows the clock.
            wait(env, clueDeadline,
                tick = { tickClue(clueDeadline, secsLeft, env, round, rounds, card, giver, clue, giverLeft) },
                on = { ev -> captureClue(ev, giver, round, clueDeadline, clue, giverLeft) })

            val g = clue.element
            // A skipped round still adds a score snapshot, so scoreHistory has one entry per round
            // played or skipped, while roundStories has only played ones.
            if (g == null) { // no clue in time, or the giver left
                scoreHistory.add(scores.toMap())
                env.show(VibeScreen.Skipped(round, rounds, giver)); catchUp = TellSkip(env, round, giver)
                active(env).forEach { catchUp(it.id) }
                env.sfx(Sfx.Sound.WOMP, 1f); wait(env, env.now() + VIBE_SKIP_MS); continue
            }

            // The others guess until all of them are in or time runs out.
            val guesses = LinkedHashMap<String, Int>()
            val guessDeadline = env.now() + VIBE_GUESS_MS
            catchUp = { pid -> tellGuess(pid, env, round, rounds, card, g, giver, guessDeadline, guesses) }
            secsLeft.element = env.secs(guessDeadline)
            env.showGuess(round, rounds, card, giver, g, guesses, guessDeadline, this)
            env.sfx(Sfx.Sound.WHOOSH, 1f); active(env).forEach { catchUp(it.id) }

            wait(env, guessDeadline,
                tick = { guessesDone(guessDeadline, secsLeft, env, round, rounds, card, giver, g, guesses, this) },
                on = { ev -> handleGuessEvent(ev, round, guessDeadline, giver, this, guesses, env, rounds, card, g) })

            catchUp = { pid -> tellClosed(pid, env, round) }
            active(env).forEach { catchUp(it.id) }
            val byId = env.players.associateBy { it.id }
            // A player who guessed and then left is not scored.
            val named = guesses.filterKeys { it !in gone }
            // Ascending points, so the best guess is revealed last.
            val marks = named.map { (pid, gg) -> VibeScreen.Mark(byId.getValue(pid), gg, vibePoints(gg, target)) }.sortedWith(MarksByPoints())
            val giverPoints = vibeGiverPoints(marks.map { it.points })
            var reveal = VibeScreen.Reveal(round, rounds, card, giver, g, marks, 0, null, giverPoints)
            env.show(reveal)
            wait(env, env.now() + 900)

            // The guesses come up one at a time.
            val each = RevealPacing.stepMs(marks.size).coerceAtLeast(300)
            for (i in 1..marks.size) {
                // Pitch rises with each reveal: the third plays at 0.85 + 3 × 0.07 = 1.06.
                reveal = reveal.copy(shown = i); env.show(reveal); env.sfx(Sfx.Sound.POP, 0.85f + i * 0.07f)
                wait(env, env.now() + each)
            }
            // Drumroll, then bank the points, record the round and show the target.
            env.drumroll(true)
            // finally stops the drumroll even if the wait is cancelled.
            try { wait(env, env.now() + 1_500) } finally { env.drumroll(false) }
            marks.forEach { scores[it.player.id] = (scores[it.player.id] ?: 0) + it.points }
            scores[giver.id] = (scores[giver.id] ?: 0) + giverPoints
            scoreHistory.add(scores.toMap())
            roundStories.add(VibeRoundStory(giver.id, card, g, target, marks.toList(), giverPoints))
            env.show(reveal.copy(target = target))
            env.sfx(if (marks.any { it.points > 0 }) Sfx.Sound.REVEAL else Sfx.Sound.WOMP, 1f)
            catchUp = TellReveal(giver, env, round, card, g, target, guesses, giverPoints, marks, this)
            active(env).forEach { catchUp(it.id) }
            wait(env, env.now() + VIBE_REVEAL_MS)
        }

        // Players who left still appear on the final board.
        val board = env.players.map { VibeScreen.BoardLine(it, scores[it.id] ?: 0) }.sortedWith(BoardLinesByScoreDescending())
        val vstory = vibeStory(
            env.players.map { it to (scores[it.id] ?: 0) },
            scoreHistory, roundStories, drinking = env.drinking, tonight = env.tonight,
        )
        env.show(VibeScreen.Outro(board, vstory))
        // An absolute time, so every pad can reveal the winner in step with the screen.
        val outroWinnerAt = env.now() + FinaleTimeline(board.size).winnerAt
        catchUp = TellOutro(vstory, env, board, outroWinnerAt)
        active(env).forEach { catchUp(it.id) }
        wait(env, env.now() + VIBE_OUTRO_MS)
    }

    // ──────────────────────────── private helpers ────────────────────────────

    internal fun active(env: VibeEnv) = env.players.filter { it.id !in gone }
}

// Whole seconds left until the deadline, rounded up.
private fun VibeEnv.secs(deadline: Long) = (((deadline - now()) + 999) / 1000).toInt().coerceAtLeast(0)
private fun VibeEnv.guessers(engine: VibeEngine, giver: Player) = engine.active(this).filter { it.id != giver.id }

private fun VibeEnv.showGuess(
    round: Int, rounds: Int, card: VibeCard,
    giver: Player, g: String, guesses: LinkedHashMap<String, Int>,
    guessDeadline: Long, engine: VibeEngine,
) = show(VibeScreen.Guess(round, rounds, card, giver, g, guessers(engine, giver), guesses.keys.toSet(), secs(guessDeadline)))

private suspend fun tellClue(
    playerId: String,
    env: VibeEnv,
    giver: Player,
    round: Int,
    rounds: Int,
    card: VibeCard,
    target: Int,
    clueEnds: Long,
) {
    env.send(
        playerId,
        if (playerId == giver.id) {
            VibePayload.ClueOpen(
                round,
                rounds,
                card.left,
                card.right,
                target,
                env.secs(clueEnds),
                40,
            )
        } else {
            VibePayload.ClueWait(
                round,
                rounds,
                card.left,
                card.right,
                giver.name,
                env.secs(clueEnds),
            )
        },
    )
}

private suspend fun tickClue(
    clueEnds: Long,
    lastSec: Ref.IntRef,
    env: VibeEnv,
    round: Int,
    rounds: Int,
    card: VibeCard,
    giver: Player,
    clue: Ref.ObjectRef<String?>,
    giverLeft: Ref.BooleanRef,
): Boolean {
    val sec = env.secs(clueEnds)
    // Redraws only when the displayed second changes, not on every tick.
    if (sec != lastSec.element) {
        lastSec.element = sec
        env.show(VibeScreen.Clue(round, rounds, card, giver, sec))
    }
    // True once a clue is captured or the giver has left.
    return clue.element != null || giverLeft.element
}

private fun captureClue(
    event: VibeEvent,
    giver: Player,
    round: Int,
    clueEnds: Long,
    clue: Ref.ObjectRef<String?>,
    giverLeft: Ref.BooleanRef,
) {
    when {
        // Only the first clue from this round's giver that arrives by the deadline counts.
        event is VibeEvent.Clue && event.playerId == giver.id && event.roundNo == round &&
            event.at <= clueEnds && clue.element == null -> clue.element = vibeCleanClue(event.text)
        // A giver leaving ends the wait, whatever the round.
        event is VibeEvent.Left && event.playerId == giver.id -> giverLeft.element = true
    }
}

private suspend fun tellGuess(
    playerId: String,
    env: VibeEnv,
    round: Int,
    rounds: Int,
    card: VibeCard,
    clue: String,
    giver: Player,
    guessEnds: Long,
    guesses: LinkedHashMap<String, Int>,
) {
    env.send(
        playerId,
        VibePayload.GuessOpen(
            round,
            rounds,
            card.left,
            card.right,
            clue,
            giver.name,
            env.secs(guessEnds),
            playerId == giver.id,
            guesses[playerId],
        ),
    )
}

private suspend fun guessesDone(
    guessEnds: Long,
    lastSec: Ref.IntRef,
    env: VibeEnv,
    round: Int,
    rounds: Int,
    card: VibeCard,
    giver: Player,
    clue: String,
    guesses: LinkedHashMap<String, Int>,
    engine: VibeEngine,
): Boolean {
    val sec = env.secs(guessEnds)
    // Redraws once per displayed second.
    if (sec != lastSec.element) {
        lastSec.element = sec
        env.showGuess(round, rounds, card, giver, clue, guesses, guessEnds, engine)
    }
    // With no guessers left, `all` is true and guessing ends at once.
    return env.guessers(engine, giver).all { guesses.containsKey(it.id) }
}

private suspend fun handleGuessEvent(
    event: VibeEvent,
    round: Int,
    guessEnds: Long,
    giver: Player,
    engine: VibeEngine,
    guesses: LinkedHashMap<String, Int>,
    env: VibeEnv,
    rounds: Int,
    card: VibeCard,
    clue: String,
) {
    when {
        event is VibeEvent.Guess -> {
            val who = event
            // Takes one guess per player: this round, on time, not from the giver or departed
            // players, in 0..100.
            if (who.roundNo == round && who.at <= guessEnds && who.playerId != giver.id &&
                who.playerId !in engine.gone && who.playerId !in guesses && who.value in 0..100
            ) {
                // Later guesses from the same player fail the key check above and are dropped.
                guesses[who.playerId] = who.value
                env.send(who.playerId, VibePayload.Locked(round, who.value))
                env.sfx(Sfx.Sound.POP, 1.0f)
                env.showGuess(round, rounds, card, giver, clue, guesses, guessEnds, engine)
            }
        }
        // Leaving or rejoining changes who is still expected, so the guess screen is redrawn.
        event is VibeEvent.Left || event is VibeEvent.Rejoined ->
            env.showGuess(round, rounds, card, giver, clue, guesses, guessEnds, engine)
        else -> Unit
    }
}

private suspend fun tellClosed(
    playerId: String,
    env: VibeEnv,
    round: Int,
) {
    // Tells one player that input for this round is closed.
    env.send(playerId, VibePayload.Closed(round))
}

/** Tells a phone that this round was skipped, naming the giver. */
private class TellSkip(
    private val env: VibeEnv,
    private val roundNo: Int,
    private val giver: Player,
) : suspend (String) -> Unit {
    override suspend fun invoke(id: String) {
        // The giver's name is sent, not their id, for the phone to show.
        env.send(id, VibePayload.Skipped(roundNo, giver.name))
    }
}

/**
 * The reveal, sent to each phone with that player's own guess, points and score.
 */
private class TellReveal(
    private val giver: Player,
    private val env: VibeEnv,
    private val roundNo: Int,
    private val card: VibeCard,
    private val said: String,
    private val target: Int,
    private val guesses: LinkedHashMap<String, Int>,
    private val giverPoints: Int,
    private val marks: List<VibeScreen.Mark>,
    private val engine: VibeEngine,
) : suspend (String) -> Unit {
    override suspend fun invoke(id: String) {
        // A player who didn't guess gets a null guess, and 0 points when no mark exists for them;
        // the giver always gets giverPoints instead.
        env.send(
            id,
            VibePayload.Reveal(
                roundNo = roundNo,
                left = card.left,
                right = card.right,
                clue = said,
                target = target,
                yours = guesses[id],
                points = if (id == giver.id) giverPoints else marks.find { it.player.id == id }?.points ?: 0,
                total = engine.scores[id] ?: 0,
                giver = id == giver.id,
            ),
        )
    }
}

/**
 * Sends one player the outro: the final board, how the game went, their own award if they won
 * one, whether [drinks] is on, and how long until the award reveal.
 */
private class TellOutro(
    private val story: FinaleStory,
    private val env: VibeEnv,
    private val board: List<VibeScreen.BoardLine>,
    private val revealAt: Long,
) : suspend (String) -> Unit {
    override suspend fun invoke(id: String) {
        // Players who won no award get no match here, so their award title and detail go out as
        // null.
        val award = story.awards.find { it.playerId == id }
        // The gap is clamped at 0, so a reveal time that has already passed sends 0, never a
        // negative wait.
        env.send(
            id,
            VibePayload.Outro(
                board = board.map { VibePayload.ScoreLine(it.player.id, it.score) },
                how = story.how,
                award = award?.title,
                awardDetail = award?.detail,
                drinks = story.drinks,
                revealMs = (revealAt - env.now()).coerceAtLeast(0),
            ),
        )
    }
}

/**
 * Sorts marks by points, lowest first; equal points compare equal.
 */
private class MarksByPoints : Comparator<VibeScreen.Mark> {
    override fun compare(a: VibeScreen.Mark, b: VibeScreen.Mark) = a.points.compareTo(b.points)
}

private class BoardLinesByScoreDescending : Comparator<VibeScreen.BoardLine> {
    /**
     * Arguments are swapped so higher scores sort first; ties compare equal.
     */
    override fun compare(a: VibeScreen.BoardLine, b: VibeScreen.BoardLine) = b.score.compareTo(a.score)
}

/** Per-player step while catching up; nothing is sent to the player. */
private suspend fun vibeEngineCatchUp(playerId: String) = Unit
