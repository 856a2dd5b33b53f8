/*
 * Runs a hot-potato round loop over a LiveEnv: each bomb starts with a random holder and a random
 * fuse, players pass it with "throw" actions, and whoever holds it when the fuse ends is charred.
 * The nested functions share the local state (holder, from, holdSince, bombStart, live, away).
 * Each hand-off goes through hop, which moves the bomb and then rebroadcasts options and the
 * scene. Scores live in a map that scores() reads at any time.
 */
package com.solvetix.tv.games.arcade

import com.solvetix.tv.audio.Sfx
import com.solvetix.tv.state.Player

/** Hot potato: players throw a ticking bomb around until it goes off. */
class PotatoGame : LiveGame {

    companion object {
        const val BOMBS = 3
        const val MIN_FUSE_MS = 9_000L
        const val MAX_FUSE_MS = 16_000L

        /** Points for every other player still in when a bomb goes off. */
        const val SURVIVAL_BONUS = 20

        /** Time a thrown bomb spends in the air before the catcher holds it. */
        const val FLIGHT_MS = 550L

        /** Shortest hold before the holder may throw. */
        const val MIN_HOLD_MS = 350L

        /** How long the blast phase lasts before the next bomb. */
        const val AFTER_MS = 3_200L
    }

    private val score = LinkedHashMap<String, Int>()
    /**
     * Iterates in the order players were first put into the map by run.
     */
    override fun scores() = score.mapValues {
        ArcadeController.Entry(it.value, "${it.value} pts", true)
    }

