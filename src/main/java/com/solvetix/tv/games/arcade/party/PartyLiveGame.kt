/*
 * Drives a PartyGame through a live session: pads go out, a 900 ms "ready?" window runs, then the
 * game steps on a 60-per-second schedule until it reports over, followed by two timed closing
 * phases. Each frame publishes a snapshot, lets bots act, and compares seats with the previous
 * frame to fire sounds and per-player messages. The field latest keeps the last snapshot for
 * scores to read between frames. Every wait stops early, ending the session, once all humans have
 * left while bots remain.
 */
package com.solvetix.tv.games.arcade.party

import com.solvetix.tv.audio.Sfx
import com.solvetix.tv.games.arcade.ArcadeController
import com.solvetix.tv.games.arcade.ArcadePayload
import com.solvetix.tv.games.arcade.FloorStats
import com.solvetix.tv.games.arcade.LiveEnv
import com.solvetix.tv.games.arcade.LiveEvent
import com.solvetix.tv.games.arcade.LiveGame
import com.solvetix.tv.games.arcade.Scene

/**
 * Runs a [PartyGame] as a live arcade game: hands out pads, steps the game at ~60 Hz,
 * shows the scene, plays sound effects and sends per-player pad updates.
 */
class PartyLiveGame(private val game: PartyGame) : LiveGame {

    /**
     * Placeholder snapshot with no seats, so scores stays empty until the first publish replaces
     * it.
     */
    private var latest: PartySnapshot = PartySnapshot(emptyList(), emptyList(), emptyList(), 40.0)

    /**
     * Only a FloorGame has seats with bump, shove and fall counts; any other game reports no floor
     * stats.
     */
    override fun floorStats(): Map<String, FloorStats> =
        (game as? FloorGame)?.seats?.associate { it.player.id to FloorStats(it.bumps, it.shoves, it.falls) } ?: emptyMap()

    /**
     * A seat's own status text wins; when it is empty the game formats the score instead.
     */
    override fun scores(): Map<String, ArcadeController.Entry> =
        latest.seats.associate { it.player.id to ArcadeController.Entry(it.score, it.status.ifEmpty { game.scoreDisplay(it.score) }, true) }

