package com.solvetix.tv.games.vibecheck

import com.solvetix.tv.audio.Sfx
import com.solvetix.tv.state.Player
import com.solvetix.tv.ui.FinaleTimeline
import com.solvetix.tv.ui.RevealPacing
import kotlin.collections.ArrayDeque

/**
 * Runs one game of Vibe Check. Each round a giver clues a hidden spot on a card, the
 * others guess where it is, then the guesses are revealed and scored.
 */
class VibeEngine {
    private val scores: MutableMap<String, Int> = LinkedHashMap()

    // Ids of players who have left. They are skipped as giver and left out of the
    // guesses until they rejoin.
    private val gone: MutableSet<String> = LinkedHashSet()

    /**
     * Sends the current phase to one player. Replaced at the start of each phase, so a
     * player who rejoins lands in what is happening now.
     */
    private var catchUp: suspend (String) -> Unit = {}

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
        wait(env, env.now() + 4_000)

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
            val clueDeadline = env.now() + 45_000
            var clue: String? = null
            var done = false

            // Only the giver gets to see the target.
            catchUp = { pid ->
                env.pad(pid, if (pid == giver.id) VibePad.Clue(round, rounds, card, target, secs(env, clueDeadline)) else VibePad.Wait(round))
            }

            var secsLeft = secs(env, clueDeadline) // countdown currently on screen
            env.show(VibeScreen.Clue(round, rounds, card, giver, secsLeft))
            active(env).forEach { catchUp(it.id) }

            // The giver sends a clue or passes; the on-screen countdown follows the clock.
            wait(env, clueDeadline,
                tick = {
                    val left = secs(env, clueDeadline)
                    if (left != secsLeft) { secsLeft = left; env.show(VibeScreen.Clue(round, rounds, card, giver, left)) }
                    done
                },
                on = { ev ->
                    if (ev is VibeEvent.Clue && ev.playerId == giver.id && !done) {
                        clue = ev.text
                        done = true
                    } else if (ev is VibeEvent.Pass && ev.playerId == giver.id) {
                        done = true
                    }
                })

            val g = clue
            // A skipped round still adds a score snapshot, so scoreHistory has one entry per round
            // played or skipped, while roundStories has only played ones.
            if (g == null) { // no clue in time, or the giver passed
                scoreHistory.add(scores.toMap())
                env.show(VibeScreen.Skipped(round, rounds, giver)); catchUp = { pid -> env.pad(pid, VibePad.Skipped(round, giver)) }
                active(env).forEach { catchUp(it.id) }
                env.sfx(Sfx.Sound.WOMP, 1f); wait(env, env.now() + 3_500); continue
            }

            // The others guess until all of them are in or time runs out.
            val guesses = LinkedHashMap<String, Int>()
            val guessDeadline = env.now() + 30_000
            catchUp = { pid ->
                env.pad(pid, if (pid == giver.id) VibePad.Wait(round) else VibePad.Guess(round, rounds, card, g, secs(env, guessDeadline), guesses[pid]))
            }
            secsLeft = secs(env, guessDeadline)
            showGuess(env, round, rounds, card, giver, g, guesses, guessDeadline, this)
            env.sfx(Sfx.Sound.WHOOSH, 1f); active(env).forEach { catchUp(it.id) }

            wait(env, guessDeadline,
                tick = {
                    val left = secs(env, guessDeadline)
                    if (left != secsLeft) { secsLeft = left; showGuess(env, round, rounds, card, giver, g, guesses, guessDeadline, this) }
                    guessers(env, giver).all { it.id in guesses }
                },
                on = { ev ->
                    if (ev is VibeEvent.Guess && ev.playerId != giver.id && ev.playerId !in gone && ev.playerId !in guesses) {
                        guesses[ev.playerId] = ev.value
                        showGuess(env, round, rounds, card, giver, g, guesses, guessDeadline, this)
                    }
                })

            catchUp = { pid -> env.pad(pid, VibePad.Wait(round)) }
            active(env).forEach { catchUp(it.id) }
            val byId = env.players.associateBy { it.id }
            // A player who guessed and then left is not scored.
            val named = guesses.filterKeys { it !in gone }
            // Ascending points, so the best guess is revealed last.
            val marks = named.map { (pid, gg) -> VibeScreen.Mark(byId.getValue(pid), gg, vibePoints(gg, target)) }.sortedBy { it.points }
            val giverPoints = vibeGiverPoints(marks.map { it.points })
            var reveal = VibeScreen.Reveal(round, rounds, card, giver, g, marks, 0, null, giverPoints)
            env.show(reveal)
            wait(env, env.now() + 900)

            // The guesses come up one at a time.
            val each = RevealPacing.stepMs(marks.size).coerceAtLeast(300)
            for (i in 1..marks.size) {
                // Pitch rises with each reveal: the third plays at 0.85 + 3 × 0.07 = 1.06.
                reveal = reveal.copy(revealed = i); env.show(reveal); env.sfx(Sfx.Sound.POP, 0.85f + i * 0.07f)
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
            catchUp = { pid ->
                env.pad(pid, VibePad.Result(round, card, g, target,
                    if (pid == giver.id) giverPoints else marks.firstOrNull { it.player.id == pid }?.points ?: 0, guesses[pid]))
            }
            active(env).forEach { catchUp(it.id) }
            wait(env, env.now() + 7_000)
        }

        // Players who left still appear on the final board.
        val board = env.players.map { VibeScreen.BoardLine(it, scores[it.id] ?: 0) }.sortedByDescending { it.points }
        val vstory = vibeStory(
            env.players.map { it to (scores[it.id] ?: 0) },
            scoreHistory, roundStories, drinking = env.drinking, tonight = env.tonight,
        )
        env.show(VibeScreen.Outro(board, vstory))
        // An absolute time, so every pad can reveal the winner in step with the screen.
        val outroWinnerAt = env.now() + FinaleTimeline(board.size).winnerAt
        catchUp = { pid -> env.pad(pid, VibePad.Outro(vstory, board, outroWinnerAt)) }
        active(env).forEach { catchUp(it.id) }
        wait(env, env.now() + 15_000)
    }

    // ──────────────────────────── private helpers ────────────────────────────

    private fun active(env: VibeEnv) = env.players.filter { it.id !in gone }

    // Whole seconds left until the deadline, rounded up.
    private fun secs(env: VibeEnv, deadline: Long) = (((deadline - env.now()) + 999) / 1000).toInt().coerceAtLeast(0)
    private fun guessers(env: VibeEnv, giver: Player) = active(env).filter { it.id != giver.id }

    private fun showGuess(
        env: VibeEnv, round: Int, rounds: Int, card: VibeCard,
        giver: Player, g: String, guesses: LinkedHashMap<String, Int>,
        guessDeadline: Long, engine: VibeEngine,
    ) = env.show(VibeScreen.Guess(round, rounds, card, giver, g, guessers(env, giver), guesses.keys.toSet(), engine.secs(env, guessDeadline)))
}