    override suspend fun run(env: LiveEnv) {
        // A player can be in both live and away: away marks absence, while live only loses players
        // on Left.
        val live = env.players.map { it.id }.toMutableSet()
        env.players.forEach { score[it.id] = 0 }
        val charred = mutableSetOf<String>()
        val away = env.away.toMutableSet()
        var round = 1
        var holder = ""
        var from: String? = null
        var holdSince = 0L
        var bombStart = 0L
        var recentlyCharred: String? = null

        fun roster(): List<Player> = env.players.filter { it.id in live }
        fun seats(): List<Scene.Potato.Seat> =
            roster().map { Scene.Potato.Seat(it, score[it.id] ?: 0, it.id in charred) }

        suspend fun broadcastOpts(to: String? = null) {
            // hop sets holdSince in the future, so this is the remaining air time. For example, a
            // throw at 1,000 ms sets holdSince to 1,550, and at 1,200 ms inFlight is 350; it is 0
            // once caught.
            val inFlight = (holdSince - env.now()).coerceAtLeast(0L)
            // Away players are left out of the options, except the holder, who still gets the
            // frame.
            val opts = roster().filter { it.id !in away || it.id == holder }.map { opt(it) }
            val payload = env.live("bomb", round, BOMBS, inFlight, holder, opts = opts)
                .copy(heldMs = (env.now() - holdSince).coerceAtLeast(0L))
            if (to != null) env.send(to, payload) else env.broadcast(payload)
        }

        fun openScene(phase: Scene.Potato.Phase, at: Long) {
            env.show(
                Scene.Potato(
                    round, BOMBS, phase, at, bombStart,
                    holder, from, holdSince, seats(),
                ),
            )
        }

        suspend fun hop(toId: String, credit: Boolean, forceAt: Long = env.now()) {
            val at = forceAt
            // The thrower earns one point per 100 ms held, counted from landing, so 1,250 ms of
            // holding gives 12 points.
            if (credit) score[holder] = (score[holder] ?: 0) + ((at - holdSince).coerceAtLeast(0L) / 100).toInt()
            from = holder
            holder = toId
            // The catcher's hold clock starts at landing, so the earliest rethrow comes 550 + 350
            // = 900 ms after the throw.
            holdSince = at + FLIGHT_MS
            broadcastOpts()
            env.sfx(Sfx.Sound.WHOOSH, 1f)
            openScene(Scene.Potato.Phase.LIVE, at)
        }

        suspend fun onEvent(e: LiveEvent) {
            when (e) {
                is LiveEvent.Act -> {
                    val at = env.timeOf(e)
                    if (e.kind != "throw" || e.playerId != holder) return
                    val to = e.id ?: return
                    if (to !in live || to in away || to == holder) return
                    // The time is taken from env.timeOf(e), not now, so both this check and the
                    // credit use the moment of the action.
                    if (at - holdSince < MIN_HOLD_MS) return
                    hop(to, credit = true, forceAt = at)
                }
                is LiveEvent.Away, is LiveEvent.Left -> {
                    if (e is LiveEvent.Left) live.remove(e.playerId)
                    away.add(e.playerId)
                    // The leaving player is subtracted explicitly because they may not have been
                    // in away before this event.
                    val candidates = live - away - e.playerId
                    // If the holder drops and someone else is present, the bomb hops to a random
                    // present player without credit; otherwise only the views are refreshed.
                    if (e.playerId == holder && candidates.isNotEmpty()) {
                        hop(candidates.random(env.rng), credit = false)
                    } else {
                        broadcastOpts(); openScene(Scene.Potato.Phase.LIVE, env.now())
                    }
                }
                is LiveEvent.Rejoined -> {
                    live.add(e.playerId); away.remove(e.playerId)
                    broadcastOpts()
                }
            }
        }

        while (round < 4 && live.size >= 2) {
            val avoid = recentlyCharred
            // If everyone is away, the holder is picked from all live players instead.
            val choices = (live - away).ifEmpty { live }
            // Last bomb's victim is avoided unless they are the only choice.
            holder = (choices - setOfNotNull(avoid)).ifEmpty { choices }.random(env.rng)
            from = null
            bombStart = env.now()
            // nextLong excludes the upper bound, so the fuse runs from 9,000 ms to just under
            // 16,000 ms.
            val fuse = bombStart + env.rng.nextLong(MIN_FUSE_MS, MAX_FUSE_MS)
            holdSince = bombStart
            charred.clear()
            broadcastOpts()
            openScene(Scene.Potato.Phase.LIVE, bombStart)
            var nextTick = bombStart
            // The tick lambda yields live.size < 2, the same condition tested again after pump.
            env.pump(fuse, tick = {
                val now = env.now()
                if (now >= nextTick) {
                    // ramp reaches 1 at MAX_FUSE_MS. At 8 s it is 0.5, which gives pitch 1.25 and
                    // a 440 ms tick gap.
                    val ramp = ((now - bombStart).toFloat() / MAX_FUSE_MS).coerceIn(0f, 1f)
                    env.sfx(Sfx.Sound.TICK, 0.8f + 0.9f * ramp)   // ticks speed up as the fuse burns
                    nextTick = now + (700 - 520 * ramp).toLong()
                }
                live.size < 2
            }, onEvent = ::onEvent)
            if (live.size < 2) break

            val sit = holdSince - env.now()                 // let a bomb still in the air land first
            if (sit > 0) env.sleep(sit)
            val dead = holder
            score[dead] = (score[dead] ?: 0) / 2            // the victim loses half their score
            // Away players still count as live here and get the bonus.
            live.minus(dead).forEach { score[it] = (score[it] ?: 0) + SURVIVAL_BONUS }
            charred.add(dead)
            env.broadcast(env.live("boom", round, BOMBS, id = dead, opts = env.players.map { opt(it) }))
            env.sfx(Sfx.Sound.BOOM, 1f)
            openScene(Scene.Potato.Phase.BOOM, env.now())
            // During the blast phase, events only update presence; no throws are handled.
            env.pump(env.now() + AFTER_MS, onEvent = { ev ->
                // Presence is still tracked during the blast; a returning
                // player is sent the boom frame.
                if (ev is LiveEvent.Left) { live.remove(ev.playerId); away.add(ev.playerId) }
                if (ev is LiveEvent.Away) away.add(ev.playerId)
                if (ev is LiveEvent.Rejoined) {
                    live.add(ev.playerId); away.remove(ev.playerId)
                    env.send(
                        ev.playerId,
                        env.live("boom", round, BOMBS, id = dead, opts = env.players.map { opt(it) }),
                    )
                }
            })
            recentlyCharred = dead
            round++
        }
    }
}
