package com.solvetix.tv.games.arcade

import com.solvetix.tv.audio.Sfx
import com.solvetix.tv.game.SubgameContext
import com.solvetix.tv.game.SubgameController
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.random.Random

class ArcadeController(private val ctx: SubgameContext) : SubgameController {
    /**
     * Completing this ends the current scripted countdown before its duration elapses.
     */
    @Volatile private var earlyFinish: CompletableDeferred<Unit>? = null

    private val rng = Random(Random.nextLong())
    private val lock = Mutex()

    private var round: RoundState? = null
    private var games: List<MiniGame> = emptyList()

    private var secondsLeft = 0

    /** Runs one play: a live engine when the game has one, otherwise a scripted Go/Stop countdown. */
    private suspend fun runPlay(roundNo: Int, game: MiniGame) {
        // ── Live engine path ────────────────────────────────────────────────────────
        val author = if (isPartyGame(game.key)) ctx.readAsset("party/${game.key}/scene.json") else null
        val engine = liveGameFor(game.key, author)
        if (engine is LiveGame && game.live) {
            runLivePlay(roundNo, game, engine); return
        }
        // ── Scripted Go/Stop path ───────────────────────────────────────────────────
        val done = CompletableDeferred<Unit>().also { earlyFinish = it }
        val go = ArcadePayload.Go(roundNo, game.key, game.durationMs, rng.nextLong(), total = games.size, title = game.title)
        lock.withLock {
            val r = round ?: return
            r.playing = true; r.go = go; r.goAt = System.currentTimeMillis()
            secondsLeft = (game.durationMs / 1000).toInt(); publishPlay(r)
        }
        broadcast(go)
        Sfx.play(Sfx.Sound.GO)
        val start = System.currentTimeMillis()
        var lastTick = Int.MAX_VALUE
        while (!done.isCompleted) {
            val rem = game.durationMs - (System.currentTimeMillis() - start)
            if (rem <= 0) break
            // Rounds up, so 5 shows while 4001 to 5000 ms remain, and 0 appears only once the
            // deadline passes.
            lock.withLock { secondsLeft = ((rem + 999) / 1000).toInt(); round?.let { publishPlay(it) } }
            // Ticks once per whole second from 5 down. lastTick starts at Int.MAX_VALUE so the
            // first such second sounds.
            if (secondsLeft <= 5 && secondsLeft < lastTick) { lastTick = secondsLeft; Sfx.play(Sfx.Sound.TICK) }
            // Capped by rem so the loop wakes at the deadline instead of sleeping past it.
            delay(minOf(250L, rem))
        }
        val stoppedAt = lock.withLock {
            val r = round
            if (r == null) {
                false
            } else {
                r.stopped = true; secondsLeft = 0; publishPlay(r)
                pingDue(r)
            }
        }
        broadcast(ArcadePayload.Stop(roundNo))
        // The ping sounds only when a round was still present and pingDue returned true.
        if (stoppedAt) Sfx.play(Sfx.Sound.PING)
        // After Stop, waits at most 1.5 s for the early-finish signal before clearing the playing
        // flag.
        if (!done.isCompleted) withTimeoutOrNull(1500L) { done.await() }
        lock.withLock { round?.playing = false; earlyFinish = null }
    }
}
