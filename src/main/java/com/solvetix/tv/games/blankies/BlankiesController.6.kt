package com.solvetix.tv.games.blankies

import com.solvetix.tv.audio.Sfx
import com.solvetix.tv.game.OutroReveal
import com.solvetix.tv.game.SubgameContext
import com.solvetix.tv.game.SubgameController
import com.solvetix.tv.state.Player
import com.solvetix.tv.ui.FinaleTimeline
import com.solvetix.tv.ui.RevealPacing
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonElement

class BlankiesController(private val ctx: SubgameContext) : SubgameController {

    private enum class Phase { SUBMIT, FROZEN, VOTE, REVEAL }

    private val _screen: MutableStateFlow<ScreenState>

    private var initialRoster: List<Player> = emptyList()

    private val screenNo = AtomicInteger()

    // Running totals, a score snapshot per round and the round memories
    // that feed the outro's story.
    private val scores = mutableMapOf<String, Int>()
    private val history = mutableListOf<Map<String, Int>>()
    private val memories = mutableListOf<BlankiesRoundStory>()
    private val outroReveal = OutroReveal()
    @Volatile
    private var outroPhones: Map<String, JsonElement> = emptyMap()

    private var promptsForGame: List<String> = emptyList()

    private val roundLock = Mutex()

    /** Reveal: count the votes per entry, give each author two points
     *  per vote, then flip the cards on the TV and send the
     *  RoundReveal to phones. */
    private suspend fun runRevealPhase(round: RoundState, ballot: List<BallotLine>) {
        val counts: Map<String, Int>
        val all: List<Player>
        roundLock.withLock {
            round.phase = Phase.REVEAL
            // The votes are in; tell the phones before the reveal starts.
            broadcastPhone(
                wireJson.encodeToJsonElement(
                    BlankiesPayload.serializer(),
                    BlankiesPayload.VotesLocked() as BlankiesPayload,
                ),
            )
            // Each vote value is an entry id, so this tallies votes per entry; for example, three
            // voters picking e1, e1 and e2 give e1 = 2 and e2 = 1.
            counts = buildMap<String, Int> { round.votes.values.forEach { put(it, (get(it) ?: 0) + 1) } }
            all = initialRoster
        }
        ballot.forEach { line ->
            val c = counts[line.entryId] ?: 0
            // Each vote is worth two points, so an entry with 3 votes adds 6. Authors with no
            // votes get no key here.
            if (c > 0) scores[line.authorId] = (scores[line.authorId] ?: 0) + c * 2
        }
        val byId = all.associateBy { it.id }
        val revealed = ballot.map { line ->
            val p = byId[line.authorId]
            RevealLine(
                line.authorId, p?.name ?: line.authorId, p?.colorIndex ?: 0,
                line.text, counts[line.entryId] ?: 0,
            )
        }.sortedByDescending { it.votes }

        // Score snapshot and round memory for the outro's story
        history += scores.toMap()
        // The copy keeps this round's memory fixed if the list is changed later.
        memories += BlankiesRoundStory(round.prompt, revealed.toList())

        val paper = ScreenState.Reveal(
            round.roundNo, promptsForGame.size, round.prompt, revealed, 0,
        )
        _screen.value = paper
        ctx.pause(900)

        // Cards flip one at a time with a POP of rising pitch.
        val step = RevealPacing.stepMs(revealed.size).coerceAtLeast(300)
        // Starting at 1 and stopping before the end keeps the last card hidden until after the
        // drumroll, and a single entry skips the flips entirely.
        for (i in 1 until revealed.size) {
            _screen.value = paper.copy(revealed = i)
            // Pitch climbs 0.07 per card: the first flip plays at 0.92 and the third at 1.06.
            Sfx.play(Sfx.Sound.POP, pitch = 0.85f + i * 0.07f)
            ctx.pause(step)
        }
        // The drumroll into the winner
        Sfx.drumroll(true)
        ctx.pause(1500)
        Sfx.drumroll(false)
        Sfx.play(Sfx.Sound.REVEAL)
        _screen.value = paper.copy(revealed = revealed.size)
        // Send the full reveal to the phones once
        broadcastPhone(
            wireJson.encodeToJsonElement(
                BlankiesPayload.serializer(),
                BlankiesPayload.RoundReveal(
                    round.roundNo, round.prompt,
                    revealed.map { BlankiesPayload.RevealLine(it.authorId, it.text, it.votes) },
                ) as BlankiesPayload,
            ),
        )
        // Hold the finished reveal on the TV
        ctx.pause(6_000)
    }

    /** Outro: final standings and the finale story on the TV, and each
     *  phone gets its own outro. */
    private suspend fun runOutroPhase() {
        outroReveal.begin(FinaleTimeline(initialRoster.size).winnerAt)
        // Standings for the TV, highest score first.
        val rows = scores.mapNotNull { (pid, total) ->
            val p = initialRoster.firstOrNull { it.id == pid } ?: return@mapNotNull null
            OutroLine(p.id, p.name, p.colorIndex, total)
        }.sortedByDescending { it.score }
        // Every roster player is included, and a player who never scored counts as 0.
        val rs = initialRoster.map { p -> p to (scores[p.id] ?: 0) }
        val story = blankiesStory(rs, history, memories, ctx.drinking, ctx.tonight)
        val labeled = blankiesOutros(rs, story)
        val env = labeled.mapValues { (_, l) ->
            wireJson.encodeToJsonElement(BlankiesPayload.serializer(), l)
        }
        // The finished map is published through the volatile field before any phone is sent its
        // outro.
        outroPhones = env
        screenNo.incrementAndGet()
        _screen.value = ScreenState.Outro(rows, story)
        env.forEach { (pid, e) -> ctx.sendTo(pid, outroReveal.message(e)) }
        ctx.pause(15_000)
    }

}
