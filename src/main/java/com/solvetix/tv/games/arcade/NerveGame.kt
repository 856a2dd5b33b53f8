/*
 * Runs a multi-pot push-your-luck round in which players opt in during a timed arm phase, then
 * each decides when to release during a climb that ends at a randomly drawn bust time. The run
 * method drives every pot through the same three waits on env.pump: arm, climb and an after pause.
 * totals is the one piece of state kept across pots and read by scores. Per-pot maps for holding,
 * status and banked feed both the shared scene and the private messages a rejoining player
 * receives.
 */
package com.solvetix.tv.games.arcade

import com.solvetix.tv.audio.Sfx
import kotlin.math.ln

/**
 * Nerve — played over [POTS] pots. During the arm phase players choose to hold;
 * during the climb the pot value grows until a hidden bust time. Releasing
 * before then banks the current value; anyone still holding at the bust busts.
 *
 * The bust time is drawn from an exponential distribution over a fixed floor,
 * with a hard cap so a climb always ends. Ticks run on real time and speed up
 * as the climb goes on.
 */
class NerveGame : LiveGame {
    /**
     * Running banked sum per player id across all pots; zeroed at the start of run and only ever
     * increased by releases.
     */
    private val totals = mutableMapOf<String, Int>()

    override fun scores(): Map<String, ArcadeController.Entry> =
        totals.mapValues { (_, v) -> ArcadeController.Entry(v, "$v banked", true) }

