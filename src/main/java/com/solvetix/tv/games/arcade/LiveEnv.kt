package com.solvetix.tv.games.arcade

import com.solvetix.tv.audio.Sfx
import com.solvetix.tv.state.Player
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlin.random.Random

// Everything a live round needs: its players, the phone input queue and
// the hooks for drawing, messaging phones and sound.
//
// The injected hooks (sfx, now, sleep) keep the round logic testable
// off-device: rounds can be driven with plain lambdas.
class LiveEnv(
    val roundNo: Int,
    val players: List<Player>,
    val rng: Random,
    // phone input queue, drained by pump
    val events: Channel<LiveEvent>,
    val show: (Scene) -> Unit,
    // one phone's live hud update, or the shared update
    val send: suspend (targetId: String, ArcadePayload.Live) -> Unit,
    val broadcast: suspend (ArcadePayload.Live) -> Unit,
    val sfx: (Sfx.Sound, Float) -> Unit = { s, v -> Sfx.play(s, v) },
    val drumroll: (crescendo: Boolean) -> Unit = { Sfx.drumroll(it) },
    val now: () -> Long = { System.currentTimeMillis() },
    val sleep: suspend (Long) -> Unit = { delay(it) },
    val bots: List<Player> = emptyList(),
    val away: Set<String> = emptySet()
) {
    // events the pump pulled that are stamped past the current `until`;
    // delivered first on a later pump, timestamps intact.
    private val held = ArrayDeque<LiveEvent>()

    fun live(
        kind: String, n: Int = 0, m: Int = 0, ms: Long = 0L,
        id: String? = null, text: String? = null,
        opts: List<ArcadePayload.Opt> = emptyList()
    ): ArcadePayload.Live = ArcadePayload.Live(roundNo, kind, n, m, ms, id, text, opts)

    // Resolution time of an event: its stamp when it has one, else now().
    fun timeOf(ev: LiveEvent): Long = if (ev.at > 0L) ev.at else now()

    // Drains phone input until `until`: hands over up to 64 queued events
    // stamped no later than `until`, then runs tick (a true result ends the
    // pump), then sleeps at most 50ms before polling again.
    suspend fun pump(until: Long, tick: suspend () -> Boolean = { false },
                     onEvent: suspend (LiveEvent) -> Unit = {}) {
        var drained = 0
        while (true) {
            // After 64 events the tick still runs even if the queue keeps filling; the count
            // resets after each sleep.
            if (drained < 64) {
                // Held events go first, so a deferred event is never overtaken by newer queue
                // entries.
                val e = if (held.isNotEmpty()) held.removeFirst() else events.tryReceive().getOrNull()
                if (e != null) {
                    // not up yet → keep it waiting (FIFO preserved), fall
                    // through to the tick like an empty poll
                    if (e.at <= until) { onEvent(e); drained++; continue }
                    // Put back at the front, the same event is retried each poll, and everything
                    // queued behind it waits for a pump with a later until.
                    held.addFirst(e)
                }
            }
            // This runs at least once per call, even when until has already passed.
            if (tick()) return
            val left = until - now()
            if (left <= 0) return
            // Capped so input is polled at least every 50ms, e.g. 180ms left sleeps 50.
            sleep(left.coerceAtMost(50L))
            drained = 0
        }
    }
}
