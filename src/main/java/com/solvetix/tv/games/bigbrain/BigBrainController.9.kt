package com.solvetix.tv.games.bigbrain

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.solvetix.tv.game.SubgameContext
import com.solvetix.tv.game.SubgameController
import com.solvetix.tv.state.Player
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class BigBrainController(private val ctx: SubgameContext) : SubgameController {

    private val gate = Mutex()   // serializes every server-side update
    private val engine = BrainEngine()

    private var host: String? = null
    private val roster = linkedMapOf<String, Player>()   // playerId -> Player
    private val connected = linkedSetOf<String>()
    private val away = linkedSetOf<String>()

    private var phase = "setup"  // setup|reveal|drink|question|answers|special_open|wager|pick|standings|halftime
    private var offers: List<BrainPack> = emptyList()
    private var picked: String? = null
    private var picker: String? = null
    private var job: Job? = null
    private var stopped = false
    private val screen = MutableStateFlow<BrainScreen?>(null)

    override val admitsLateJoiners = true

    // ---- lifecycle -------------------------------------------------------

    override suspend fun onPlayerAway(playerId: String) = gate.withLock {
        // Only a connected player can go away, so a repeated away call or an unknown id changes
        // nothing.
        if (stopped || playerId !in connected) return@withLock
        connected.remove(playerId)
        away.add(playerId)
        if (phase == "setup") {
            host = ctx.hostId
            showSetup(); tellAll()
        }
        if (phase in setOf("reveal", "drink", "standings", "halftime", "pick")) {
            updateSabotage()
        }
    }

    override suspend fun onPlayerLeft(playerId: String) = gate.withLock {
        if (stopped) return@withLock
        connected.remove(playerId)
        away.remove(playerId)
        if (phase == "setup") {
            // Only during setup is a leaver removed from the roster and scores. In later phases
            // their entry and score stay.
            roster.remove(playerId)
            engine.scores.remove(playerId)
            host = ctx.hostId
            showSetup(); tellAll()
        }
        // The picked == null check keeps a pack already chosen from being replaced.
        if (phase == "pick" && playerId == picker && picked == null) {
            choosePack(offers.first().id)        // the picker left: take the first offer
        }
        if (phase == "wager") {
            // Re-check the wagers without the departed player.
            showWager()
            if (wagerDone()) advance() else tellAll()
        }
        if (phase in setOf("reveal", "drink", "standings", "halftime", "pick")) {
            updateSabotage()
        }
        if (phase == "question") {
            showQuestion()
        }
        // The leaver may have been the last player still pending, so completion is checked before
        // broadcasting.
        if (phase in setOf("answers", "special_open")) {
            showQuestion()
            if (allDone()) advance() else tellAll()
        }
    }

    /**
     * This runs under the gate, so once stopped is set every later callback returns at once and no
     * update overlaps the cancel.
     */
    override suspend fun onEnd(): Unit = gate.withLock { stopped = true; job?.cancel() }

    @Composable override fun TvScreen() {
        val s by screen.collectAsState()
        BrainScreenPreview(s)
    }
}
