package com.solvetix.tv.games.arcade

import com.solvetix.tv.audio.Sfx

/** No Duplicates. Everyone secretly picks 1–10 — but the LOWEST unique number
 *  wins; numbers picked more than once cancel out. The reveal walks up from 1
 *  until it lands on the winning number. */
class UniqueGame : LiveGame {
    companion object {
        const val MAX = 10
        const val PICK_MS = 12_000L
    }

    private val result = LinkedHashMap<String, ArcadeController.Entry>()
    override fun scores() = result

    override suspend fun run(env: LiveEnv) {
        val alive = env.players.map { it.id }.toMutableSet()
        val picks = LinkedHashMap<String, Int>()
        val pickEnd = env.now() + PICK_MS
        env.broadcast(env.live("pick", MAX, 0, PICK_MS))
        env.show(Scene.Unique(Scene.Unique.Phase.PICK, pickEnd, 0, null, seats(env, alive, picks)))
        // The pick phase ends early only once every seated player has locked a pick; if everyone
        // leaves, it waits out the full 12s.
        env.pump(pickEnd, tick = { alive.isNotEmpty() && alive.all { it in picks } }) { e ->
            when (e) {
                is LiveEvent.Act -> if (e.kind == "pick" && e.playerId in alive && e.playerId !in picks && e.n in 1..MAX) {
                    // Only a player's first valid pick counts, since repeat picks are ignored
                    // above.
                    picks[e.playerId] = e.n
                    env.send(e.playerId, env.live("locked", e.n))
                    env.sfx(Sfx.Sound.POP, 1.0f)
                    env.show(Scene.Unique(Scene.Unique.Phase.PICK, pickEnd, 0, null, seats(env, alive, picks)))
                }
                is LiveEvent.Left -> { alive.remove(e.playerId); picks.remove(e.playerId) }
                is LiveEvent.Away -> {}
                is LiveEvent.Rejoined -> {
                    alive.add(e.playerId)
                    val c = picks[e.playerId]
                    // If the pick window has already run out, the remaining time is clamped to 0.
                    env.send(e.playerId, if (c != null) env.live("locked", c)
                    else env.live("pick", MAX, 0, (pickEnd - env.now()).coerceAtLeast(0L)))
                }
            }
        }
        // AFK pickers: close them.
        (alive - picks.keys).forEach { env.send(it, env.live("closed")) }

        // Score: lowest unique pick; ties on the number cancel; no unique = nobody.
        val byNumber = picks.entries.groupBy({ it.value }, { it.key })
        val winners = byNumber.filterValues { it.size == 1 }.keys
        val winnerNumber = winners.minOrNull()
        for ((id, n) in picks) {
            // getValue cannot miss, because every picked number is a key in byNumber.
            val unique = byNumber.getValue(n).size == 1
            result[id] = when {
                winnerNumber == null -> if (unique) ArcadeController.Entry(60 - n, "$n, unique", true) else ArcadeController.Entry(0, "clashed on $n", true)
                n == winnerNumber -> ArcadeController.Entry(100, "$n, lowest unique", true)
                // A unique pick that is not the lowest scores 60 - n. For example, a unique 3
                // scores 57, so this range is 50..59 and stays below the winner's 100.
                unique -> ArcadeController.Entry(60 - n, "$n, unique", true)
                else -> ArcadeController.Entry(0, "clashed on $n", true)
            }
        }

        // Phone verdict for a seat that locked a pick; closed if it never picked.
        var settled: Int? = null
        var verdictOnPhones = false
        fun verdictFor(pid: String): ArcadePayload.Live {
            val c = picks[pid] ?: return env.live("closed")
            val entry = result.getValue(pid)
            val huddle = when {
                winnerNumber == c -> "win"
                // A positive score here means the pick was unique. The winner scores 100, other
                // unique picks 50..59, and clashes 0.
                entry.score > 0 -> "unique"
                else -> "clash"
            }
            return env.live("verdict", c, entry.score, text = huddle)
        }
        fun reveal(to: Int) = env.show(
            Scene.Unique(Scene.Unique.Phase.REVEAL, env.now(), to, settled, seats(env, alive, picks)))

        // Reveal walks the slots upward: 300ms for an empty number, 1.1s for a taken one.
        reveal(0)
        // The phone callback that travels with every hold: a player who
        // rejoins mid-suspense gets the verdict if it already dropped, their
        // pick otherwise, closed if they never picked.
        suspend fun hold(holdMs: Long) {
            env.pump(env.now() + holdMs) { e ->
                if (e is LiveEvent.Rejoined) {
                    val c = picks[e.playerId]
                    env.send(e.playerId, if (verdictOnPhones) verdictFor(e.playerId)
                    else if (c != null) env.live("locked", c)
                    else env.live("closed"))
                }
            }
        }
        hold(900)
        for (slot in 1..MAX) {
            val holders = byNumber[slot].orEmpty()
            if (slot == winnerNumber) {
                // Drumroll while the winning slot is held, then settle on it.
                env.drumroll(true)
                hold(1100)
                env.drumroll(false)
                // settled is set before reveal so the scene marks the winning slot.
                settled = slot
                reveal(slot)
                env.sfx(Sfx.Sound.REVEAL, 1.0f)
                hold(2600)
                break
            }
            reveal(slot)
            if (holders.isEmpty()) { env.sfx(Sfx.Sound.TICK, 1.0f); hold(300) }
            else { env.sfx(Sfx.Sound.POP, 0.6f); hold(1100) }
        }
        if (winnerNumber == null) {
            env.sfx(Sfx.Sound.WOMP, 1.0f)
        }

        // The room stays on the full board; phones get their verdict.
        reveal(MAX)
        // This is set before the verdicts go out, so anyone who rejoins during the final hold also
        // gets the verdict instead of their locked pick.
        verdictOnPhones = true
        picks.keys.forEach { env.send(it, verdictFor(it)) }
        // Hold the final board; longer when nobody won.
        hold(if (winnerNumber != null) 2400 else 3200)
    }

    /**
     * Seats keep env.players order, filtered to those still present.
     */
    private fun seats(env: LiveEnv, alive: Set<String>, picks: LinkedHashMap<String, Int>) =
        env.players.filter { it.id in alive }.map { Scene.Unique.Seat(it, picks[it.id]) }
}