    override suspend fun run(env: LiveEnv) {
        val bots = env.bots.map { it.id }
        val humans = env.players.map { it.id }.toMutableSet()
        // True only when bots were dealt in and every human has left; a game without bots never
        // counts as abandoned.
        fun abandoned() = bots.isNotEmpty() && humans.isEmpty()
        game.start(env.players + env.bots, env.rng.nextInt())
        var phase = "ready?"
        var phaseAt = env.now()
        var arenaAt = phaseAt
        // The stored snapshot keeps the game's own phase; only the copy sent to the scene carries
        // the local label.
        fun publish() { latest = game.snapshot(); env.show(Scene.Party(game.key, game.stage, game.geometry, latest.copy(phase = phase), phaseAt, arenaAt)) }
        suspend fun pad(id: String) {
            if (game.over) { env.send(id, env.live("end")); return }
            // An id with no seat gets no pad message.
            val seat = game.snapshot().seats.find { it.player.id == id } ?: return
            // knocked out (not yet a ghost): time until ghosting; otherwise the cooldown
            val cd = if (seat.out && !seat.ghost) (seat.ghostIn ?: 0.0) else seat.cooldown
            env.send(id, env.live(
                kind = if (seat.ghost) "ghost" else if (seat.out) "out" else "pad",
                n = toyNumber(seat.player),
                ms = (cd * 1000).toLong(),
                text = game.actionLabel,
                opts = listOf(ArcadePayload.Opt(id, seat.player.name, seat.player.colorIndex)),
            ))
        }
        // While the phase is "ready?" only "stick" input reaches the game.
        suspend fun onEvent(event: LiveEvent) {
            when (event) {
                is LiveEvent.Act -> { if (!game.over && (phase != "ready?" || event.kind == "stick")) game.input(event.playerId, event.kind, event.n, event.id) }
                is LiveEvent.Away -> game.presence(event.playerId, true)
                is LiveEvent.Left -> { humans.remove(event.playerId); game.presence(event.playerId, true, true) }
                is LiveEvent.Rejoined -> if (env.players.any { it.id == event.playerId }) { humans.add(event.playerId); game.presence(event.playerId, false); pad(event.playerId) }
            }
        }
        // Shows a closing phase for the given time while the game keeps stepping.
        suspend fun bookend(name: String, ms: Long) {
            phase = name
            val start = env.now()
            phaseAt = start
            arenaAt = start
            publish()
            var frame = 0L
            while (env.now() < start + ms) {
                frame++
                env.pump(minOf(start + ms, 1000 * frame / 60 + start), { abandoned() }, { onEvent(it) })
                if (abandoned()) return
                game.step()
                latest = game.snapshot()
                env.show(Scene.Party(game.key, game.stage, game.geometry, latest.copy(phase = phase), env.now(), start))
            }
        }
        for (player in env.players) pad(player.id)
        publish()
        env.pump(env.now() + 900, { abandoned() }, { onEvent(it) })
        if (abandoned()) { env.broadcast(env.live("end")); return }
        phase = "go!"
        arenaAt = env.now()
        val go = arenaAt
        var step = 0L
        // Seeded from the pre-start snapshot so the first frame's comparisons have a baseline.
        val prev = latest.seats.associateBy { it.player.id }.toMutableMap()
        while (!game.over) {
            // Deadlines count from go rather than from the last frame, so slow frames don't add
            // drift: step 59 waits until go + 1000 ms.
            env.pump(go + (step + 1) * 1000 / 60, { abandoned() }, { onEvent(it) })
            if (abandoned()) { env.broadcast(env.live("end")); return }
            game.step()
            step++
            if (step < 42) phase = "go!" else phase = ""
            phaseAt = env.now()
            publish()
            game.autoplay(bots, latest, phaseAt)
            // sound effects for new bumps, knock-outs and fresh boos
            if (latest.seats.any { it.bumps > (prev[it.player.id]?.bumps ?: 0) }) env.sfx(Sfx.Sound.POP, 1f)
            if (latest.seats.any { it.out && !(prev[it.player.id]?.out ?: false) }) env.sfx(Sfx.Sound.WHOOSH, 1f)
            // A boo is fresh only within its first frame (age at most 1/60 s), so its sound plays
            // once.
            if (latest.effects.any { it.kind == "boo!" && it.age <= 1.0 / 60.0 }) env.sfx(Sfx.Sound.WOMP, 1f)
            for (seat in latest.seats) {
                // put returns the previous seat for the checks below; bot seats are stored too,
                // though bots get no messages.
                val before = prev.put(seat.player.id, seat)
                if (seat.player.isBot) continue
                if (seat.out && (before == null || !before.out)) env.send(seat.player.id, env.live("out", ms = (seat.ghostIn ?: 0.0).let { s -> (s * 1000).toLong() }))
                if (seat.ghost && (before == null || !before.ghost)) env.send(seat.player.id, env.live("ghost", ms = (seat.cooldown * 1000).toLong()))
                if (before == null || before.score != seat.score) env.send(seat.player.id, env.live("points", n = seat.score))
                // The 0.05 s margin reports only a cooldown that jumps up, not one ticking down.
                if (seat.cooldown > (before?.cooldown ?: 0.0) + 0.05) env.send(seat.player.id, env.live("cooldown", ms = (seat.cooldown * 1000).toLong()))
                if (seat.bumps > (before?.bumps ?: 0)) env.send(seat.player.id, env.live("bump"))
            }
        }
        env.broadcast(env.live("end"))
        bookend("finish!", 650)
        if (abandoned()) return
        // Fanfare plays only when the final snapshot names a winner.
        if (latest.winner != null) env.sfx(Sfx.Sound.FANFARE, 1f)
        bookend("winner", 1000)
    }
}
