package com.solvetix.tv.games.impostor

import com.solvetix.tv.audio.Sfx
import com.solvetix.tv.game.SubgameContext
import com.solvetix.tv.game.SubgameController
import com.solvetix.tv.state.Player
import com.solvetix.tv.ui.RevealPacing
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.random.Random

class ImpostorController(
    private val ctx: SubgameContext,
) : SubgameController {

    enum class Phase {
        INTRO,
        OBSERVE,
        VOTING,
        REVEAL,
    }

    private var initialRoster: List<Player> = emptyList()
    private val _screen = MutableStateFlow<ScreenState>(ScreenState.Intro)

    private val scores: MutableMap<String, Int> = mutableMapOf()
    private val dropped: MutableSet<String> = mutableSetOf()
    /**
     * Guards the round's accusations. runRevealPhase holds it across the
     * phase change and the tally snapshot so no vote slips in between.
     */
    private val voteLock = Mutex()

    /** Locks the votes, then shows every accusation one by one in a seeded
     * shuffled order, followed by the verdict, and sends the full reveal to
     * the phones. Returns the tally outcome. The animation and the reveal
     * payload run outside the lock. */
    private suspend fun runRevealPhase(round: RoundState): RevealOutcome {
        val (accusations, impostorDropped, votes) = voteLock.withLock {
            round.phase = Phase.REVEAL
            broadcastPhone(wireJson.encodeToJsonElement(ImpostorPayload.serializer(),
                ImpostorPayload.VotesLocked()))
            // The impostor's dropped status and the voter count are read under the same lock as
            // the accusation copy. This keeps all three consistent with the locked phase.
            Triple(round.accusations.toMap(), round.impostorId in dropped,
                snapshotActiveVoters().count { it.id != round.impostorId })
        }
        val tally = accusations.values.groupingBy { it }.eachCount()
        val top = tally.values.maxOrNull() ?: 0
        // The impostor counts as caught if they are among the most-accused, ties included. For
        // example, with A=2 and B=2, an impostor A or B is caught. When there are no accusations,
        // top is 0 and nobody is caught.
        val caught = top > 0 && tally.filterValues { it == top }.keys.contains(round.impostorId)

        val outcome = RevealOutcome(
            impostorId = round.impostorId,
            accusations = accusations,
            caught = caught,
            impostorDropped = impostorDropped,
            votes = votes,
        )

        // Show accusations in a shuffled order, seeded per round
        val shuffled = accusations.entries.toList().shuffled(
            Random(round.roundNo * 31L + round.impostorId.hashCode())
        )
        val ordered = shuffled.map { Accusation(it.key, it.value) }

        var state = ScreenState.RevealPhase(
            roster = initialRoster,
            impostorId = round.impostorId,
            taskTag = round.task.tag,
            taskPrompt = round.task.instruction,
            accusations = ordered,
            shownCount = 0,
            finished = false,
            caught = caught,
        )
        _screen.value = state
        ctx.pause(700)

        val showMs = RevealPacing.stepMs(ordered.size)
        for (i in ordered.indices) {
            state = state.copy(shownCount = i + 1)
            _screen.value = state
            // The pitch rises 0.07 per step, so the first pop plays at 0.85 and the fifth at 1.13.
            Sfx.play(Sfx.Sound.POP, pitch = 0.85f + i * 0.07f)
            ctx.pause(showMs)
        }
        Sfx.drumroll(true)
        ctx.pause(1500)
        Sfx.drumroll(false)
        Sfx.play(if (caught) Sfx.Sound.REVEAL else Sfx.Sound.WOMP)
        state = state.copy(finished = true)
        _screen.value = state

        // Phone: full reveal
        broadcastPhone(
            wireJson.encodeToJsonElement(
                ImpostorPayload.serializer(),
                ImpostorPayload.Reveal(
                    impostorId = round.impostorId,
                    taskTag = round.task.tag,
                    taskPrompt = round.task.instruction,
                    accusations = accusations.map { Accusation(it.key, it.value) },
                    caught = caught,
                    roster = initialRoster.associate { it.id to it.name },
                ),
            )
        )
        ctx.pause(8000)
        return outcome
    }

    private fun applyScoring(outcome: RevealOutcome) {
        if (outcome.caught) {
            for ((voter, accused) in outcome.accusations) {
                // The impostor's own accusation never earns a point, even when it names
                // themselves.
                if (voter == outcome.impostorId) continue
                if (accused == outcome.impostorId) scores[voter] = (scores[voter] ?: 0) + 1
            }
        } else if (!outcome.impostorDropped) {
            scores[outcome.impostorId] = (scores[outcome.impostorId] ?: 0) + 2
        }
    }

}
