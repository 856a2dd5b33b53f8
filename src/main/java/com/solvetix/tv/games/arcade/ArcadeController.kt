package com.solvetix.tv.games.arcade

import com.solvetix.tv.games.arcade.party.isBot
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random
import kotlinx.serialization.json.Json

/**
 * Points for 1st, 2nd and 3rd place, in that order. The how-to text quotes these numbers, so
 * change both together.
 */
val ARCADE_PLACE_POINTS = listOf(5, 3, 2)

const val ARCADE_ROUND_COUNT = 3

const val MAX_ACTS_PER_ROUND = 400

/**
 * A rejoining player who has not played this round may only slide in when more than this is left.
 */
const val PHASE_MS_A_GRACE = 1500L

const val PHASE_MS_A_INTRO = 6000L

const val PHASE_MS_A_RESULTS = 6000L

const val PHASE_MS_A_OUTRO = 14000L

/** Test seam for dealt lineups. */
val arcadeLineupForTests = ConcurrentHashMap<String, List<String>>()

internal val wireJson =
    Json {
        // Extra fields in incoming payloads are skipped instead of failing the decode.
        ignoreUnknownKeys = true
    }

/** Least time between two pings. */
const val PING_GAP_MS = 300L

/** True once at least [PING_GAP_MS] has passed since the last ping. */
fun pingDue(lastPingAt: Long, now: Long): Boolean = now - lastPingAt >= PING_GAP_MS

/** Point count with its unit: "1 pt", otherwise "N pts". */
fun ptsWords(points: Int): String = if (points == 1) "1 pt" else "$points pts"

/** Scales [shareOfBest] by [clock], kept within 0.03..1. */
fun raceShare(shareOfBest: Float, clock: Float) =
    (shareOfBest * clock).coerceIn(0.03f, 1f)

/** Elapsed share of the run, 0..1; 1 once finished or when the start or duration is unknown. */
fun raceClock(now: Long, startedAt: Long, durationMs: Long, finished: Boolean): Float =
    if (!finished && startedAt > 0 && durationMs > 0) {
        ((now - startedAt).toFloat() / durationMs).coerceIn(0f, 1f)
    } else {
        1f
    }

/** What to send a player who rejoins mid-run. */
fun rejoinPayloads(
    results: ArcadePayload.Results?,
    go: ArcadePayload.Go?,
    intro: ArcadePayload.Intro?,
    playing: Boolean,
    live: Boolean,
    inLiveRound: Boolean,
    entry: ArcadeController.Entry?,
    now: Long,
    goAt: Long,
    introEndsAt: Long,
): List<ArcadePayload> =
    when {
        // The run is over: show its results.
        results != null -> listOf(results)
        // A round is on: resync its clock from when it went live.
        go != null -> {
            // Goes negative once the round has overrun. For example, a 30000 ms round that went
            // live 12000 ms ago leaves 18000.
            val left = go.durationMs - (now - goAt)
            when {
                // Not playing this round: show it as over.
                !playing && (live || entry == null || (!entry.done && entry.score <= 0)) ->
                    listOf(go.copy(durationMs = 1), ArcadePayload.Stop(go.roundNo))
                // Live round: rejoin it if it's on, otherwise wait.
                live ->
                    listOf(
                        if (inLiveRound) {
                            // At least 1, so a late rejoin never gets a zero or negative timer.
                            go.copy(durationMs = left.coerceAtLeast(1))
                        } else {
                            ArcadePayload.Waiting(go.roundNo)
                        },
                    )
                // Already in: re-show the timer with your score.
                entry != null && (entry.done || entry.score > 0) ->
                    listOf(go.copy(
                        durationMs = left.coerceAtLeast(1),
                        score = entry.score,
                        display = entry.display,
                    ))

                // Still playing with time to spare: slide straight in.
                playing && left > PHASE_MS_A_GRACE -> listOf(go.copy(durationMs = left))
                // Too late to play: show the round as over.
                else -> listOf(go.copy(durationMs = 1), ArcadePayload.Stop(go.roundNo))
            }
        }
        // Resume the intro countdown from its own end time.
        intro != null ->
            listOf(
                intro.copy(secondsLeft = (((introEndsAt - now) + 999) / 1000).toInt().coerceAtLeast(1)),
            )
        // Between games.
        else -> listOf(ArcadePayload.Waiting())
    }

/** Deals [rounds] games for the room, at most a third of them live, in random order. */
fun pickArcadeGames(
    playerCount: Int,
    rounds: Int,
    rng: Random,
    draw: (pool: List<MiniGame>, rounds: Int) -> List<MiniGame>,
): List<MiniGame> {
    val eligible = MiniGames.all.filter { ArcadeRoom.Thumbs.deals(it) && playerCount in it.minPlayers..it.maxPlayers }

    val (live, plain) = eligible.partition { it.live }
    // A third of the rounds, rounded down, and no more than there are live games. For example, 7
    // rounds give 2, and 2 rounds give 0.
    val liveRounds = (rounds / 3).coerceAtMost(live.size)
    // Each pool is drawn separately and the result is shuffled, so live rounds don't always come
    // first.
    return (draw(live, liveRounds) + draw(plain, rounds - liveRounds)).shuffled(rng)
}

/** Deals [rounds] pad games, cycling a shuffled pool when there are fewer games than rounds. */
fun pickFigureGames(playerCount: Int, rounds: Int, rng: Random): List<MiniGame> {
    val eligible = MiniGames.all.filter { ArcadeRoom.Figures.deals(it) && playerCount in it.minPlayers..it.maxPlayers }
    // Empty when no game fits. Otherwise the pool repeats in one order: 2 games over 5 rounds give
    // a, b, a, b, a.
    return eligible.shuffled(rng).let { bag -> if (bag.isEmpty()) emptyList() else List(rounds) { bag[it % bag.size] } }
}

/** The player shares the last rank, and that rank is below first. */
fun cameLast(
    rows: List<ArcadeController.ResultRow>,
    playerId: String,
): Boolean {
    // Takes the last row's rank as the worst, so rows must be ordered by rank. Empty rows give
    // false.
    val lastRank = rows.lastOrNull()?.rank ?: return false
    // A room where everyone ties first has no last place.
    return lastRank > 1 && rows.any { it.player.id == playerId && it.rank == lastRank }
}

/** First-place rows that scored anything. */
internal fun roundWinners(rows: List<ArcadeController.ResultRow>) = rows.filter { it.rank == 1 && it.score > 0 }

/** With drinking on, the non-bot players who came last. */
internal fun drinkingRows(
    rows: List<ArcadeController.ResultRow>,
    drinking: Boolean,
) = rows.filter { drinking && !it.player.isBot && cameLast(rows, it.player.id) }
