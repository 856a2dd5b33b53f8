package com.solvetix.tv.games.arcade

import com.solvetix.tv.audio.Sfx

/**
 * Memory game: the lineup is shown, then one member is hidden and the
 * players guess who went missing. Quicker correct guesses score more.
 */
class MissingGame : LiveGame {
    /**
     * Running total per player id, seeded with 0 for every player at the start of run; the
     * LinkedHashMap keeps scores() in the players' join order.
     */
    private val score = LinkedHashMap<String, Int>()
    /**
     * Correct guesses per player id; a player with no entry has spotted none, so readers default
     * to 0.
     */
    private val hits = mutableMapOf<String, Int>()

    /**
     * Only players in score get an entry, and the text counts their hits against ROUNDS, e.g. "2
     * of 4 spotted".
     */
    override fun scores(): Map<String, ArcadeController.Entry> =
        score.mapValues { (pid, s) ->
            ArcadeController.Entry(s, "${hits[pid] ?: 0} of $ROUNDS spotted", true)
        }

    override suspend fun run(env: LiveEnv) {
        // Ids currently connected; Left and Rejoined events keep it current, and scoring, prompts
        // and the early finish all check it.
        val alive = env.players.mapTo(mutableSetOf()) { it.id }
        env.players.forEach { score[it.id] = 0 }
        // Stage is padded with guests to players plus two, held between 8 and 10: 3 players gives
        // 8 (5 guests), 9 gives 10 (1 guest), and 12 gives 10, so no guests and a lineup of 12.
        val stageSize = (env.players.size + 2).coerceIn(8, 10)
        // Guests take colour indexes after the players' range and carry an emoji but no player.
        val lineup = env.players.map { p ->
            Scene.Missing.Member(p.id, p.name, p.colorIndex, null, p)
        } + GUESTS.shuffled(env.rng).take((stageSize - env.players.size).coerceAtLeast(0))
            .mapIndexed { i, (name, emoji) ->
                Scene.Missing.Member("guest:$name", name, env.players.size + i, emoji, null)
            }

        // Members that have already gone missing in an earlier round.
        val pastSnaps = mutableSetOf<String>()
        // A round starts only while someone is still connected; the lineup always has at least 8
        // members, so the 4 rounds always have an unused member to hide.
        repeat(ROUNDS) { idx ->
            if (alive.isEmpty()) return
            val round = idx + 1
            // Each member vanishes at most once per game because pastSnaps excludes earlier picks.
            val vanish = lineup.filter { it.id !in pastSnaps }.random(env.rng)
            pastSnaps += vanish.id
            // The viewing time shrinks by 400 ms each round: 3400, 3000, 2600, then 2200 ms.
            val look = LOOK_MS - idx * 400L

            env.broadcast(env.live("look", round, ROUNDS))
            val lookEnd = env.now() + look
            env.show(Scene.Missing(round, ROUNDS, Scene.Missing.Phase.LOOK, lookEnd, lineup, env.rng.nextInt(),
                null, emptySet(), 0, alive.size))
            // Handles events during the look and hide phases: tracks leavers and sends rejoiners
            // the look prompt with their current total.
            val coming: suspend (LiveEvent) -> Unit = { ev ->
                if (ev is LiveEvent.Left) alive.remove(ev.playerId)
                if (ev is LiveEvent.Rejoined) {
                    alive.add(ev.playerId)
                    env.send(ev.playerId, env.live("look", round, ROUNDS)
                        .copy(total = score[ev.playerId] ?: 0))
                }
            }
            env.pump(lookEnd, onEvent = coming)

            env.sfx(Sfx.Sound.WHOOSH, 0.8f)
            env.show(Scene.Missing(round, ROUNDS, Scene.Missing.Phase.HIDE, env.now(), lineup, 0,
                null, emptySet(), 0, alive.size))
            env.pump(env.now() + HIDE_MS, onEvent = coming)

            // One seed per guess round, so each redraw through show below repeats the same value.
            val seed = env.rng.nextInt()
            val waitMs = GUESS_MS
            val end = env.now() + waitMs
            val done = mutableSetOf<String>()
            // pick and named are kept so the same answer can be echoed now and resent to a player
            // who rejoins.
            val pick = mutableMapOf<String, String?>()   // pid → id
            val named = mutableMapOf<String, String>()  // pid → name at commit
            val correct = mutableSetOf<String>()
            // Shuffled lineup offered as answer options.
            val names = lineup.shuffled(env.rng).map {
                ArcadePayload.Opt(it.id, it.name, it.colorIndex)
            }

            fun show(phase: Scene.Missing.Phase, ends: Long) = env.show(Scene.Missing(
                round, ROUNDS, phase, ends, lineup, seed, vanish.id,
                correct.toSet(), done.size, alive.size))
            show(Scene.Missing.Phase.GUESS, end)
            env.broadcast(env.live("guess", round, ROUNDS, waitMs, opts = names))
            // tick becomes true once every connected player has committed; an empty alive set
            // never counts as finished.
            env.pump(end, tick = { alive.isNotEmpty() && alive.all { it in done } }, onEvent = { ev ->
                when (ev) {
                    is LiveEvent.Act -> if (ev.kind == "guess" && ev.n == round && ev.playerId in alive
                        && ev.playerId !in done) {
                        // Only the first guess from a connected player for this round counts;
                        // later or stale ones are ignored.
                        done += ev.playerId
                        pick[ev.playerId] = ev.id
                        // An id that matches no option leaves the name as an empty string.
                        named[ev.playerId] = names.firstOrNull { it.id == ev.id }?.name ?: ""
                        if (ev.id == vanish.id) {
                            correct += ev.playerId
                            // The speed bonus is whole tenths of a second left: 5230 ms left gives
                            // 52, so 152 points; the most is 180.
                            val left = ((end - env.now()).coerceAtLeast(0) / 100).toInt()
                            score[ev.playerId] = (score[ev.playerId] ?: 0) + 100 + left
                            hits[ev.playerId] = (hits[ev.playerId] ?: 0) + 1
                        }
                        // Echo the committed pick back to that player only.
                        env.send(ev.playerId, env.live("answered", round, ROUNDS,
                            id = pick[ev.playerId], text = named[ev.playerId], opts = names))
                        env.sfx(Sfx.Sound.POP, 1f)
                        // Redrawing updates the answered count and correct set on the shared
                        // screen.
                        show(Scene.Missing.Phase.GUESS, end)
                    }
                    is LiveEvent.Left -> alive.remove(ev.playerId)
                    is LiveEvent.Away -> {}
                    is LiveEvent.Rejoined -> {
                        // A rejoiner gets their recorded answer if they already guessed, otherwise
                        // a fresh guess prompt with only the time left.
                        alive.add(ev.playerId)
                        env.send(ev.playerId,
                            (if (ev.playerId in done)
                                env.live("answered", round, ROUNDS,
                                    id = pick[ev.playerId], text = named[ev.playerId], opts = names)
                            else
                                env.live("guess", round, ROUNDS,
                                    (end - env.now()).coerceAtLeast(0L), opts = names))
                                .copy(total = score[ev.playerId] ?: 0))
                    }
                }
            })

            // Each connected player learns who vanished, whether they were right, and their total.
            alive.forEach { pid ->
                env.send(pid, env.live("was", if (pid in correct) 1 else 0, score[pid] ?: 0,
                    id = vanish.id, text = vanish.name).copy(total = score[pid] ?: 0))
            }
            // Here the flag only picks the sound; nobody is removed.
            val knockedOut = correct.isEmpty()
            env.sfx(if (knockedOut) Sfx.Sound.WOMP else Sfx.Sound.REVEAL, 1f)
            show(Scene.Missing.Phase.REVEAL, env.now())
            val revealEnd = env.now() + REVEAL_MS
            // During the reveal, rejoiners get the same result message they missed.
            env.pump(revealEnd, onEvent = { ev ->
                if (ev is LiveEvent.Left) alive.remove(ev.playerId)
                if (ev is LiveEvent.Rejoined) {
                    alive.add(ev.playerId)
                    val hit = ev.playerId in correct
                    env.send(ev.playerId, env.live("was", if (hit) 1 else 0, score[ev.playerId] ?: 0,
                        id = vanish.id, text = vanish.name).copy(total = score[ev.playerId] ?: 0))
                }
            })
        }
    }

    companion object {
        const val ROUNDS = 4
        const val LOOK_MS = 3400L
        const val HIDE_MS = 1000L
        const val GUESS_MS = 8000L
        const val REVEAL_MS = 3000L
        /**
         * Guest names with their emoji; the 10 entries cover the most guests ever needed, 8.
         */
        val GUESTS = listOf(
            "greg" to "🧔", "nan" to "👵", "the dj" to "🎧", "ur ex" to "💔",
            "the landlord" to "🏠", "susan from hr" to "📎", "a duck" to "🦆",
            "the vicar" to "⛪", "uber driver" to "🚗", "tax man" to "💼",
        )
    }
}