    /**
     * Players who left are dropped from active and the loop stops early once nobody remains;
     * rejoining players are added back.
     */
    override suspend fun run(env: LiveEnv) {
        val active = env.players.map { it.id }.toMutableSet()
        env.players.forEach { totals[it.id] = 0 }
        for (pot in 1..POTS) {
            if (active.isEmpty()) break

            // --- arm: players choose to hold -------------------------------
            val holding = mutableSetOf<String>()
            // Status overrides the holding-derived IN/OUT once the climb starts, so a seat keeps
            // BANKED, OUT or BUST after it leaves holding.
            val status = mutableMapOf<String, Scene.Nerve.Status>()
            val banked = mutableMapOf<String, Int>()
            val armEnds = env.now() + ARM_MS
            fun show(phase: Scene.Nerve.Phase, endsAt: Long, bust: Int = 0) = env.show(
                Scene.Nerve(
                    pot, POTS, phase, endsAt, bust,
                    env.players.filter { it.id in active }.map { p ->
                        Scene.Nerve.Seat(
                            p, status[p.id] ?: if (p.id in holding) Scene.Nerve.Status.IN
                            else Scene.Nerve.Status.OUT, banked[p.id] ?: 0, totals[p.id] ?: 0,
                        )
                    },
                ),
            )
            env.broadcast(env.live("arm", pot, POTS, ARM_MS))
            show(Scene.Nerve.Phase.ARM, armEnds)
            // Hold and release toggle membership freely until armEnds, so only the last choice
            // counts; acts tagged for another pot are ignored.
            env.pump(armEnds) { ev ->
                when (ev) {
                    is LiveEvent.Act -> if (ev.playerId in active && thisPot(ev.n, pot)) {
                        if (ev.kind == "hold") holding += ev.playerId
                        else if (ev.kind == "release") holding -= ev.playerId
                        show(Scene.Nerve.Phase.ARM, armEnds)
                    }
                    is LiveEvent.Left -> { active -= ev.playerId; holding -= ev.playerId; show(Scene.Nerve.Phase.ARM, armEnds) }
                    is LiveEvent.Away -> { holding -= ev.playerId; show(Scene.Nerve.Phase.ARM, armEnds) }
                    is LiveEvent.Rejoined -> {
                        active += ev.playerId
                        // A rejoined player starts unarmed and is sent the remaining arm time,
                        // clamped at zero if the deadline has passed.
                        holding -= ev.playerId
                        env.send(ev.playerId, env.live("arm", pot, POTS, (armEnds - env.now()).coerceAtLeast(0))
                            .copy(total = totals[ev.playerId] ?: 0))
                        show(Scene.Nerve.Phase.ARM, armEnds)
                    }
                }
            }

            // Nobody is holding: the pot is skipped.
            if (holding.isEmpty()) {
                env.broadcast(env.live("nobody"))
                show(Scene.Nerve.Phase.NOBODY, env.now())
                env.sfx(Sfx.Sound.WOMP, 1f)
                env.pump(env.now() + AFTER_MS) { ev ->
                    when (ev) {
                        is LiveEvent.Left -> active -= ev.playerId
                        is LiveEvent.Rejoined -> {
                            active += ev.playerId
                            env.send(ev.playerId, env.live("nobody").copy(total = totals[ev.playerId] ?: 0))
                        }
                        else -> {}
                    }
                }
                continue
            }

            // --- climb: the pot grows until the hidden bust time -----------
            val climbStart = env.now()
            // Exponential (mean 5.5 s) over a 2.5 s floor, capped at 15 s.
            val bustMs = (MIN_CLIMB_MS - MEAN_CLIMB_MS * ln(1.0 - env.rng.nextDouble()))
                .toLong().coerceAtMost(MAX_CLIMB_MS)
            // Marks exactly the armed players IN; everyone else has no status and shows OUT.
            for (holder in holding) status[holder] = Scene.Nerve.Status.IN
            env.broadcast(env.live("climb", pot))
            show(Scene.Nerve.Phase.CLIMB, climbStart)
            var nextTick = climbStart
            // The tick lambda returns true once nobody is still holding.
            env.pump(climbStart + bustMs, tick = {
                val now = env.now()
                // Ticks speed up and rise in pitch as the climb goes on.
                if (now >= nextTick) {
                    // Heat is measured against the 15 s cap, not this pot's bust time; at 7500 ms
                    // it is 0.5, giving pitch 1.25 and a 410 ms gap, ranging from 650 ms at 0.8
                    // down to 170 ms at 1.7.
                    val heat = ((now - climbStart).toFloat() / MAX_CLIMB_MS).coerceIn(0f, 1f)
                    env.sfx(Sfx.Sound.TICK, (0.8f + heat * 0.9f))
                    nextTick = now + (650 - heat * 480).toLong()
                }
                holding.isEmpty()
            }) { ev ->
                when (ev) {
                    is LiveEvent.Act -> if (ev.kind == "release" && thisPot(ev.n, pot) && holding.remove(ev.playerId)) {
                        // The value comes from the event's own time, clamped at zero, rather than
                        // from when it is handled.
                        val gain = nerveValue((env.timeOf(ev) - climbStart).coerceAtLeast(0))
                        banked[ev.playerId] = gain
                        totals[ev.playerId] = (totals[ev.playerId] ?: 0) + gain
                        status[ev.playerId] = Scene.Nerve.Status.BANKED
                        env.send(ev.playerId, env.live("banked", gain, totals[ev.playerId] ?: 0))
                        env.sfx(Sfx.Sound.CASH, 1f)
                        show(Scene.Nerve.Phase.CLIMB, climbStart)
                    }
                    is LiveEvent.Left -> { active -= ev.playerId; if (holding.remove(ev.playerId)) status[ev.playerId] = Scene.Nerve.Status.OUT; show(Scene.Nerve.Phase.CLIMB, climbStart) }
                    is LiveEvent.Away -> if (holding.remove(ev.playerId)) { status[ev.playerId] = Scene.Nerve.Status.OUT; show(Scene.Nerve.Phase.CLIMB, climbStart) }
                    is LiveEvent.Rejoined -> {
                        active += ev.playerId
                        // Rejoining mid-climb forfeits the hold: the player is marked OUT and
                        // banks nothing this pot.
                        if (holding.remove(ev.playerId)) status[ev.playerId] = Scene.Nerve.Status.OUT
                        sendPersonal(env, status, banked, pot, ev.playerId)
                    }
                }
            }

            // --- the bust (or the clean escape) -----------------------------
            val busted = holding.isNotEmpty()
            // The value the pot would have paid at the bust is shown either way, including when
            // everyone escaped.
            val potValue = nerveValue(bustMs)
            if (busted) {
                for (holder in holding) status[holder] = Scene.Nerve.Status.BUST
                env.broadcast(env.live("bust", potValue))
                env.sfx(Sfx.Sound.BOOM, 1f)
                show(Scene.Nerve.Phase.BUST, env.now(), potValue)
            } else {
                env.broadcast(env.live("safe", potValue))
                show(Scene.Nerve.Phase.SAFE, env.now(), potValue)
            }
            env.pump(env.now() + AFTER_MS) { ev ->
                when (ev) {
                    is LiveEvent.Left -> active -= ev.playerId
                    is LiveEvent.Rejoined -> {
                        active += ev.playerId
                        sendPersonal(env, status, banked, pot, ev.playerId)
                        env.send(ev.playerId, env.live(if (busted) "bust" else "safe", potValue)
                            .copy(total = totals[ev.playerId] ?: 0))
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * Rebuilds a rejoining player's private view from this pot's maps: a banked gain if they
     * released, otherwise a climb message marked bust only when their status is BUST and out in
     * every other case.
     */
    private suspend fun sendPersonal(
        env: LiveEnv, status: Map<String, Scene.Nerve.Status>,
        banked: Map<String, Int>, pot: Int, playerId: String,
    ) {
        val s = status[playerId]
        val scene = if (s == Scene.Nerve.Status.BANKED) env.live("banked", banked[playerId] ?: 0, totals[playerId] ?: 0)
            else env.live("climb", pot, totals[playerId] ?: 0, text = if (s == Scene.Nerve.Status.BUST) "bust" else "out")
        env.send(playerId, scene.copy(total = totals[playerId] ?: 0))
    }

    companion object {
        const val POTS = 3
        const val ARM_MS = 4_000L
        const val AFTER_MS = 3_200L
        const val MIN_CLIMB_MS = 2_500.0
        const val MEAN_CLIMB_MS = 5_500.0
        const val MAX_CLIMB_MS = 15_000L
    }
}
