/*
 * renders the end-of-night ceremony: final standings with a champion podium or a tie panel, badges
 * for the other players, award cards, a hall-of-fame strip and a new-night button. one millisecond
 * clock, advanced by frame callbacks, feeds an elapsed() lambda. NightTimeline times are gathered
 * into a sorted list of beats, and a derived beat index decides what is visible, so recomposition
 * happens only when a beat is crossed. graphicsLayer blocks and fill lambdas read elapsed()
 * directly for smooth motion. the same frame loop plays sound effects as the clock passes each
 * timeline moment; frozenAt or disabled motion skips the loop and pins the frame.
 */
package com.solvetix.tv.ui

import androidx.compose.foundation.border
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import com.solvetix.tv.audio.Sfx
import com.solvetix.tv.game.HallRow
import com.solvetix.tv.game.SubgameRegistry
import com.solvetix.tv.state.AvatarStore
import com.solvetix.tv.state.GameState
import kotlin.math.cos
import kotlin.math.exp

/**
 * standings, nightResults and drinking come from state. hallRows feeds the hall strip and the "+N
 * tonight" stamp, and onNewNight is wired to the focused button.
 */
@Composable
fun EndOfNightScreen(
    state: GameState.LobbyState,
    avatarStore: AvatarStore,
    onNewNight: () -> Unit,
    hallRows: List<HallRow> = emptyList(),
    /** When set, pins the ceremony clock to this time. */
    frozenAt: Long? = null,
) {
    val standings = state.finalStandings
    // every rank-1 entry; more than one means a tie.
    val leaders = remember(standings) { standings.filter { it.rank == 1 } }
    // null both for a tie and for empty standings, which the layout below tells apart.
    val champion = leaders.singleOrNull()
    // unknown subgame ids fall back to the raw id instead of a display name.
    val awards = remember(state.nightResults, standings, state.drinking) {
        nightAwards(state.nightResults, standings.map { it.player }, state.drinking) { id ->
            SubgameRegistry.byId(id)?.displayName?.lowercase() ?: id
        }
    }
    // the champion takes the podium; everyone else lands as badges.
    val badges = remember(standings, champion) {
        // drop(1) removes the first entry, so this relies on the single rank-1 player being first
        // in standings.
        if (champion == null) standings else standings.drop(1)
    }
    // two badges per row; 5 badges give rows of 2, 2 and 1, and rowIndex * 2 + col recovers the
    // flat badge index.
    val badgeRows = remember(badges) { badges.chunked(2) }
    // keyed on counts only, so the clock and beats restart only when the number of awards or
    // badges changes.
    val timeline = remember(awards.size, badges.size) { NightTimeline(awards.size, badges.size) }
    val champWins = remember(champion, state.nightResults) {
        champion?.let { nightWins(it.player.id, state.nightResults) } ?: 0
    }
    // the hall strip shows the top three
    val hallLive = remember(hallRows) { hallRows.take(3) }
    // -1 hides the stamp: for a tie, no wins tonight, a name matched by zero or several hall rows,
    // or a champion outside the top three, where indexOfFirst gives -1.
    val stampedRank = remember(hallRows, hallLive, champion, champWins) {
        if (champion == null || champWins <= 0) -1
        else if (hallRows.count { it.name == champion.player.name } != 1) -1
        else hallLive.indexOfFirst { it.name == champion.player.name }
    }
    // the frame loop outlives recompositions, so it reads this holder to see the latest stamp
    // decision without restarting.
    val stamped = rememberUpdatedState(stampedRank >= 0)

    // one clock drives the ceremony; frozenAt holds it at a single frame
    val ticking = frozenAt == null && LocalMotion.current
    val clock = remember(timeline) { mutableLongStateOf(0L) }
    // stops a drumroll still running when the screen leaves or motion switches off mid-suspense.
    DisposableEffect(ticking) {
        onDispose { if (ticking) Sfx.drumroll(false) }
    }
    // frozenAt wins, then the live clock. without ticking, finishedAt shows the finished ceremony.
    // negatives clamp to 0.
    val elapsed: () -> Long = {
        (frozenAt ?: if (ticking) clock.longValue else timeline.finishedAt).coerceAtLeast(0L)
    }
    // the restart also resets start, so a relaunched loop counts from 0 again.
    LaunchedEffect(ticking, timeline, standings.isEmpty()) {
        if (!ticking) return@LaunchedEffect
        var start: Long? = null
        var prev = -1L
        // true on exactly one frame per moment: prev 990, clock 1006, t 1000 gives true; the next
        // frame has prev 1006 and gives false. prev starts at -1 so a moment at 0 fires on the
        // first frame.
        fun crossed(t: Long) = prev < t && clock.longValue >= t
        while (true) withFrameMillis { now ->
            if (start == null) start = now
            // the first frame's timestamp becomes zero, so the clock measures time since the loop
            // began.
            clock.longValue = now - start!!
            awards.indices.forEach { if (crossed(timeline.awardAt(it))) Sfx.play(Sfx.Sound.POP) }
            // with no standings there is no winner, so suspense, fanfare and stamp sounds are
            // skipped.
            if (standings.isNotEmpty()) {
                if (crossed(timeline.suspenseAt)) Sfx.drumroll(true)
                if (crossed(timeline.winnerAt)) {
                    Sfx.drumroll(false)
                    Sfx.play(Sfx.Sound.FANFARE)
                }
                // the 150 ms offset matches when the stamp becomes visible in the hall strip.
                if (crossed(timeline.hallAt + 150L)) {
                    if (stamped.value) Sfx.play(Sfx.Sound.BOOM)
                }
            }
            // updated after every check so each moment is tested against this frame's window only.
            prev = clock.longValue
        }
    }
    // indexed by flat badge index, not by badge row.
    val rowAt = remember(timeline) { LongArray(badges.size) { i -> timeline.rowAt(i) } }
    val badgeAt = remember(timeline) { LongArray(awards.size) { i -> timeline.awardAt(i) } }
    // every moment where something appears: standings, winner, champion line, stamp, each badge,
    // each award stage start and the card after its 1800 ms stage.
    val beats = remember(timeline) {
        (listOf(0L, timeline.standingsAt, timeline.winnerAt, timeline.winnerAt + 800L,
            timeline.hallAt + 150L) +
            rowAt.toList() + badgeAt.toList() + badgeAt.map { it + 1800L }).distinct().sorted()
    }
    val beatIndex by remember(beats, elapsed) {
        // structural equality means per-frame reads of elapsed() recompose readers only when the
        // index changes.
        derivedStateOf(structuralEqualityPolicy()) {
            val t = elapsed()
            var i = 0
            // finds the last beat at or before t: with beats [0, 500, 1200], t 800 gives 1 and t
            // 1200 gives 2. beats[0] is 0 and t is clamped to 0, so index 0 always holds.
            while (i < beats.lastIndex && t >= beats[i + 1]) i++
            i
        }
    }
    // visibility checks below compare this beat time, not the raw clock, so they change only on
    // beat crossings.
    val shownAt = beats[beatIndex]
    val revealed = shownAt >= timeline.winnerAt

    val play = remember { FocusRequester() }
    // focus goes to the new-night button once, on first composition.
    LaunchedEffect(Unit) { play.requestFocus() }
    val topLine = remember(champion, state.nightResults) {
        champion?.let { nightChampionLine(it.player, state.nightResults) }
    }

    CompositionLocalProvider(LocalAvatars provides avatarStore) {
    Box(Modifier.fillMaxSize()) {
    // the backdrop sits under everything
    WinnerBackdrop(elapsed, Modifier.matchParentSize())
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(start = 80.dp, end = 40.dp, top = 40.dp, bottom = 18.dp),
    ) {
        Row(Modifier.fillMaxWidth().height(104.dp), verticalAlignment = Alignment.CenterVertically) {
            WinnerText("that's a wrap.", modifier = Modifier.width(650.dp), size = 80, color = SolvetixColors.pink)
            WinnerText("tonight's awards", modifier = Modifier.width(500.dp), size = 36, color = SolvetixColors.violet)
        }
        Row(
            Modifier.fillMaxWidth().weight(1f),
            horizontalArrangement = Arrangement.spacedBy(60.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // null champion means a tie: the ceremony still runs, without a named winner
            Column(Modifier.weight(0.47f).fillMaxHeight(), horizontalAlignment = Alignment.CenterHorizontally) {
                // before standingsAt neither the podium nor the tie panel is shown.
                when {
                    standings.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        WinnerText("nobody actually played lol", Modifier.fillMaxWidth(), 40)
                    }
                    shownAt >= timeline.standingsAt && champion != null -> {
                        // negative until the reveal, counting from 0 at winnerAt.
                        val podiumAt: () -> Long = { elapsed() - timeline.winnerAt }
                        Box(Modifier.weight(1f).fillMaxWidth()) {
                            if (revealed) {
                                WinnerHero(champion.player, landed = true, age = podiumAt, modifier = Modifier.fillMaxSize())
                            } else {
                                // suspense line until the winner is revealed
                                WinnerText(
                                    "and tonight's champion is",
                                    Modifier.fillMaxWidth().align(Alignment.Center),
                                    size = 56,
                                )
                            }
                            // drawn before the reveal too, with negative time; the seed comes from
                            // the champion id's hash.
                            WinnerConfetti(
                                age = podiumAt,
                                seed = champion.player.id.hashCode(),
                                fallbackColor = winnerColor(champion.player),
                                modifier = Modifier.matchParentSize(),
                            )
                        }
                        // alpha 0 instead of removal keeps the row's space, so the podium does not
                        // jump when the name appears.
                        Row(
                            Modifier.fillMaxWidth().height(104.dp).alpha(if (revealed) 1f else 0f),
                            horizontalArrangement = Arrangement.spacedBy(24.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            WinnerText(champion.player.name, Modifier.weight(1f), 84)
                            // the 800 ms here lines up with the winnerAt + 800 beat that shows the
                            // champion line.
                            WinnerCount(
                                champion.score, elapsed, timeline.winnerAt,
                                800L, Modifier.weight(1f), 80, winnerColor(champion.player),
                            )
                        }
                    }
                    shownAt >= timeline.standingsAt -> Column(
                        Modifier.fillMaxSize().alpha(if (revealed) 1f else 0f),
                        verticalArrangement = Arrangement.Center,
                    ) {
                        WinnerText(
                            if (leaders.size == standings.size) "everybody tied. somehow."
                            else "${leaders.size} tied for the win",
                            Modifier.fillMaxWidth(), 48, SolvetixColors.pink,
                        )
                        leaders.forEach { m ->
                            WinnerText(m.player.name, Modifier.fillMaxWidth(), if (leaders.size > 4) 36 else 56)
                        }
                        // first() cannot throw here because the empty case is handled by the first
                        // branch.
                        WinnerText("${standings.first().score} pts", Modifier.fillMaxWidth(), 48, SolvetixColors.lime)
                    }
                }
            }
            Column(Modifier.weight(0.53f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                Column(
                    Modifier.weight(1f).fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    badgeRows.forEachIndexed { rowIndex, rowBadges ->
                        Row(
                            Modifier.weight(1f).fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(20.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            rowBadges.forEachIndexed { col, m ->
                                val landed = rowAt[rowIndex * 2 + col]
                                // 0 only when standings are empty, when there are no badges
                                // anyway.
                                val top = standings.firstOrNull()?.score ?: 0
                                // ramps 0 to 1 over 350 ms after the badge lands; 175 ms after
                                // landing gives 0.5.
                                val fill: () -> Float = { ((elapsed() - landed) / 350f).coerceIn(0f, 1f) }
                                WinnerBadge(
                                    m.player, m.score, m.rank, top,
                                    Modifier.weight(1f).fillMaxHeight().alpha(if (shownAt >= landed) 1f else 0f),
                                    progress = fill,
                                )
                            }
                        }
                    }
                }
                // a blank string keeps the line's height when there is no single champion.
                WinnerText(
                    topLine ?: " ",
                    modifier = Modifier.fillMaxWidth().height(54.dp)
                        .alpha(if (shownAt >= timeline.winnerAt + 800L) 1f else 0f),
                    size = 30, color = SolvetixColors.lime,
                )
            }
        }
        if (awards.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            Row(
                Modifier.fillMaxWidth().height(180.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top,
            ) {
                awards.forEachIndexed { i, a ->
                    WinnerAwardCard(
                        a.glyph, a.title, a.player, a.compactDetail,
                        Modifier.weight(1f).fillMaxHeight().alpha(if (shownAt >= badgeAt[i] + 1800L) 1f else 0f),
                    )
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        // hall of fame strip on the left, new-night button on the right
        Row(
            Modifier.fillMaxWidth().height(86.dp),
            horizontalArrangement = Arrangement.spacedBy(32.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    // the strip fades in and rises into place
                    .graphicsLayer {
                        // 175 ms after hallAt gives alpha 0.5 and 50 px still to rise; before
                        // hallAt the strip is invisible and 100 px low.
                        val t = ((elapsed() - timeline.hallAt) / 350f).coerceIn(0f, 1f)
                        alpha = t
                        translationY = (1f - t) * 100f
                    }
                    .then(
                        if (hallLive.isEmpty()) Modifier
                        else Modifier.winnerGlass(color = SolvetixColors.violet),
                    )
                    .padding(horizontal = 22.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(20.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (hallLive.isNotEmpty()) {
                    WinnerText("hall of fame", Modifier.width(190.dp), 32, SolvetixColors.yellow)
                    hallLive.forEachIndexed { i, entry ->
                        Row(
                            Modifier.weight(1f),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // a face shows only when a hall name matches a player in tonight's
                            // standings.
                            standings.firstOrNull { it.player.name == entry.name }?.player?.let { live ->
                                WinnerFace(live, diameter = 52.dp)
                            }
                            Column(Modifier.weight(1f)) {
                                WinnerText(entry.name, Modifier.fillMaxWidth(), 30)
                                WinnerText(
                                    "${entry.wins} ${if (entry.wins == 1) "win" else "wins"}",
                                    Modifier.fillMaxWidth(), 28, SolvetixColors.yellow,
                                )
                            }
                        }
                        // stampedRank indexes hallLive, so the stamp lands beside the champion's
                        // own hall entry.
                        if (i == stampedRank && shownAt >= timeline.hallAt + 150L) {
                            WinnerText(
                                "+$champWins tonight",
                                Modifier.width(200.dp)
                                    .graphicsLayer {
                                        val td = (elapsed() - timeline.hallAt - 150L)
                                            .coerceAtLeast(0L)
                                        val u = td / 1000f
                                        // a damped bounce: at 0 s the scale is 2.2, and at 0.25 s
                                        // it is 1 + 1.2 * 0.0498 * cos(3) ≈ 0.94, settling toward
                                        // 1.
                                        val s = 1f + 1.2f * exp(-12f * u) * cos(12f * u)
                                        scaleX = s
                                        scaleY = s
                                        rotationZ = -8f
                                    }
                                    .border(3.dp, SolvetixColors.lime, RoundedCornerShape(6.dp))
                                    .padding(8.dp),
                                32, SolvetixColors.lime,
                            )
                        }
                    }
                }
            }
            KeyButton(
                onNewNight,
                Modifier.width(288.dp).fillMaxHeight().focusRequester(play),
            ) { newNightLabel() }
        }
    }
    // drawn after the column inside the Box, so each active award stage sits over the whole screen
    // during its 1800 ms window, timed from its own landing.
    awards.forEachIndexed { i, a ->
        val landed = badgeAt[i]
        if (shownAt >= landed && shownAt < landed + 1800L) {
            NightAwardStage(a, i, awards.size, { elapsed() - landed })
        }
    }
    }
    }
}

@Composable
private fun BoxScope.NightAwardStage(award: NightAward, index: Int, count: Int, elapsed: () -> Long) {
    // the stage fills the enclosing Box, which is why this needs BoxScope.
    WinnerDockingAward(award, index, count, elapsed, Modifier.matchParentSize())
}

/** The new-night key's label. */
@Composable
private fun newNightLabel() {
    KeyLabel(
        text = "new game night",
        color = SolvetixColors.onBg,
        bold = true,
    )
}
