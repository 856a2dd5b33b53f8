/*
 * Builds the end-of-game screen. finaleStory and finaleHow turn final scores, and optionally
 * per-round snapshots, into a roast line and a sentence on how the winner won. FinalBoard draws
 * the title, the winner's side, the ranked rows and the awards, and shows each piece according to
 * a FinaleTimeline frame computed from elapsed time. That time comes either from the caller's
 * elapsedMs or from a frame loop the board runs itself, and the loop also plays the drum roll,
 * fanfare and award pops as each cue time is passed. The reveal flags come from one derived frame,
 * so a clock tick only recomposes readers when that frame's content changes.
 */
package com.solvetix.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.structuralEqualityPolicy
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import com.solvetix.tv.audio.Sfx
import com.solvetix.tv.state.Player

/**
 * The base story of a finished game: only the roast for a clear last place (three or more
 * players, last score under the top) and whether the room is drinking. Games add the rest.
 */
fun finaleStory(rows: List<Pair<Player, Int>>, drinking: Boolean): FinaleStory {
    // Sorted high to low, so the last entry holds the lowest score. sortedByDescending is stable,
    // so players with equal scores keep their input order.
    val ranked = rows.sortedByDescending { it.second }
    val low = ranked.lastOrNull()?.second
    // A roast needs at least three rows and a lowest score strictly below the top. With scores 9,
    // 5, 5 both players on 5 are roasted; with 4, 4, 4 nobody is.
    val roast = if (ranked.size >= 3 && low != null && low < ranked.first().second) {
        // Every player on the lowest score is named, in ranked order, which is why a tie for last
        // gives the "share last place" wording.
        val last = ranked.filter { it.second == low }.map { it.first.name }
        (if (last.size == 1) "${last[0]} came last." else "${last.joinToString(" & ")} share last place.") +
            if (drinking) " drink up." else " there's always next game."
    } else null
    // Only roast and drinks are set here; every other field keeps its constructor default.
    return FinaleStory(roast = roast, drinks = drinking)
}

/**
 * How the sole winner won, from the final [rows] and the score snapshots after each round
 * ([history]): led after every round, took the lead only in the last round, or else the margin.
 * Null without a sole winner.
 */
fun finaleHow(rows: List<Pair<Player, Int>>, history: List<Map<String, Int>> = emptyList()): String? {
    val ranked = rows.sortedByDescending { it.second }
    // An empty list, a single row, or a tie at the top all return null. For example, scores 10,
    // 10, 3 give no sentence.
    val (winner, top) = ranked.firstOrNull() ?: return null
    val second = ranked.getOrNull(1)?.second ?: return null
    if (second == top) return null
    // Leading means a positive score above everyone else's.
    fun leads(scores: Map<String, Int>): Boolean {
        // A winner missing from a snapshot counts as 0, and 0 never leads.
        val mine = scores[winner.id] ?: 0
        // Every other entry must be strictly lower. A snapshot holding only the winner, with a
        // positive score, still counts as leading.
        return mine > 0 && scores.all { (id, v) -> id == winner.id || v < mine }
    }
    // With fewer than two snapshots neither story can be told, so the sentence falls through to
    // the margin.
    if (history.size >= 2) {
        // This check runs first, so a winner who led throughout never gets the last-round
        // sentence.
        if (history.all(::leads)) return "led from start to finish"
        // history[size - 2] is the snapshot before the final round. For winner a, [{a:3, b:5},
        // {a:8, b:6}] gives the last-round sentence.
        if (!leads(history[history.size - 2])) return "took the lead in the very last round"
    }
    // This is always at least 1, because a tie at the top already returned null. Scores 12 and 9
    // give "won by 3 points".
    val margin = top - second
    return if (margin == 1) "won by a single point" else "won by $margin points"
}

/**
 * The finale board every game's outro shows. Its moments follow [FinaleTimeline]: the title rises,
 * the rows arrive from the bottom up, a drum roll holds the suspense, the winner lands at
 * [FinaleTimeline.winnerAt] with confetti and a counted score, then how they won, the awards and
 * the roast for last place. [elapsedMs] pins the clock from outside; without it the board runs
 * its own clock and plays the drum roll, fanfare and award pops itself.
 */
