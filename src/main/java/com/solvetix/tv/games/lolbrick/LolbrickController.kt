/*
 * Runs a TV-hosted falling-block match, from fighter picks to results, on a fixed-timestep clock.
 * Phone messages go into an unbounded inbox, are counted per phone, moved into each slot's pending
 * queue and handled a bounded number per step in round-robin order. Each step of advance drains
 * inputs, keeps soft-drop and away-pause state, ticks the phase machine PICK → COUNT → PLAY → END,
 * then publishes a TV screen state and per-phone status snapshots. Each slot has its own outgoing
 * channel, drained by a coroutine that sends the newest status before each queued event. onStart
 * must run first to build slots and roster, and onEnd or ctx.over stops the loop, handling and
 * sends.
 */
package com.solvetix.tv.games.lolbrick

import androidx.compose.runtime.Composable
import com.solvetix.tv.audio.Sfx
import com.solvetix.tv.game.GameResult
import com.solvetix.tv.game.SubgameContext
import com.solvetix.tv.game.SubgameController
import com.solvetix.tv.state.Player
import java.util.ArrayDeque
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.yield
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement

/**
 * TV-side controller for Lolbrick. The TV owns the fixed-step clock; phones send
 * inputs and receive status snapshots.
 */
class LolbrickController(
    private val ctx: SubgameContext,
    private val gameId: String,
    /** When true, [onStart] launches the fixed-timestep [run] loop itself. */
    private val selfRunning: Boolean = true,
    /** Null seeds each match from the clock. */
    private val fixedSeed: Long? = null,
    private val calm: Boolean = false,
    private val sfx: (Sfx.Sound, Float) -> Unit = Sfx::play,
    private val music: (Sfx.Track, Sfx.TrackLease) -> Unit = Sfx::setTrack,
) : SubgameController {

    /**
     * Work items for the host loop: one inbound phone message, or a presence change for a phone.
     */
    private sealed interface Inbox {
        /**
         * seq is the arrivals count stamped in onMessage, compared in handle against the mark
         * stored by onInputOverflow.
         */
        class Message(val id: String, val payload: JsonElement, val seq: Long = 0) : Inbox
        class Away(val id: String) : Inbox
        class Back(val id: String) : Inbox
        class Left(val id: String) : Inbox
    }

    /**
     * Keeps the interface's default unchanged.
     */
    override val admitsLateJoiners: Boolean get() = super.admitsLateJoiners

    /** The running match; null until the pick phase ends. */
    internal var match: BrickMatch? = null
        /**
         * Assigned only in the PICK branch of tick, once seats are fixed.
         */
        private set

    /** This round's music lease; every track change goes through it. */
    private var musicLease: Sfx.TrackLease? = null

    /**
     * Does nothing when no lease is held, so track changes after stopMusic are ignored.
     */
    private fun track(track: Sfx.Track) { musicLease?.let { music(track, it) } }

    /**
     * Switches to NONE before revoking, because track needs the lease; clearing it makes a second
     * call a no-op.
     */
    private fun stopMusic() { track(Sfx.Track.NONE); musicLease?.let(Sfx::revokeTrackLease); musicLease = null }

    /**
     * The TV view composes from the screen state flow, the effect flow and the current pinups
     * composition local.
     */
    @Composable override fun TvScreen() = LolbrickTv(screen, fx, LocalBrickPinups.current)

    // === Controller state ===

    private enum class Phase { PICK, COUNT, PLAY, END }

    /**
     * Unbounded, so trySend from the hooks does not fail for lack of space; the per-phone limit is
     * kept by the queued counters instead.
     */
    private val inbox = Channel<Inbox>(Channel.UNLIMITED)

    // Messages per phone that are queued but not yet handled.
    private val queued = ConcurrentHashMap<String, AtomicInteger>()
    // Phones whose input overflowed upstream, keyed to the arrival count at that moment.
    private val upstreamOverflow = ConcurrentHashMap<String, Long>()
    /**
     * Counts accepted messages; each message carries the value it produced, so a later overflow
     * mark can be told apart from messages sent after it.
     */
    private val arrivals = AtomicLong()
    // Phones that hit MAX_QUEUED_PER_PHONE; their soft drop is released until the queue empties.
    private val overflowed: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * Starts as Loading; only show replaces it.
     */
    private val _screen = MutableStateFlow<BrickScreen>(BrickScreen.Loading)
    val screen: StateFlow<BrickScreen> get() = _screen

    /** Visual match events, dropped-oldest. */
    private val _fx = MutableSharedFlow<BrickFx>(extraBufferCapacity = 64, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    /**
     * Read-only view; with DROP_OLDEST, tryEmit in react never suspends and a slow collector loses
     * old effects instead.
     */
    val fx: SharedFlow<BrickFx> get() = _fx

    // === Roster ===

    private class Slot(val player: Player, val color: Int) {
        /**
         * Starting fighter follows the join index, e.g. color 5 with four fighters starts on
         * fighter 5 mod 4 = 1.
         */
        var fighter: Int = color % Fighter.entries.size
        var locked: Boolean = false
        var away: Boolean = false
        /**
         * Steps this phone's well may stay paused while away; advance spends it one per step.
         */
        var pauseLeft: Int = PAUSE_BUDGET_TICKS
        /**
         * stepCount at which a held soft drop is released; 0 means none is held.
         */
        var softUntil: Long = 0
        /**
         * gone is set when the phone leaves; watcher marks a gone phone that came back, so it
         * still gets "watch" statuses.
         */
        var gone: Boolean = false
        var watcher: Boolean = false
        /**
         * Index into the match wells; -1 until PICK ends, and stays -1 for a phone gone by then.
         */
        var seat: Int = -1
        /**
         * Last status built, without its revision; compared in sendStatuses to detect a change,
         * and set to null to force a push.
         */
        var last: BrickPayload.Status? = null
        /**
         * Volatile because the slot's sender coroutine reads it while the host loop writes it.
         */
        @Volatile var latest: BrickPayload.Status? = null
        /**
         * Bumped on each changed status; events carry the value so a phone can tell which status
         * they follow.
         */
        var revision: Long = 0L
        /**
         * Messages taken from the inbox that wait here for round-robin handling in drainInputs.
         */
        val pending = ArrayDeque<Inbox.Message>()
        /**
         * Cached copies reused by frame while the well's arrays are unchanged.
         */
        var grid: IntArray? = null
        var powers: IntArray? = null
        var stash: IntArray? = null
        var mods: IntArray? = null
        /**
         * Match ticks until which each mood holds; mood checks them in a fixed order.
         */
        var happyUntil: Int = 0
        var hitUntil: Int = 0
        var evilUntil: Int = 0
        var gaspUntil: Int = 0
        /**
         * Counted inputs handled this step; advance resets it after tick.
         */
        var inputs: Int = 0
        /**
         * Holds at most 16 payloads, dropping the oldest, so trySend from the host loop never
         * waits on a slow phone.
         */
        val out = Channel<BrickPayload>(16, BufferOverflow.DROP_OLDEST)
    }

    /**
     * Volatile because onMessage and onInputOverflow read it on caller threads while onStart
     * writes it.
     */
    @Volatile private var rosterIds: Set<String> = emptySet()
    /**
     * Up to MAX_SEATS joined players, in join order, whose index is their color.
     */
    private var slots: List<Slot> = emptyList()
    /**
     * Players seated when PICK ended, indexed by seat; empty until then.
     */
    private var playing: List<Slot> = emptyList()
    private var phase = Phase.PICK

    // === Run ===

    @Volatile private var ended = false

    /**
     * Raised by every advance call that gets past its first check; clocks soft-drop holds and the
     * per-step sound dedupe.
     */
    private var stepCount = 0L
    /**
     * Raised only after a completed tick; paces the status pushes.
     */
    private var steps = 0L

    /**
     * Both set by finish; tick's END branch falls back to an empty result if result is null.
     */
    private var end: BrickScreen.End? = null
    private var result: GameResult? = null
    /**
     * Looked up once, on first read, which is the first solo status built.
     */
    private val soloBest: Int by lazy { ctx.houseRecord("solo")?.score ?: 0 }
    // Per-step sound dedupe: each sound plays at most once per step.
    private var sounded = 0
    /**
     * Starts at -1 so the first step resets the sound mask.
     */
    private var soundedStep = -1L

    // === GameAdapter hooks ===

    override suspend fun onStart(players: List<Player>) {
        // Taken first, so later track calls have a lease to pass.
        musicLease = Sfx.acquireTrackLease()
        // Players past MAX_SEATS get no slot, so the roster check drops their messages.
        slots = players.take(MAX_SEATS).mapIndexed { i, p -> Slot(p, i) }
        // Only these ids pass the filter in onMessage and onInputOverflow.
        rosterIds = slots.map { it.player.id }.toSet()
        // One sender coroutine per slot for the life of the scope.
        slots.forEach { slot -> ctx.scope.launch { onStartSlotLoop(slot) } }
        // Otherwise the game moves only when advance and wakeInputs are called from outside.
        if (selfRunning) ctx.scope.launch(Dispatchers.Default) { run() }
    }

    override suspend fun onMessage(playerId: String, payload: JsonElement) {
        // An empty roster means onStart has not run yet.
        if (ended || rosterIds.isEmpty() || playerId !in rosterIds) return
        val p = queued.getOrPut(playerId) { AtomicInteger() }
        // The lock keeps the count check, the overflow mark and the enqueue in one step against
        // advance's sweep of overflowed. E.g. a 33rd queued message raises the count to 33 > 32,
        // is undone to 32, marks the phone and is dropped.
        synchronized(overflowed) {
            if (p.incrementAndGet() > MAX_QUEUED_PER_PHONE) { p.decrementAndGet()
                overflowed += playerId
                return
            }
            // The arrival number is taken only for messages that pass the limit.
            val sent = inbox.trySend(Inbox.Message(playerId, payload, arrivals.incrementAndGet())).isSuccess
            // Undoes the count when the inbox refuses the item, so the phone does not lose a slot.
            if (!sent) p.decrementAndGet()
        }
    }

    override fun onInputOverflow(playerId: String) {
        // Marks the arrivals count now; only messages stamped later can clear the mark.
        if (!ended && playerId in rosterIds) upstreamOverflow[playerId] = arrivals.get()
    }

    /**
     * Presence changes are not counted against the per-phone limit.
     */
    override suspend fun onPlayerAway(playerId: String) { inbox.trySend(Inbox.Away(playerId)) }
    override suspend fun onPlayerRejoined(playerId: String) { inbox.trySend(Inbox.Back(playerId)) }
    override suspend fun onPlayerLeft(playerId: String) { inbox.trySend(Inbox.Left(playerId)) }

    override suspend fun onEnd() {
        // Set before stopping music so the loop, handling and send all stop from here on.
        ended = true
        stopMusic()
    }

    private suspend fun onStartSlotLoop(slot: Slot) {
        // Before each queued payload, push the latest status if it is newer than the last one sent.
        var sent = -1L                                    // last rev pushed — old ones are junk
        // Status payloads in the channel only act as wake-ups: what goes out is slot.latest, and
        // only when its rev is above the last sent. E.g. statuses 3, 4, 5 queued while latest is
        // 5: the first sends 5, the next two send nothing.
        for (msg in slot.out) {
            slot.latest?.let { snap ->
                if (snap.rev > sent) { send(slot.player.id, snap); sent = snap.rev }
            }
            if (msg is BrickPayload.Event) send(slot.player.id, msg)   // never losable
        }
    }

    /** Sends one payload to a phone; dropped once the game has ended. */
    internal suspend fun send(id: String, payload: BrickPayload) {
        // Payloads still queued after the end are dropped here.
        if (ended) return
        ctx.sendTo(id, wire.encodeToJsonElement(payload))
    }

    // === Host pump ===

    private suspend fun run() {
        // Times are counted from origin on the monotonic clock, and ran counts the steps done.
        val origin = nowMs(); var ran = 0L
        while (true) {
            if (ended) return
            if (ctx.over) { ended = true; stopMusic(); return }
            // Steps due so far: elapsed milliseconds × TICKS_PER_SECOND / 1000, rounded down.
            val due = (nowMs() - origin) * TICKS_PER_SECOND / 1000
            // E.g. ran 10 and due 30: ran jumps to 24, so only 6 catch-up steps run.
            if (due - ran > MAX_CATCH_UP) ran = due - MAX_CATCH_UP        // spiral guard: drop the backlog
            while (ran < due && !ended && !ctx.over) { advance(); ran++ }
            if (ended) return
            // Sleep until the next input or the next step's deadline.
            val ahead = (ran + 1) * 1000 / TICKS_PER_SECOND + origin - nowMs()
            // Waits for the first inbox item or the next step's deadline; an item received here is
            // handled at once through wake, so input shows without waiting for a step.
            if (ahead > 0) select<Unit> { inbox.onReceive { wake(it) }; onTimeout(ahead) {} } else yield()
        }
    }

    /**
     * nanoTime is monotonic, so wall-clock changes do not disturb the step timing.
     */
    private fun nowMs(): Long = System.nanoTime() / 1_000_000

    /**
     * Opens the match's input batch before accepting the item, as drainInputs does, then drains
     * the rest.
     */
    private fun wake(first: Inbox) { if (ended || ctx.over) return; match?.beginInputs(); accept(first); if (!ended && !ctx.over) wakeInputs() }
    /**
     * Handles queued inputs and republishes the screen without stepping the match.
     */
    internal fun wakeInputs() { if (!ended && !ctx.over) { drainInputs(); show() } }

    /**
     * One fixed step, in order: inputs, soft-drop and pause upkeep, tick, screen, and every
     * STATUS_EVERY steps a status push.
     */
    internal suspend fun advance() {
        if (ended || ctx.over) { stopMusic(); return }
        stepCount++

        drainInputs()
        if (ended || ctx.over) { stopMusic(); return }
        // Release the soft drop of phones that flooded their queue; forget them once the queue is empty.
        if (overflowed.isNotEmpty()) synchronized(overflowed) {
            val it = overflowed.iterator()
            while (it.hasNext()) { val id = it.next()
                // Forgotten once its queue is empty, but the release below still runs for it this
                // step.
                if ((queued[id]?.get() ?: 0) <= 0) it.remove()
                // Only a seated phone that has not left gets the release.
                slots.firstOrNull { it.player.id == id && !it.gone && it.seat >= 0 }?.let { s -> s.softUntil = 0; match?.input(s.seat, Move.SOFT_OFF) }
            } }
        // Expire time-held soft drops.
        slots.forEach { s -> if (s.softUntil in 1..stepCount) { s.softUntil = 0; if (s.seat >= 0) match?.input(s.seat, Move.SOFT_OFF) } }
        // Phones that overflowed upstream may have lost their soft-off; keep it released.
        upstreamOverflow.keys.forEach { id -> slots.firstOrNull { it.player.id == id && it.seat >= 0 }?.let { s -> s.softUntil = 0; match?.input(s.seat, Move.SOFT_OFF) } }
        // Spend the pause budget of away players whose well is paused.
        val m1 = match
        // The budget is spent only in PLAY, while the showdown countdown is at most 1 and the
        // match is running, for an away player whose living well is paused. E.g. with 720 ticks,
        // the well unpauses on the 720th such step.
        if (m1 != null) slots.forEach { s ->
            if (phase == Phase.PLAY && m1.showdownCountdown <= 1 && !m1.over && s.away
                && s.seat >= 0 && m1.wells[s.seat].alive && m1.paused[s.seat]) {
                if (--s.pauseLeft <= 0) m1.paused[s.seat] = false
            }
        }
        // Runs even when no input arrived; the phase machine needs the tick.
        tick()
        // Resets the per-step budgets after tick, so the next step's drains start fresh.
        drained = 0; slots.forEach { it.inputs = 0 }
        if (ended) return
        show()
        steps++
        if (steps % STATUS_EVERY == 0L) sendStatuses()
    }

    /**
     * Messages handled this step across all phones, shared by the drains in wake and in advance.
     */
    private var drained = 0

    private fun accept(m: Inbox) {
        // Messages wait in their phone's queue; other inbox items are handled at once.
        if (m is Inbox.Message) {
            val s = slots.find { it.player.id == m.id }
            // A message from a phone with no slot still frees its count.
            if (s == null) { queued[m.id]?.decrementAndGet(); return }
            s.pending.addLast(m)
            return
        }
        // Away/Back drop the phone's pending messages.
        val id = when (m) { is Inbox.Away -> m.id; is Inbox.Back -> m.id; else -> null }
        // Each dropped message frees one count, so the phone's limit is restored.
        if (id != null) slots.find { it.player.id == id }?.let { s -> while (s.pending.pollFirst() != null) queued[id]?.decrementAndGet() }
        // Presence changes apply at once and push fresh statuses.
        handle(m); sendStatuses()
    }

    /**
     * Moves everything from the inbox into the per-phone queues, then handles up to
     * MAX_DRAIN messages per step, taking one phone at a time in rotation.
     */
    private fun drainInputs() {
        if (ended || ctx.over) return
        match?.beginInputs()
        // Moves the whole inbox first; the MAX_DRAIN limit applies only to handling.
        while (true) accept(inbox.tryReceive().getOrNull() ?: break)
        while (drained < MAX_DRAIN) {
            var took = false
            for (i in slots.indices) {
                // nextPhone persists across calls, so the rotation resumes where it stopped. E.g.
                // phones A, B, C with 2, 1, 0 pending: handled A, B, A, then the loop ends.
                val s = slots[nextPhone]; nextPhone = (nextPhone + 1) % slots.size
                val m = s.pending.pollFirst() ?: continue
                drained++
                if (ended || ctx.over) return
                took = true; handle(m); break
            }
            // A full pass with nothing pending ends the drain.
            if (!took) break
        }
    }
    /**
     * With no slots the for loop never runs, so the modulo by a size of zero is never reached.
     */
    private var nextPhone = 0


    private fun handle(m: Inbox) {
        if (ended || ctx.over) return
        when (m) {
            is Inbox.Message -> {
                // The count drops before any check, so ignored messages also free space.
                queued[m.id]?.decrementAndGet()
                // Messages from phones that left are ignored.
                val s = slots.find { it.player.id == m.id && !it.gone } ?: return
                // A payload that fails to decode is ignored.
                val p = runCatching { wire.decodeFromJsonElement<BrickPayload>(m.payload) }.getOrNull() ?: return
                when (p) {
                    is BrickPayload.Pick -> if (phase == Phase.PICK && !s.locked) {
                        // An out-of-range fighter index is ignored, but the lock still applies.
                        if (p.f in Fighter.entries.indices) s.fighter = p.f
                        if (p.lock) s.locked = true
                    }
                    is BrickPayload.In -> move(p.k)?.let {
                        // A soft-off sent after the upstream overflow clears it.
                        if (it == Move.SOFT_OFF) {
                            val at = upstreamOverflow[m.id]
                            // Only a soft-off stamped after the overflow mark clears it; older
                            // ones leave the mark in place.
                            if (at != null && m.seq > at) upstreamOverflow -= m.id
                        }
                        // While the mark stands, soft-ons are ignored so the drop stays released.
                        if (it == Move.SOFT_ON && upstreamOverflow.containsKey(m.id)) return@let
                        // A repeated soft-on only extends the hold and costs no input budget.
                        if (it == Move.SOFT_ON && s.softUntil > 0) {
                            match?.input(s.seat, it)
                            s.softUntil = stepCount + SOFT_KEEP_TICKS
                        } else {
                            // Soft-off is never counted. E.g. with a limit of 6, the seventh
                            // counted input in a step is dropped.
                            if (it != Move.SOFT_OFF) { if (s.inputs++ >= MAX_INPUTS_PER_STEP) return@let }
                            match?.input(s.seat, it)
                            if (it == Move.SOFT_ON) s.softUntil = stepCount + SOFT_KEEP_TICKS
                            if (it == Move.SOFT_OFF) s.softUntil = 0
                        }
                    }
                    is BrickPayload.Use -> if (phase == Phase.PLAY) {
                        // The target is found by color; an unknown color gives -1.
                        val tgt = playing.firstOrNull { it.color == p.to }?.seat ?: -1
                        match?.use(s.seat, p.slot, tgt)
                    }
                    is BrickPayload.Sig -> if (phase == Phase.PLAY) match?.signature(s.seat)
                    is BrickPayload.Collapse -> if (phase == Phase.PLAY) match?.collapse(s.seat)
                    is BrickPayload.Sync -> s.last = null
                    else -> {}
                }
                // Reacts to any match events the input caused before statuses go out.
                flushEvents()
                // Movement inputs other than a hard drop don't push a status.
                if (p !is BrickPayload.In || p.k == "d") sendStatuses()
            }
            is Inbox.Away -> { val s = slots.find { it.player.id == m.id } ?: return; s.away = true
                // Releases the soft drop and pauses the well only while pause budget remains.
                val lm = match; s.softUntil = 0
                if (lm != null && s.seat >= 0) { lm.wells[s.seat].input(Move.SOFT_OFF); lm.paused[s.seat] = s.pauseLeft > 0 } }
            is Inbox.Back -> { val s = slots.find { it.player.id == m.id } ?: return
                // A returning phone starts clean: no overflow mark and no soft hold.
                upstreamOverflow -= m.id
                s.softUntil = 0
                s.away = false
                // Forces a fresh status to the returning phone.
                s.last = null
                // A phone that had left comes back only as a watcher.
                if (s.gone) { s.watcher = true; return }
                if (s.seat >= 0) { val lm = match; if (lm != null) { lm.wells[s.seat].input(Move.SOFT_OFF); lm.paused[s.seat] = false } } }
            is Inbox.Left -> { val s = slots.find { it.player.id == m.id } ?: return
                // Leaving forfeits a seated well; the slot is kept but marked gone.
                s.gone = true; s.watcher = false; if (s.seat >= 0) match?.forfeit(s.seat) }
        }
    }

    /** Reacts to the match events collected so far, then clears them. */
    private fun flushEvents() {
        val m = match ?: return
        // Iterates by index up to the count at the start, then clears the list.
        val n = m.events.size
        for (i in 0 until n) react(m, m.events[i])
        m.events.clear()
    }

    /**
     * Unknown keys give null and the input is ignored.
     */
    private fun move(k: String): Move? = when (k) {
        "l" -> Move.LEFT; "r" -> Move.RIGHT
        "t" -> Move.ROTATE; "d" -> Move.DROP; "s0" -> Move.SOFT_OFF; "s1" -> Move.SOFT_ON
        else -> null
    }

    private suspend fun tick() {
        // Counts ticks since the last enter call; each phase branch reads it.
        phaseTicks++
        when (phase) {
            Phase.PICK -> {
                val all = slots.filter { !it.gone }
                // If everyone left during picks, the game ends with an empty result.
                if (all.isEmpty()) return finishEmpty()
                // Starts early once each present phone is locked or away and at least one is
                // locked; otherwise it waits until PICK_TICKS.
                val ready = all.all { it.locked || it.away } && all.any { it.locked }
                if (!ready && phaseTicks < PICK_TICKS) return
                // Unlocked phones are locked to their current fighter when time runs out.
                all.forEach { it.locked = true }
                playing = all
                // Seats follow join order among the phones still present.
                playing.forEachIndexed { i, s -> s.seat = i }
                // A fixed seed repeats the match; otherwise the clock and nanoTime are mixed.
                val seed = fixedSeed ?: (ctx.nowMillis() xor System.nanoTime())
                val m = BrickMatch(playing.map { Fighter.entries[it.fighter] }, seed)
                // Players already away start paused.
                playing.forEach { if (it.away) m.paused[it.seat] = true }
                match = m
                enter(Phase.COUNT)
            }
            Phase.COUNT -> {
                // A tick sound on the first tick of each second before COUNT_TICKS.
                if (phaseTicks % TICKS_PER_SECOND == 1 && phaseTicks < COUNT_TICKS) sfx(Sfx.Sound.TICK, 1f)
                if (phaseTicks >= COUNT_TICKS) { sfx(Sfx.Sound.LB_GO, 1f); track(Sfx.Track.LOLBRICK); enter(Phase.PLAY) }
            }
            Phase.PLAY -> {
                val m = match ?: return
                m.step()
                flushEvents()
                // finish must run before enter so the END statuses see end and result.
                if (m.over) { finish(m); enter(Phase.END) }
            }
            Phase.END -> {
                if (phaseTicks >= END_TICKS) {
                    // ended is set before endGame, so no further step, handling or send runs.
                    val g = result ?: GameResult(gameId)
                    ended = true
                    ctx.endGame(g)
                }
            }
        }
    }

    private var phaseTicks = 0

    private fun enter(p: Phase) {
        // Clearing last on every slot forces each phone a fresh status on the phase change.
        phase = p; phaseTicks = 0
        slots.forEach { it.last = null }                      // every phone gets a fresh status
        sendStatuses()
    }

    private suspend fun finishEmpty() {
        ended = true
        ctx.endGame(GameResult(gameId))
    }

    // === Events ===

    /** Sends an event to a phone, tagged with the revision of its latest status. */
    private fun event(s: Slot, e: BrickPayload.Event) {
        // Statuses are pushed first so latest's revision describes the state at the time of the
        // event.
        sendStatuses()
        s.out.trySend(e.copy(rev = s.latest?.rev ?: 0L))
    }

    private fun react(m: BrickMatch, e: MatchEvent) {
        // Attacks show through their flights, not as effects.
        val swing = e is MatchEvent.Attack
        // Attack, Delivered and Cancelled skip the effect flow; all other events go to the TV.
        if (!swing && e !is MatchEvent.Delivered && e !is MatchEvent.Cancelled) _fx.tryEmit(BrickFx(m.tick, e))
        sound(e)
        // Mood timers are match ticks, e.g. a row clear at tick 500 sets happyUntil to 590.
        val t = m.tick
        when (e) {
            is MatchEvent.InWell -> when (e.event) {
                is WellEvent.Rows -> playing[e.seat].happyUntil = t + 90
                else -> {}
            }
            is MatchEvent.Attack -> {
                val from = playing[e.from]; val to = playing[e.to]
                // A bounced attack makes the target look evil; otherwise the thrower does.
                if (e.bounced) to.evilUntil = t + 100 else from.evilUntil = t + 100
                event(from, BrickPayload.Event(if (e.bounced) "bounced" else "threw", e.power.key, from.color, to.color))
            }
            is MatchEvent.Delivered -> {
                val to = playing[e.to]; to.hitUntil = t + 80
                event(to, BrickPayload.Event("hit", e.power.key, playing[e.from].color, to.color))
            }
            is MatchEvent.Cancelled -> {}
            is MatchEvent.Help -> event(playing[e.seat], BrickPayload.Event("help", e.power.key, playing[e.seat].color))
            is MatchEvent.Signature -> {
                val s = playing[e.seat]; s.evilUntil = t + 120
                for (o in playing) {
                    // Only other living seats gasp, but every seat, the caster included, gets the
                    // event.
                    if (o != s && m.wells[o.seat].alive) o.gaspUntil = t + 100
                    event(o, BrickPayload.Event("sig", e.fighter.key, s.color))
                }
            }
            is MatchEvent.Stashed -> event(playing[e.seat], BrickPayload.Event("got", e.power.key, to = playing[e.seat].color))
            is MatchEvent.Collapse -> {
                playing[e.seat].happyUntil = t + 120
                // Every seat hears of the collapse, including the one that made it.
                for (o in playing) event(o, BrickPayload.Event("col", from = playing[e.seat].color))
            }
            is MatchEvent.Showdown -> for (s in playing) event(s, BrickPayload.Event("duel", from = playing[e.a].color, to = playing[e.b].color))
            is MatchEvent.Ceiling -> { if (e.by >= 0) { playing[e.seat].gaspUntil = t + 60; event(playing[e.seat], BrickPayload.Event("crush", from = playing[e.by].color, to = playing[e.seat].color)) } }
            is MatchEvent.Over -> {}
        }
    }

    private fun sound(e: MatchEvent) {
        // Pitch rises with cleared rows, e.g. 3 rows plays LB_CLEAR at 1 + 0.12 × 2 = 1.24; 4 or
        // more play LB_BIG_CLEAR.
        var key: Sfx.Sound; var pitch = 1f
        when (e) {
            is MatchEvent.InWell -> when (val we = e.event) {
                is WellEvent.Rows -> { if (we.rows.size >= 4) key = Sfx.Sound.LB_BIG_CLEAR
                    else { key = Sfx.Sound.LB_CLEAR; pitch = 1f + 0.12f * (we.rows.size - 1) } }
                is WellEvent.Landed -> { if (!we.hard) return; key = Sfx.Sound.LB_DROP }
                is WellEvent.SecondWind -> key = Sfx.Sound.REVEAL
                is WellEvent.Collected -> key = Sfx.Sound.LB_PICKUP
                is WellEvent.KnockedOut -> key = Sfx.Sound.LB_OUT
            }
            is MatchEvent.Attack -> { key = Sfx.Sound.LB_HIT; if (e.bounced) pitch = 0.8f }
            is MatchEvent.Signature -> key = when (e.fighter.key) {
                "soldier" -> Sfx.Sound.LB_AIR_STRIKE
                "glam" -> Sfx.Sound.LB_HEARTBREAKER
                "goon" -> Sfx.Sound.LB_GROUND_POUND
                else -> Sfx.Sound.LB_BASS_DROP
            }
            is MatchEvent.Help -> { key = Sfx.Sound.LB_PICKUP; pitch = 1.3f }
            is MatchEvent.Collapse -> key = Sfx.Sound.LB_COLLAPSE
            is MatchEvent.Showdown -> { key = Sfx.Sound.LB_GO; pitch = 0.9f; track(Sfx.Track.LOLBRICK_SHOWDOWN) }
            is MatchEvent.Ceiling -> { if (e.by < 0) return; key = Sfx.Sound.LB_SLAM }
            is MatchEvent.Over -> { stopMusic()
                // A solo match ends silently apart from stopping the music.
                if (match?.solo == true) return
                key = Sfx.Sound.LB_WIN }
            is MatchEvent.Stashed, is MatchEvent.Delivered, is MatchEvent.Cancelled -> return
        }
        // One bit per sound ordinal in an Int mask, reset on the first sound of each new step.
        val bit = 1 shl key.ordinal
        if (soundedStep != stepCount) { soundedStep = stepCount; sounded = 0 }
        if (sounded and bit != 0) return
        sounded = sounded or bit
        sfx(key, pitch)
    }

    // === Snapshots out ===

    private fun show() {
        _screen.value = when (phase) {
            Phase.PICK -> {
                // The pick screen is rebuilt only when its seconds, seat count or a seat's
                // fighter, lock or away flag changed.
                val pick = _screen.value as? BrickScreen.Pick
                // Keep the current pick screen while nothing on it changed.
                if (pick != null && pick.secs == secsLeft(PICK_TICKS) && pick.seats.size == slots.count { !it.gone } &&
                    pick.seats.all { seat -> slots.any { !it.gone && seat.player == it.player && seat.fighter == it.fighter && seat.locked == it.locked && seat.away == it.away } }) return
                BrickScreen.Pick(slots.filter { !it.gone }.map { PickSeat(it.player, it.color, it.fighter, it.locked, it.away) }, secsLeft(PICK_TICKS))
            }
            Phase.COUNT, Phase.PLAY -> {
                val m = match ?: return
                // The countdown shows only during COUNT; round seconds read 0 once the showdown
                // starts.
                BrickScreen.Play(m.tick, if (phase == Phase.COUNT) secsLeft(COUNT_TICKS) else 0, roundSecs(m), m.level, m.solo,
                    playing.map { frame(m, it) }, m.showdown, ceilSecs(m.showdownCountdown), ceilSecs(m.squeezeIn),
                    m.liveFlights, m.flightTerminals)
            }
            // Shows the end screen once finish has built it; until then the screen stays as it
            // was.
            Phase.END -> end ?: return
        }
    }

    /** Returns [old] while it still equals [now], so unchanged arrays keep their identity. */
    private fun retained(old: IntArray?, now: IntArray): IntArray {
        // Copies on change, so the cached array is never the well's live array.
        if (old == null || !old.contentEquals(now)) return now.copyOf()
        return old
    }

    private fun frame(m: BrickMatch, s: Slot): SeatFrame {
        val w = m.wells[s.seat]
        // mods is reused only if each mod's remaining ticks match; otherwise a new array is built
        // and cached.
        return SeatFrame(s.player, s.color, s.fighter,
            retained(s.grid, w.grid).also { s.grid = it }, retained(s.powers, w.powers).also { s.powers = it },
            w.shape.id, w.turn, w.px, w.py, w.landingY(), w.piecePower, w.piecePowerBlock, w.next.shape,
            w.score, w.rows, m.place(s.seat), w.alive, s.away, w.danger(),
            m.shield[s.seat], retained(s.stash, m.stash[s.seat]).also { s.stash = it }, m.charge[s.seat],
            s.mods.let { c -> if (c != null && Mod.entries.all { c[it.ordinal] == w.ticksLeft(it) }) c else IntArray(Mod.entries.size) { w.ticksLeft(Mod.entries[it]) }.also { s.mods = it } },
            mood(m, s), w.ceiling, m.placed[s.seat].toFloat() / 40, m.collapsed[s.seat]
        )
    }

    private fun sendStatuses() {
        val m = match
        val standing = m?.standings()
        // Before the match, all present phones; after, the seated players in seat order.
        val seats = (if (m == null) slots.filter { !it.gone } else playing).map { s ->
            BrickPayload.Seat(s.color, s.player.name, s.fighter, s.locked,
                m?.wells?.get(s.seat)?.alive ?: true, m?.wells?.get(s.seat)?.score ?: 0,
                standing?.indexOf(s.seat)?.plus(1) ?: 0)
        }
        for (s in slots) {
            // Gone phones get statuses only as watchers; away phones get none until they return.
            if (s.gone && !s.watcher) continue
            if (s.away) continue
            val st = status(s, seats)
            // last holds the status without a revision, so an unchanged state does not bump the
            // revision.
            if (st != s.last) {
                s.last = st; s.revision++
                s.latest = st.copy(rev = s.revision)
                s.out.trySend(s.latest!!)
            }
        }
    }

    private fun status(s: Slot, seats: List<BrickPayload.Seat>): BrickPayload.Status {
        val m = match
        // A phone gone with no seat or before a match only watches.
        if (s.gone && (s.seat < 0 || m == null)) return BrickPayload.Status(ph = "watch", seat = -1, f = s.fighter, cast = seats, calm = calm)
        if (phase == Phase.PICK || m == null) return BrickPayload.Status(
            ph = "pick",
            seat = s.color, f = s.fighter, locked = s.locked, secs = secsLeft(PICK_TICKS),
            cast = seats, solo = slots.count { !it.gone } == 1, calm = calm)
        // Place is the seat's index in the standings plus one.
        val w = m.wells[s.seat]; val you = m.stash[s.seat]; val standing = m.standings()
        val st = BrickPayload.Status(
            ph = when (phase) { Phase.COUNT -> "count"; Phase.END -> "end"; else -> "play" },
            seat = s.color, f = s.fighter, locked = true,
            secs = if (phase == Phase.COUNT) secsLeft(COUNT_TICKS) else roundSecs(m),
            mood = mood(m, s), place = standing.indexOf(s.seat) + 1, of = m.seats,
            score = w.score, rows = w.rows, level = m.level,
            next = Bricks.all[w.next.shape].turns[0].toList(),
            stash = you.map { if (it >= 0) Power.entries[it].key else "" },
            atk = you.map { it >= 0 && Power.entries[it].attack },
            charge = m.charge[s.seat], chargeMax = 15,
            alive = w.alive, danger = w.danger(),
            shield = m.shield[s.seat], mods = Mod.entries.filter { w.has(it) }.map { it.name.lowercase() },
            cast = seats, solo = m.solo, best = if (m.solo) soloBest else 0,
            duel = m.showdown, duelIn = ceilSecs(m.showdownCountdown), ceil = w.ceiling, squeeze = ceilSecs(m.squeezeIn),
            col = m.placed[s.seat], colMax = 40, colUsed = m.collapsed[s.seat],
            calm = calm)
        // won and record are filled only in END.
        if (phase != Phase.END) return st
        return st.copy(
            won = !m.solo && m.ranking.firstOrNull() == s.seat,
            record = end?.record == true)
    }

    /**
     * Rounds up in 60-tick units, e.g. 61 ticks gives 2 and 0 gives 0.
     */
    private fun ceilSecs(ticks: Int): Int = (ticks + 59) / 60
    /**
     * Rounds down and stops at 0.
     */
    private fun roundSecs(m: BrickMatch): Int =
        if (!m.showdown) ((m.limitTicks - m.tick) / TICKS_PER_SECOND).coerceAtLeast(0) else 0
    /**
     * Rounds up and stops at 0, e.g. limit 1800 with phaseTicks 1741 gives (59 + 59) / 60 = 1.
     */
    private fun secsLeft(limit: Int): Int =
        ((limit - phaseTicks + 59) / 60).coerceAtLeast(0)

    private fun mood(m: BrickMatch, s: Slot): String {
        val w = m.wells[s.seat]; val t = m.tick
        // The first matching case wins, so a knocked-out or away player never shows hit or panic.
        return when {
            !w.alive -> "out"
            s.away -> "unsure"
            t < s.hitUntil -> "hit"
            t < s.gaspUntil -> "gasp"
            t < s.evilUntil -> "evil"
            w.danger() -> "panic"
            t < s.happyUntil -> "happy"
            // Last place in a multi-player match looks sad only after tick 1200.
            !m.solo && m.place(s.seat) == m.seats && t > 1200 -> "sad"
            else -> "steady"
        }
    }

    // === End ===

    private fun finish(m: BrickMatch) {
        val solo = m.solo
        val ranking = m.ranking
        // Lines follow the match ranking; place is the ranking index plus one.
        val lines = ranking.mapIndexed { i, si ->
            val s = playing[si]; EndLine(s.player, s.color, s.fighter, m.wells[si].score, m.wells[si].rows, i + 1)
        }
        // A solo round may set the house record.
        val record = solo && lines[0].score > 0 &&
            ctx.offerHouseRecord("solo", lines[0].player.name, lines[0].score, lines[0].score.toString())
        val replay = playing.map { frame(m, it) }
        end = BrickScreen.End(lines, solo, record, replay, m.tick, m.flightTerminals)
        // Points by place, e.g. 5, 3, 2, 1, and 1 for any later place; a solo round has no winner
        // or leaderboard.
        result = GameResult(gameId, winner = if (solo) null else lines[0].player,
            leaderboard = if (solo) emptyList() else lines.map { GameResult.ScoreLine(it.player.id, PLACE_POINTS.getOrElse(it.place - 1) { 1 }) })
    }

    companion object {
        /** Points per finishing place; places beyond the list get 1. */
        val PLACE_POINTS = listOf(5, 3, 2, 1)
        /**
         * Phase lengths in ticks.
         */
        const val PICK_TICKS = 1800
        const val COUNT_TICKS = 180
        const val END_TICKS = 720
        /** How long a soft drop is held without a repeated soft-on. */
        const val SOFT_KEEP_TICKS = 45L
        /** Per-player pause budget while away, in sim ticks. */
        const val PAUSE_BUDGET_TICKS = END_TICKS
        const val MAX_SEATS = 4
        /** Fixed-timestep catch-up cap, in sim ticks. */
        const val MAX_CATCH_UP = 6L
        /** Messages a phone may have queued before further ones are dropped. */
        const val MAX_QUEUED_PER_PHONE = 32
        /** Messages handled per step across all phones. */
        const val MAX_DRAIN = 64
        /** Counted inputs handled per phone per step. */
        const val MAX_INPUTS_PER_STEP = 6
        /**
         * Unknown fields from phones are ignored, and defaults are encoded so phones receive every
         * field.
         */
        private val wire = Json { ignoreUnknownKeys = true; encodeDefaults = true }
        /** Steps between status pushes to the phones. */
        const val STATUS_EVERY = 6L
    }
}
