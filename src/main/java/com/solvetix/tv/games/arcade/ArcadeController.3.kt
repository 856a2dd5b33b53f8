package com.solvetix.tv.games.arcade

import com.solvetix.tv.game.SubgameContext
import com.solvetix.tv.game.SubgameController
import com.solvetix.tv.state.Player
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ArcadeController(
    private val ctx: SubgameContext,
) : SubgameController {

    private var roster: List<Player> = emptyList()
    private val lock = Mutex()
    private var round: RoundState? = null
    private val dropped = mutableSetOf<String>()
    private val awayNow = mutableSetOf<String>()
    private val finals = mutableMapOf<String, ArcadePayload.Final>()
    private var finalRevealAt = 0L
    private var loop: Job? = null

    override suspend fun onPlayerAway(playerId: String) {
        if (roster.none { it.id == playerId }) return
        lock.withLock {
            awayNow.add(playerId)
            // trySend never suspends, so holding the mutex here cannot stall on a full channel.
            round?.live?.trySend(LiveEvent.Away(playerId, System.currentTimeMillis()))
        }
    }

    override suspend fun onPlayerRejoined(playerId: String) {
        if (roster.none { it.id == playerId }) {
            waitForNextGame(playerId, again = true)
            return
        }
        lock.withLock {
            dropped.remove(playerId)
            awayNow.remove(playerId)
        }
        var lastSnapshot: List<Any?>? = null
        var live = false
        // Resend the rejoin payloads up to three times until the round state stops changing.
        for (attempt in 0 until 3) {
            val payloads = lock.withLock {
                val r = round
                val captured = listOf(r, r?.playing, r?.results?.containsKey(playerId), finals.containsKey(playerId))
                val fin = finals[playerId]
                val out = when {
                    fin != null -> listOf(
                        fin.copy(revealInMillis = (finalRevealAt - ctx.nowMillis()).coerceAtLeast(0L)),
                    )
                    r == null -> listOf(ArcadePayload.Waiting())
                    else -> {
                        live = r.game.live && r.playing && r.liveRoster.contains(playerId)
                        rejoinPayloads(
                            result = r.results[playerId],
                            go = r.go,
                            intro = r.intro,
                            playing = r.playing,
                            live = r.game.live,
                            wasLive = live,
                            standby = r.scores[playerId]
                                ?.takeIf { it.done || r.game.keepsScoreOnReload },
                            now = System.currentTimeMillis(),
                            goAt = r.goAt,
                            introEndsAt = r.introEndsAt,
                        )
                    }
                }
                captured to out
            }
            // The first pass always sends, since lastSnapshot starts null; later passes resend
            // only if the round, its playing flag, or this player's result or final entry changed
            // while the previous payloads were going out.
            if (payloads.first == lastSnapshot) break
            // Sending happens outside the lock so a slow send cannot block other player events.
            for (p in payloads.second) send(playerId, p)
            lastSnapshot = payloads.first
        }
        if (!live) return
        lock.withLock {
            // Check again under the lock, because the round may have ended or been replaced during
            // the unlocked sends.
            val r = round?.takeIf { it.playing } ?: return
            r.live?.trySend(LiveEvent.Rejoined(playerId, System.currentTimeMillis()))
        }
    }

    override suspend fun onEnd() {
        loop?.cancel()
    }
}