@Composable
fun FinalBoard(
    title: String,
    board: List<Pair<Player, Int>>,
    story: FinaleStory,
    game: String,
    gameName: String = "",
    accent: Color = SolvetixColors.lime,
    scoreLabels: Map<String, String> = emptyMap(),
    winnerIds: Set<String>? = null,
    elapsedMs: Long? = null,
    moment: (@Composable BoxScope.() -> Unit)? = null,
) {
    // Recomputed only when the board changes. An empty board gives top 0 and no winners.
    val ranked = remember(board) { board.sortedByDescending { it.second } }
    val top = ranked.firstOrNull()?.second ?: 0
    // Everyone on the top score wins unless the game names its winners.
    val winners = remember(ranked, winnerIds) {
        // Given winnerIds are used as they are. Otherwise ties share the win: 7, 7, 3 makes both
        // players on 7 winners.
        winnerIds ?: ranked.filter { it.second == top }.map { it.first.id }.toSet()
    }
    val champs = remember(ranked, winners) { ranked.filter { it.first.id in winners } }
    // Row order of the timeline: the winners first, then the rest by score.
    val rest = remember(ranked, winners) { ranked.filter { it.first.id !in winners } }
    // Keyed on counts only, so a new board with the same sizes keeps the same timeline, and with
    // it the same clock.
    val timeline = remember(ranked.size, champs.size, story.awards.size) {
        FinaleTimeline(ranked.size, champs.size, story.awards.size)
    }
    val ownClock = elapsedMs == null
    // Because it is keyed on the timeline, the clock starts again from 0 whenever a new timeline
    // is made.
    val clock = remember(timeline) { mutableLongStateOf(0L) }
    DisposableEffect(ownClock) { FinalBoardDisposable(ownClock) }
    // Restarted whenever ownClock or the timeline changes, which resets start. With a pinned clock
    // it returns at once and plays no sounds.
    LaunchedEffect(ownClock, timeline) {
        if (!ownClock) return@LaunchedEffect
        // start takes the first frame's timestamp, so t counts from 0. prev starts at -1, so a cue
        // at time 0 still fires on the first frame.
        var start = -1L
        var prev = -1L
        while (true) withFrameMillis { now ->
            if (start < 0) start = now
            val t = now - start
            // True on exactly one frame per cue. With a cue at 1000, a frame going from prev 980
            // to t 996 does not fire; the next frame, at 1013, does.
            fun crossed(at: Long) = prev < at && t >= at
            if (crossed(timeline.suspenseStart)) Sfx.drumroll(true)
            if (crossed(timeline.winnerAt)) {
                Sfx.drumroll(false)
                Sfx.play(Sfx.Sound.FANFARE)
            }
            // Pops play only for award indices below awardCount.
            for (i in 0 until timeline.awardCount) if (crossed(timeline.awardAt(i))) Sfx.play(Sfx.Sound.POP)
            prev = t
            // Writing the clock is what drives time() and the derived frame below.
            clock.longValue = t
        }
    }
    // Lets the remembered time lambda see a new elapsedMs without being recreated.
    val pinned = rememberUpdatedState(elapsedMs)
    // A pinned time always wins over the board's own clock.
    val time: () -> Long = remember(clock) { { pinned.value ?: clock.longValue } }
    val frame by remember(timeline, time) {
        // With structural equality, readers recompose only when the frame's content differs, not
        // on every clock tick.
        derivedStateOf(structuralEqualityPolicy()) { timeline.frame(time()) }
    }
    val momentShown by remember(timeline, time) { derivedStateOf { time() >= timeline.awardsAt } }
    // Negative until the winner lands; the hero, confetti and score counter all read time through
    // this.
    val sinceWinner: () -> Long = { time() - timeline.winnerAt }
    // Null when nobody wins or when several share the win.
    val solo = champs.singleOrNull()?.first

    Box(Modifier.fillMaxSize()) {
        WinnerBackdrop(time, Modifier.matchParentSize())
        Column(
            Modifier.fillMaxSize().padding(horizontal = ScreenPadH, vertical = ScreenPadV),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            Row(
                Modifier.fillMaxWidth().height(120.dp).graphicsLayer {
                    // The title fades in and slides up from 60 px below. At a title value of 0.5
                    // it is half visible and 30 px down.
                    alpha = frame.title
                    translationY = (1f - frame.title) * 60f
                },
                horizontalArrangement = Arrangement.spacedBy(24.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                GameKey(Modifier.size(112.dp), color = accent) { GameMark(game, accent, Modifier.fillMaxSize()) }
                Column(Modifier.weight(1f)) {
                    WinnerText(title, Modifier.fillMaxWidth(), 72, accent)
                    if (gameName.isNotEmpty()) WinnerText(gameName, Modifier.fillMaxWidth(), 32, SolvetixColors.onBgDim)
                }
            }
            Row(Modifier.fillMaxWidth().weight(1f), horizontalArrangement = Arrangement.spacedBy(48.dp)) {
                // the winner's side
                Column(Modifier.weight(0.45f).fillMaxHeight(), horizontalAlignment = Alignment.CenterHorizontally) {
                    Box(Modifier.weight(1f).fillMaxWidth()) {
                        // A shared win lists names only once the winner moment arrives. Otherwise
                        // the hero is drawn, possibly with a null solo.
                        if (champs.size > 1 && frame.winner) {
                            Column(Modifier.fillMaxWidth().align(Alignment.Center)) {
                                WinnerText("${champs.size} share the win", Modifier.fillMaxWidth(), 48, accent, true)
                                // More than four co-winners drop to the smaller size, 36.
                                champs.forEach { WinnerText(it.first.name, Modifier.fillMaxWidth(), if (champs.size > 4) 36 else 56, align = true) }
                            }
                        } else {
                            WinnerHero(solo, frame.winner, sinceWinner, Modifier.fillMaxSize())
                        }
                        // The confetti pattern is seeded from the winner's id hash, and only a
                        // sole winner gets confetti.
                        if (solo != null) WinnerConfetti(sinceWinner, solo.id.hashCode(), winnerColor(solo), Modifier.matchParentSize())
                    }
                    Row(
                        Modifier.fillMaxWidth().height(96.dp).alpha(if (frame.winner && solo != null) 1f else 0f),
                        horizontalArrangement = Arrangement.spacedBy(24.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        WinnerText(solo?.name ?: " ", Modifier.weight(1f), 72)
                        champs.firstOrNull()?.let { (p, score) ->
                            WinnerCount(score, time, timeline.winnerAt, 1_100L, Modifier.width(260.dp), 64, winnerColor(p))
                        }
                    }
                    // The how sentence and the sole winner's score label, joined by " / ". If both
                    // are missing, the line becomes a single space.
                    val line = listOfNotNull(story.how, solo?.let { scoreLabels[it.id] }).joinToString(" / ")
                    WinnerText(line.ifEmpty { " " }, Modifier.fillMaxWidth().height(48.dp).alpha(if (frame.how) 1f else 0f), 36, SolvetixColors.lime)
                    WinnerText(story.night ?: " ", Modifier.fillMaxWidth().height(40.dp).alpha(if (frame.how) 1f else 0f), 30, SolvetixColors.yellow)
                }
                // everyone else, arriving from the bottom up; a roasted last place shares one card
                Column(Modifier.weight(0.55f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    val lastScore = rest.lastOrNull()?.second
                    // The roasted players are pulled out of the list only once a roast exists and
                    // the timeline reaches it. Before that, they show as ordinary rows.
                    val roasted = if (story.roast != null && frame.roast) rest.filter { it.second == lastScore } else emptyList()
                    // These are indices into rest, so a row keeps its index j after the roasted
                    // players are removed.
                    val shown = rest.indices.filter { rest[it] !in roasted }
                    // More than four rows are paired up two per row: five rows make three lines.
                    shown.chunked(if (shown.size > 4) 2 else 1).forEach { pair ->
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            pair.forEach { j ->
                                val (p, score) = rest[j]
                                WinnerBadge(
                                    p, score, ranked.count { it.second > score } + 1, top,
                                    Modifier.weight(1f).alpha(if (champs.size + j in frame.visibleRows) 1f else 0f),
                                    detail = scoreLabels[p.id],
                                )
                            }
                        }
                    }
                    if (roasted.isNotEmpty() && lastScore != null) {
                        // Pushes the shared last-place card to the bottom of the column.
                        Spacer(Modifier.weight(1f))
                        WinnerSharedLast(
                            roasted.map { it.first }, lastScore, ranked.count { it.second > lastScore } + 1,
                            story.roast.orEmpty(), Modifier.fillMaxWidth(),
                        )
                    }
                }
            }
            // Awards beyond the timeline's count are not drawn.
            val awards = story.awards.take(timeline.awardCount)
            // The 180 dp row is laid out only when there is an award or a moment to show.
            if (awards.isNotEmpty() || story.moment != null || moment != null) {
                Row(Modifier.fillMaxWidth().height(180.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    awards.forEachIndexed { i, a ->
                        WinnerAwardCard(
                            "star", a.title, board.firstOrNull { it.first.id == a.playerId }?.first, a.detail,
                            Modifier.weight(1f).fillMaxHeight().alpha(if (i < frame.awards) 1f else 0f),
                        )
                    }
                    if (story.moment != null || moment != null) {
                        WinnerMomentCard(
                            story.moment?.label.orEmpty(), story.moment?.text.orEmpty(),
                            Modifier.weight(1f).fillMaxHeight().alpha(if (momentShown) 1f else 0f),
                            moment,
                        )
                    }
                }
            }
        }
    }
}
