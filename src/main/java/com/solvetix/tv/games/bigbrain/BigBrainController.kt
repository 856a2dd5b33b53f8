package com.solvetix.tv.games.bigbrain

import com.solvetix.tv.game.OutroReveal
import com.solvetix.tv.game.SubgameContext
import com.solvetix.tv.game.SubgameController
import com.solvetix.tv.state.Player
import com.solvetix.tv.ui.FinaleStory
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

/** The host's running Big Brain. */
class BigBrainController(private val ctx: SubgameContext) : SubgameController {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val gate = Mutex()
    private val engine = BrainEngine()
    private val roster = LinkedHashMap<String, Player>()
    private val connected = LinkedHashSet<String>()
    private val away = LinkedHashSet<String>()      // seat kept while away
    /**
     * Players who are away keep their seat, so they still count when deciding whether everyone is
     * done.
     */
    private fun seated(): Set<String> = connected + away
    private var host: String? = null
    private var pools: List<BrainPool> = emptyList() // packs that still have unused questions
    private var special: List<BrainQuestion> = emptyList()
    private var setup = BrainSetup()
    private var clue = 1
    private var questions: List<BrainQuestion> = emptyList()
    private var no = 0
    private var phase = "setup"
    private var deadline = 0L
    private var answersAt = 0L                       // when answering opened for the current question
    private var stopped = false
    private var job: Job? = null
    private var before: Map<String, Int> = emptyMap()
    private var previousStandings: Map<String, Int> = emptyMap()
    private var gains: Map<String, Int> = emptyMap()
    private val reveal = OutroReveal(ctx::nowMillis)
    private val rng = kotlin.random.Random.Default
    private val sabotage = BrainSabotage()
    private val streaks = BrainStreaks()
    private var curses: Map<String, BrainCurse> = emptyMap()
    private var drinkers: Set<String> = emptySet()

    private var story: FinaleStory? = null
    private var forceCategory = false
    private var card: BrainShuffled? = null // the current question

    private var offers: List<BrainPack> = emptyList()
    private var wagers: BrainWagers? = null
    private var picker: String? = null
    private var pickerPrevious: Map<String, Int> = emptyMap()
    private var picked: String? = null
    private var letterClosed: Set<String>? = null

    private val _screen = MutableStateFlow<BrainScreen>(
        BrainScreen.Setup(emptyList(), setup, emptyList(), "", false)
    )
    val screen = _screen.asStateFlow()

    private fun wagerQuestion(): Boolean = brainWager(no, questions.size)

    private fun sabotageOpen(): Boolean =
        brainSabotageWindow(no, questions.size, phase, connected.size, questions.getOrNull(no)?.kind ?: "standard")

    private fun clock(): Long = brainClock(card?.question?.kind ?: "standard")

    // Everyone seated has locked in, answered, or run out of their (possibly cursed) time.
    private fun allDone(): Boolean {
        val set = seated()
        // An empty table never counts as done. Each player's time runs from answersAt, and a curse
        // may change their deadline.
        return set.isNotEmpty() && set.all { pid ->
            engine.locks.containsKey(pid) || engine.responses.containsKey(pid) ||
                ctx.nowMillis() - answersAt >= (curses[pid]?.deadlineMs(clock()) ?: clock())
        }
    }

    private fun wagerDone(): Boolean {
        val set = seated()
        // Callers must have set wagers before this is checked.
        return set.isNotEmpty() && wagers!!.allLocked(set)
    }

    /**
     * Bets from players who are no longer seated are not counted.
     */
    private fun wagerLocks(): Int = seated().count { (wagers?.bets ?: emptyMap()).containsKey(it) }

    private fun sabotageState(id: String): BrainPayload.SabotageState {
        // Each player gets one sabotage, and only while the window is open. Only connected players
        // other than the player can be targeted.
        val open = sabotageOpen() && !sabotage.used.contains(id)
        val used = sabotage.used.contains(id)
        val targets = connected.filter { it != id }.map {
            BrainPayload.Target(it, roster.getValue(it).name, sabotage.pending.containsKey(it))
        }
        return BrainPayload.SabotageState(open, used, targets)
    }

    private suspend fun updateSabotage() {
        for (pid in connected.toList()) send(pid, sabotageState(pid))
    }

    private fun curse(id: String): BrainPayload.Curse? {
        val curse = curses[id] ?: return null
        return BrainPayload.Curse(
            curse.kind,
            roster.getValue(curse.by).name,
            curse.order,
            if (curse.kind == "scramble") 6000L else null,
            curse.hide,
            if (curse.kind == "hide") clock() / 2 else null,
        )
    }

    internal fun scores(): Map<String, Int> = engine.scores.toMap()

    override suspend fun onStart(players: List<Player>) {
        gate.withLock {
            // Once the game has stopped, a late start does nothing.
            if (stopped) return@withLock
            players.forEach {
                roster[it.id] = it
                connected.add(it.id)
                engine.join(it.id)
            }
            // Keep only content that hasn't been used yet.
            val all = BrainPacks.load(ctx)
            pools = all.mapNotNull {
                val fresh = ctx.unusedContent(it.questions) { q -> q.id }
                // A pack with no unused questions left is dropped from the pools entirely.
                if (fresh.isEmpty()) null else it.copy(questions = fresh)
            }
            special = ctx.unusedContent(BrainPacks.loadSpecial(ctx, all.map { p -> p.pack.id }.toSet())) { q -> q.id }
            host = ctx.hostId
            // Pre-select a small mix of packs, falling back to the first available pack.
            val picks = pools.map { it.pack.id }.filter { it in setOf("movies", "music", "90s") }
            // If none of the preferred packs are available, the first pool is chosen. If there are
            // no pools, no packs are selected.
            setup = BrainSetup(packs = picks.ifEmpty { pools.take(1).map { it.pack.id } }.toSet())
            showSetup()
            tellAll()

            job = ctx.scope.launch { start() }
        }
    }

    private fun rows(was: Map<String, Int> = previousStandings): List<BrainRow> {
        val ranks = brainRanks(engine.scores)
        return roster.values.mapIndexed { seat, p ->
            BrainRow(p, engine.scores[p.id] ?: 0, ranks[p.id] ?: 1, was[p.id] ?: ranks[p.id] ?: 1, seat)
        }.sortedByDescending { it.score }
    }
}
