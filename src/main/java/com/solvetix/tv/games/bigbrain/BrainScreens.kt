/*
 * Draws the TV side of a quiz game. BrainScreenPreview takes one BrainScreen state and composes a
 * backdrop, a shared header and the content for that screen kind, or hands the end screens to a
 * final board. Every part is placed at absolute stage coordinates through at, Label and Glass, so
 * positions in this code are stage dp inside the parent box. Timing comes from brainAge, a State
 * of milliseconds that restarts per screen key; the reveal and standings screens read it through
 * derivedStateOf and graphicsLayer, so their reveals, hops and slides advance frame by frame.
 * Pictures load from app assets on the IO dispatcher and show nothing until decoded.
 */
package com.solvetix.tv.games.bigbrain

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.runtime.produceState
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.solvetix.tv.ui.SolvetixColors
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.solvetix.tv.state.Player
import com.solvetix.tv.ui.Backdrop
import com.solvetix.tv.ui.FinalBoard
import com.solvetix.tv.ui.FitText
import com.solvetix.tv.ui.LocalDisplay
import com.solvetix.tv.ui.LocalMotion
import com.solvetix.tv.ui.WinnerBackdrop
import com.solvetix.tv.ui.WinnerFace
import com.solvetix.tv.ui.Wordmark
import com.solvetix.tv.ui.panel
import kotlin.text.Regex

/**
 * Shared palette: Cream for main text, Dim for secondary or inactive text, Cyan as the default
 * accent, Lime for gains and climbs, Orange for drops and misses.
 */
val Cream = Color(0xFFF2ECFF)
val Dim = Color(0xFFA99ECB)
val Cyan = Color(0xFF52E6FF)
val Lime = Color(0xFFB6FF4A)
val Orange = Color(0xFFFF7A3F)
/**
 * Colours by answer index, so answer i of a card takes AnswerColors[i] for its tile, strip and
 * badge.
 */
val AnswerColors = listOf(Color(0xFFFF3FA4), Cyan, Lime, Color(0xFFFFE23F))

// Milliseconds since the first frame while motion is on and no age is supplied;
// otherwise the supplied age, or 6000 ms when none is given.
@Composable
private fun brainAge(key: Any?, captured: Long?): State<Long> {
    val motion = LocalMotion.current
    // Keyed on key, so a new screen key gives a fresh state starting at 0 instead of carrying the
    // previous screen's age.
    val age = remember(key) { mutableLongStateOf(0L) }
    // Relaunches when the key, the supplied age or the motion setting changes, and the loop of the
    // previous launch is cancelled.
    LaunchedEffect(key, captured, motion) {
        if (captured != null || !motion) return@LaunchedEffect
        // The first frame time after launch becomes zero, so age measures time on this screen
        // rather than absolute frame time.
        val start = withFrameMillis { it }
        // Writes the age once per frame until the effect is cancelled by a key change or by
        // leaving composition.
        while (true) withFrameMillis { age.longValue = it - start }
    }
    // With a supplied age or motion off, callers get a state holding that fixed value; 6000 ms
    // lies past every threshold used here, the latest being the reveal hop that ends at 2900 ms,
    // so screens show their settled end state.
    return if (captured == null && motion) age
    else rememberUpdatedState(captured ?: 6_000L)
}

/**
 * Preview of any screen that composes the real screen content
 * (Backdrop + header + round content).
 * elapsedMs drives the live timer for a specific frame; Outro and Handoff show the final board.
 */
@Composable
fun BrainScreenPreview(s: BrainScreen, elapsedMs: Long? = null) {
    // Outro and Handoff skip the stage and header entirely and return after drawing the final
    // board.
    if (s is BrainScreen.Outro || s is BrainScreen.Handoff) {
        // Under the outer check the else branches are never taken; the when only narrows s so
        // board and story can be read.
        val board = when (s) {
            is BrainScreen.Outro -> s.board
            is BrainScreen.Handoff -> s.board
            else -> return
        }
        val story = when (s) {
            is BrainScreen.Outro -> s.story
            is BrainScreen.Handoff -> s.story
            else -> return
        }
        // Rows become player-to-score pairs; elapsedMs is passed on unchanged.
        FinalBoard(
            title = "brains, ranked",
            board = board.map { it.player to it.score },
            accent = Cyan,
            story = story,
            elapsedMs = elapsedMs,
            game = "bigbrain",
            gameName = "big brain time",
        )
        return
    }
    // The key restarts the clock whenever the screen changes.
    val age = brainAge(
        when (s) {
            is BrainScreen.Reveal -> "reveal" + s.no
            is BrainScreen.Standings -> "standings" + s.no
            else -> s::class.simpleName.orEmpty()
        },
        if (s is BrainScreen.Reveal || s is BrainScreen.Standings) elapsedMs else 6000L,
    )
    // The age from brainAge reaches RevealTV and StandingsTV directly. Reveal and Standings pass
    // elapsedMs, so a null elapsedMs gives a live clock, while every other screen is pinned at
    // 6000 ms under a class-name key; keys like "reveal3" restart the clock per question number.
    Layout(
        content = {
            Backdrop {
                Box(Modifier.fillMaxSize()) {
                    // Gets a lambda that always returns 0L, so the winner backdrop sees the same
                    // value on every frame.
                    WinnerBackdrop({ 0L }, Modifier.fillMaxSize())
                    // Header is composed before the round content, so the content paints over it
                    // wherever they overlap.
                    Header(s)
                    // Question and Reveal cards whose kind is not "standard" go to the choice
                    // versions, which fall back to QuestionTV or RevealTV for kinds other than
                    // picture and face. Handoff never arrives here because it returned earlier.
                    when (s) {
                        is BrainScreen.Setup -> SetupTV(s)
                        is BrainScreen.Category -> CategoryTV(s)
                        is BrainScreen.Question ->
                            if (s.card.question.kind != "standard") BrainChoiceTV(s, elapsedMs)
                            else QuestionTV(s)
                        is BrainScreen.Reveal ->
                            if (s.card.question.kind != "standard") BrainChoiceRevealTV(s, elapsedMs)
                            else RevealTV(s, age)
                        is BrainScreen.Standings -> StandingsTV(s, age)
                        is BrainScreen.Special -> BrainRoundTV(s.state, elapsedMs)
                        is BrainScreen.Sabotaged -> SabotageTV(s)
                        is BrainScreen.Drink -> DrinkTV(s)
                        is BrainScreen.Pick -> PickTV(s)
                        is BrainScreen.Wager -> WagerTV(s)
                        is BrainScreen.Handoff -> Unit
                        else -> Unit
                    }
                }
            }
        },
        // A fixed 1920x1080 stage, scaled to fit: every screen places its parts in stage dp.
        measurePolicy = BrainScreenPreviewMeasurePolicy,
    )
}

/**
 * Places a child at (x, y) stage dp from its parent's top-left with a fixed w by h size; offset
 * moves the box without changing its size, so at(64, 156, 1330, 248) gives a 1330 by 248 dp box at
 * 64, 156.
 */
fun at(x: Int, y: Int, w: Int, h: Int): Modifier =
    Modifier.offset(x.dp, y.dp).size(w.dp, h.dp)

/**
 * Stroke width for pack icons in their 100-unit drawing space, so after scaling it is 5% of the
 * icon's width and height.
 */
private const val BorderW = 5f

/**
 * Bold display text in an absolute box. Height defaults to 1.22 times the size, truncated: size 32
 * gives 39. minScale is 28 / size, so its product with the font size is always 28 sp: size 32
 * gives 0.875, size 56 gives 0.5.
 */
@Composable
fun Label(
    text: String, x: Int, y: Int, w: Int, size: Int = 32,
    color: Color = Cream, center: Boolean = false, h: Int = (size * 1.22f).toInt(),
) {
    FitText(
        text, modifier = at(x, y, w, h), color = color, fontSize = size.sp,
        lineHeight = (size * 1.10f).sp, fontWeight = FontWeight.ExtraBold, fontFamily = LocalDisplay.current,
        minScale = 28f / size, textAlign = if (center) TextAlign.Center else TextAlign.Start,
    )
}

/**
 * Rounded panel at stage coordinates with an accent border: 3 dp at full colour when emphasized,
 * otherwise 1 dp at 24% alpha. Content runs in a BoxScope, so children placed with at are offset
 * from the glass, not from the stage.
 */
@Composable
fun Glass(
    x: Int, y: Int, w: Int, h: Int, color: Color = Cyan, emphasized: Boolean = false,
    content: @Composable BoxScope.() -> Unit = {},
) = Box(
    at(x, y, w, h)
        .panel(radius = 28.dp)
        .border(
            if (emphasized) 3.dp else 1.dp,
            color.copy(alpha = if (emphasized) 1f else 0.24f),
            RoundedCornerShape(28.dp),
        ),
    content = content,
)

@Composable
fun PackIcon(pack: BrainPack, modifier: Modifier, color: Color = Color(pack.accent)) {
    // The icon string is parsed as SVG path data once per distinct icon and reused across
    // recompositions.
    val path = remember(pack.icon) {
        PathParser().parsePathString(pack.icon).toPath()
    }
    Canvas(modifier) {
        // Icon paths use a 100-unit box; stretch it to the canvas.
        val scaleX = size.width / 100f
        val scaleY = size.height / 100f
        // X and Y scale separately about the top-left corner, so a non-square canvas stretches the
        // icon rather than letterboxing it, and the stroke stretches with it.
        scale(scaleX, scaleY, Offset.Zero) {
            drawPath(
                path = path,
                color = color,
                style = Stroke(
                    width = BorderW,
                ),
            )
        }
    }
}

/**
 * Converts an Int stage size to dp and forwards everything to WinnerFace.
 */
@Composable
fun Face(p: Player, size: Int, modifier: Modifier = Modifier, highlighted: Boolean = false) =
    WinnerFace(p, size.dp, modifier, highlighted)

@Composable
fun Header(s: BrainScreen) {
    // Left side: wordmark, then the game tag, whose label x of 54 / 3 evaluates to 18.
    Wordmark(60.sp, Modifier.offset(64.dp, 40.dp), false)
    Glass(282, 46, 244, 58) { Label("BIG BRAIN", 54 / 3, 0, 244, 58, Cyan) }

    // Only question, reveal, standings and special screens have a question counter; null leaves
    // the pill out.
    val progress = when (s) {
        is BrainScreen.Question -> "${s.no} of ${s.of}"
        is BrainScreen.Reveal -> "${s.no} of ${s.of}"
        is BrainScreen.Standings -> "${s.no} of ${s.of}"
        is BrainScreen.Special -> "${s.state.no} of ${s.state.of}"
        else -> null
    }
    if (progress != null) Glass(554, 46, 180, 58) { Label(progress, 18, 10, 144, 32, Cyan) }

    // first throws when no pack has the card's packId, so every card shown here must reference a
    // pack in BrainPacks.all.
    val pack = when (s) {
        is BrainScreen.Question -> BrainPacks.all.first { it.id == s.card.question.packId }
        is BrainScreen.Reveal -> BrainPacks.all.first { it.id == s.card.question.packId }
        is BrainScreen.Special -> BrainPacks.all.first { it.id == s.state.card.question.packId }
        else -> null
    }
    if (pack != null) {
        // The pack pill ends at x 1280 + 576 = 1856, the same right edge as the 1792-wide bands
        // that start at 64.
        Glass(1280, 46, 576, 58) {
            Row(Modifier.fillMaxSize().padding(horizontal = 20.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                PackIcon(pack, Modifier.size(34.dp))
                FitText(pack.name, Modifier.weight(1f), Color(pack.accent), 32.sp, FontWeight.Bold, LocalDisplay.current, minScale = 0.875f)
            }
        }
    }
}

@Composable
private fun SetupTV(s: BrainScreen.Setup) {
    Label("ur room. ur questionable knowledge.", 64, 124, 1792, 60, center = true)

    // roster: up to ten faces in one centered row
    Row(
        at(64, 204, 1792, 64),
        horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // take(10) caps the row at ten faces; any further players are not shown here.
        for (pl in s.players.take(10)) Face(pl, 64)
    }

    // the brain library
    if (s.pools.isEmpty()) {
        // With no pools the grid is skipped and this message takes its place.
        Label("no unused questions in this build. back to the lobby.", 64, 390, 1792, 44, Dim, true)
    } else {
        // three columns; tiles are 80 high unless the rows would not fit into the
        // 550 px band, then they shrink. The grid is centered vertically in that band.
        val cols = 3
        // Ceiling division: 7 pools give (7 + 2) / 3 = 3 rows.
        val rows = (s.pools.size + cols - 1) / cols
        val rowGap = 14
        // Tallest tile that fits all rows and gaps into 550. Seven pools: (550 - 28) / 3 = 174, so
        // tiles stay at 80, the grid is 268 high and top is 296 + 141 = 437. Twenty-four pools: 8
        // rows, (550 - 98) / 8 = 56, grid 546, top 298.
        val maxH = (550 - (rows - 1) * rowGap) / rows
        val tileH = minOf(80, maxH)
        val gridH = rows * tileH + (rows - 1) * rowGap
        val top = 296 + (550 - gridH) / 2
        Column(at(64, top, 1792, gridH), verticalArrangement = Arrangement.spacedBy(rowGap.dp)) {
            for (row in 0 until rows) {
                // Three 580 dp tiles with two 26 dp gaps measure exactly 1792, the full width of
                // the band.
                Row(Modifier.fillMaxWidth().height(tileH.dp), horizontalArrangement = Arrangement.spacedBy(26.dp, Alignment.CenterHorizontally), verticalAlignment = Alignment.CenterVertically) {
                    // Indices for this row, cut at the pool count so the last row may hold one or
                    // two tiles, centred by the row's arrangement.
                    for (i in row * cols until minOf(row * cols + cols, s.pools.size)) {
                        val p = s.pools[i]
                        // A pack is drawn selected when its id is in setup.on.
                        SetupPackTile(p, p.pack.id in s.setup.on, tileH)
                    }
                }
            }
        }
    }

    // Matched by name; if no player has that name the host face is left out and only the text
    // shows.
    val host = s.players.find { it.name == s.hostName }

    // the bottom bar: mode and length pickers, drinking chip, and who is picking
    Glass(64, 872, 1792, 144) {
        Row(Modifier.fillMaxSize().padding(24.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // Unknown modes map to -1, which matches no index, so no segment is highlighted.
            SetupSegments(listOf("one theme", "pick ur packs", "all of it"), when (s.setup.mode) { "one" -> 0; "pick" -> 1; "all" -> 2; else -> -1 }, 640, 32)
            // indexOf gives -1 when the chosen length is not in BRAIN_LENGTHS, leaving every
            // segment plain.
            SetupSegments(BRAIN_LENGTHS.map { it.toString() }, BRAIN_LENGTHS.indexOf(s.setup.questions), 320, 34)

            // Takes the remaining width, pushing the chip and the host block to the right end.
            Spacer(Modifier.weight(1f))
            SetupChip("drinking " + if (s.drinking) "on" else "off", if (s.drinking) Lime else Dim)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                if (host != null) Face(host, 72)
                FitText(s.hostName + " is picking", Modifier.width(350.dp), Cream, 32.sp, FontWeight.Bold, LocalDisplay.current, 0.sp, minScale = 0.875f)
            }
        }
    }
}

// A row of equally wide segments; the selected one is highlighted.
@Composable
private fun SetupSegments(
    items: List<String>,
    selected: Int,
    width: Int,
    textSize: Int,
) {
    // Fixed 80 dp tall; inside 6 dp padding every segment gets weight 1, so 640 dp over three
    // items gives each about 209 dp.
    Row(
        Modifier.size(width.dp, 80.dp).panel(radius = 28.dp).padding(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        items.forEachIndexed { i, label ->
            val isSel = i == selected
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .then(
                        if (isSel) {
                            Modifier
                                .panel(22.dp)
                                .background(Cyan.copy(alpha = 0.22f), shape = RoundedCornerShape(22.dp))
                                .border(2.dp, Cyan, RoundedCornerShape(22.dp))
                        } else {
                            Modifier
                        }
                    )
                    .padding(horizontal = 12.dp),
                contentAlignment = Alignment.Center
            ) {
                // minScale keeps the floor at 28 sp, as in Label: 32 sp gives 0.875, 34 sp about
                // 0.82.
                FitText(
                    label,
                    color = if (isSel) Cream else Dim,
                    fontSize = textSize.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = LocalDisplay.current,
                    letterSpacing = 0.sp,
                    textAlign = TextAlign.Center,
                    minScale = 28f / textSize,
                )
            }
        }
    }
}

@Composable
private fun SetupChip(text: String, color: Color) {
    // No width modifier, so the chip is as wide as its text plus 40 dp padding; minScale 1 keeps
    // the text at 32 sp.
    Box(
        Modifier
            .height(64.dp)
            .panel(radius = 32.dp)
            .padding(horizontal = 20.dp),
        contentAlignment = Alignment.Center
    ) {
        FitText(
            text,
            color = color,
            fontSize = 32.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = LocalDisplay.current,
            letterSpacing = 0.sp,
            minScale = 1f,
        )
    }
}

// Counts the locked ids among those present; without a given set, all players count as present.
fun lockedLine(
    locked: Set<String>,
    players: List<Player>,
    here: Set<String>?,
): String {
    // here, when given, replaces the player list as the counted set, so the total is its size
    // rather than the roster size.
    val ids = here ?: players.map { it.id }.toSet()
    // Locked ids outside that set are ignored: locked {a, b, x} with here {a, b, c} gives "2 of 3
    // locked".
    val n = locked.count { it in ids }
    return "$n of ${ids.size} locked"
}

// Lays out up to ten player tiles in a row and marks each one by the sets it is given.
@Composable
fun Roster(
    players: List<Player>, chosen: Set<String> = emptySet(),
    marked: Set<String> = emptySet(), showCorrect: Boolean = false,
    active: Set<String>? = null
) {
    // Ten equal columns are always laid out, so empty slots keep every face at the same x whatever
    // the player count.
    Row(at(64, 858, 1792, 170), verticalAlignment = Alignment.Top) {
        repeat(10) { i ->
            val p = players.getOrNull(i)
            Column(
                Modifier.weight(1f).alpha(if (p != null && active != null && p.id !in active) 0.35f else 1f),
                horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top
            ) {
                if (p != null) {
                    // Ring is cyan for players in chosen and faint Dim otherwise.
                    Box(
                        Modifier.size(96.dp).border(3.dp, if (p.id in chosen) Cyan else Dim.copy(alpha = 0.5f), RoundedCornerShape(48.dp)),
                        contentAlignment = Alignment.Center
                    ) {
                        Face(p, 88)
                        // Both marks share the bottom-right corner; a player who is in marked and
                        // also chosen with showCorrect gets the second mark drawn over the first.
                        if (p.id in marked) BrainStatusMark(false, Modifier.align(Alignment.BottomEnd).size(32.dp))
                        if (showCorrect && p.id in chosen) BrainStatusMark(true, Modifier.align(Alignment.BottomEnd).size(32.dp))
                    }
                    Spacer(Modifier.height(14.dp))
                    // Splits on runs of spaces or hyphens, keeps the first character of each
                    // non-empty piece, at most two, so "big red fox" gives "br".
                    val initials = p.name.split(Regex("[ -]+")).mapNotNull { it.firstOrNull()?.toString() }.take(2).joinToString("")
                    FitText(
                        initials, color = if (p.id in chosen) Cyan else Dim, fontSize = 34.sp, fontWeight = FontWeight.ExtraBold,
                        fontFamily = LocalDisplay.current, minScale = 0.8235294f
                    )
                }
            }
        }
    }
}

@Composable
private fun QuestionTV(question: BrainScreen.Question) {
    // first throws if the card's packId has no pack.
    val pack = BrainPacks.all.first { it.id == question.card.question.packId }
    val accent = Color(pack.accent)
    // Up to three lines at 88 sp; 0.3181818 times 88 is 28 sp.
    FitText(
        text = question.card.question.q, modifier = at(64, 156, 1330, 248),
        color = Cream, fontSize = 88.sp, fontWeight = FontWeight.ExtraBold,
        fontFamily = LocalDisplay.current,
        lineHeight = 92.sp, maxLines = 3, minScale = 0.3181818f,
    )
    // A null leftMs marks the reading phase: answers stay hidden and only the read prompt shows.
    val reading = question.leftMs == null
    if (reading) {
        Label("read it. answers in 3 seconds.", 64, 480, 1792, 56, accent, true)
    } else {
        // Not null here, since reading was false.
        val leftMs = question.leftMs!!
        // Countdown dial with the seconds left, then what a lock is worth right now.
        val secs = ((leftMs + 999) / 1000).toInt()
        Box(at(1450, 166, 190, 190), contentAlignment = Alignment.Center) {
            Canvas(Modifier.fillMaxSize()) {
                // Ring that shrinks as the time runs out.
                val left = (question.leftMs ?: 0L) / brainClock(question.card.question.kind).toFloat()
                // Sweep is the share of the answer window left: half left gives 0.5, a 180° arc
                // drawn clockwise from twelve o'clock.
                drawArc(accent, -90f, 360f * left, false, style = Stroke(width = 14.dp.toPx()))
            }
            FitText(
                text = "$secs", color = accent, fontSize = 72.sp,
                fontWeight = FontWeight.ExtraBold, fontFamily = LocalDisplay.current,
            )
        }
        // Points on offer are brainPoints of the time already used, brainClock(kind) - leftMs;
        // wager questions show stake text instead of a number.
        val value = if (question.wagers != null) "ur bet" else "${brainPoints(brainClock(question.card.question.kind) - leftMs)}"
        val unit  = if (question.wagers != null) "on the line" else "pts on offer"
        Label(value, 1660, 176, 196, 68)
        Label(unit, 1660, 270, 196, 30, Dim)
        // Two-by-two grid: column i % 2 at 910 pitch, row i / 2 at 180 pitch, so answer 3 sits at
        // (974, 620).
        question.card.answers.forEachIndexed { i, t ->
            val x = 64 + (i % 2) * 910
            val y = 440 + (i / 2) * 180
            Glass(x, y, 882, 150, AnswerColors[i]) {
                Row(
                    modifier = Modifier.fillMaxSize(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Colour strip with only its left corners rounded so it follows the glass; the
                    // badge is drawn in dark ink on it.
                    Box(
                        Modifier.width(128.dp).fillMaxHeight()
                            .background(AnswerColors[i], RoundedCornerShape(topStart = 28.dp, bottomStart = 28.dp)),
                        contentAlignment = Alignment.Center,
                    ) { AnswerBadge(i, Color(0xFF140E2B)) }
                    FitText(
                        text = t, modifier = Modifier.weight(1f).padding(horizontal = 24.dp),
                        color = Cream, fontSize = 44.sp, fontWeight = FontWeight.ExtraBold,
                        fontFamily = LocalDisplay.current,
                        minScale = 0.6363636f,
                    )
                }
            }
        }
        // Counts locks against here when the question supplies it.
        Label(lockedLine(question.locked, question.players, question.here),
            64, 800, 1792, 28, accent, true)
    }
    // Locked players get the cyan ring, sabotaged players the status mark, and those outside here
    // are dimmed.
    Roster(question.players, question.locked, question.sabotaged, active = question.here)
}

// Countdown ring: a faint full circle with an arc for the time left out of 20 seconds.
private fun DrawScope.drawQuestionTimer(color: Color, question: BrainScreen.Question) {
    val stroke = 11.dp.toPx()
    // Faint full track first, so the coloured arc drawn next paints over it.
    drawCircle(
        Dim.copy(alpha = 0.18f),
        style = androidx.compose.ui.graphics.drawscope.Stroke(width = stroke),
    )
    // Sweep is leftMs * 360 / BRAIN_ANSWER_MS clockwise from twelve o'clock; a null leftMs draws
    // no arc.
    drawArc(
        color = color,
        startAngle = -90f,
        sweepAngle = (question.leftMs ?: 0L) * 360f / BRAIN_ANSWER_MS,
        useCenter = false,
        style = androidx.compose.ui.graphics.drawscope.Stroke(width = stroke),
    )
}

/**
 * Shape mark plus letter for answer i; 'A' + i gives A to D for indices 0 to 3.
 */
@Composable
fun AnswerBadge(i: Int, color: Color) {
    androidx.compose.foundation.layout.Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AnswerMark(i, Modifier.size(36.dp), color)
        FitText(
            ('A' + i).toString(), color = color, fontSize = 36.sp, fontWeight = FontWeight.ExtraBold,
            fontFamily = LocalDisplay.current, minScale = 0.7777778f,
        )
    }
}

// Outline mark per answer index: circle, rounded square, triangle, diamond.
@Composable
private fun AnswerMark(i: Int, modifier: Modifier, color: Color) {
    // Built once per index. For 2 it is a triangle through (0.5, 0.1), (0.9, 0.85) and (0.1,
    // 0.85); for 3 a diamond through (0.9, 0.5) and (0.5, 0.9); for 0 and 1 the when below draws a
    // circle or a square and never uses the path.
    val path = remember(i) {
        Path().apply {
            moveTo(0.5f, 0.1f)
            lineTo(0.9f, if (i == 2) 0.85f else 0.5f)
            if (i == 3) lineTo(0.5f, 0.9f)
            lineTo(0.1f, if (i == 2) 0.85f else 0.5f)
            close()
        }
    }
    Canvas(modifier) {
        val stroke = 3.dp.toPx()
        when (i) {
            // Circle of radius 0.36 of the smaller side, centred on the canvas.
            0 -> drawCircle(
                color, size.minDimension * 0.36f,
                style = androidx.compose.ui.graphics.drawscope.Stroke(width = stroke),
            )
            // Square inset 15% on each side, so 70% of the canvas wide.
            1 -> drawRoundRect(
                color, topLeft = androidx.compose.ui.geometry.Offset(size.width * 0.15f, size.height * 0.15f),
                size = androidx.compose.ui.geometry.Size(size.width * 0.7f, size.height * 0.7f),
                cornerRadius = androidx.compose.ui.geometry.CornerRadius(5f),
                style = androidx.compose.ui.graphics.drawscope.Stroke(width = stroke),
            )
            // The path is in unit coordinates, so scale it to the canvas and thin the stroke to match.
            else -> withTransform({ scale(size.width, size.height, pivot = Offset.Zero) }) {
                // On the square 36 dp badge both axes scale alike, so stroke / width comes back to
                // about 3 dp.
                drawPath(
                    path, color,
                    style = androidx.compose.ui.graphics.drawscope.Stroke(width = stroke / size.width),
                )
            }
        }
    }
}

@Composable
private fun RevealTV(reveal: BrainScreen.Reveal, state: State<Long>) {
    // Timeline in ms: after 900 wrong answers dim, at 1800 the right tile fills, at 1900 gains
    // appear and right pickers hop for a second. derivedStateOf turns the frame clock into
    // booleans, so this recomposes when a threshold is crossed, not on every frame.
    val correctRevealed by remember(state) { derivedStateOf { state.value >= 1_800L } }
    val losersDimmed by remember(state) { derivedStateOf { state.value > 900L } }
    val gainsVisible by remember(state) { derivedStateOf { state.value >= 1_900L } }
    val wagers = reveal.wagers
    if (wagers != null) {
        // Wager reveals use their own layout with the same two flags.
        WagerRevealTV(reveal, correctRevealed, gainsVisible)
        return
    }
    // Headline quotes the right answer's text, picked by card.right.
    Label("${reveal.card.answers[reveal.card.right]}. ur toys knew.", 64, 138, 1_792, 76)
    reveal.card.answers.forEachIndexed { index, answer ->
        val correct = index == reveal.card.right
        val color = AnswerColors[index]
        // Same two-by-two grid as the question with a 270 row pitch; the right tile is emphasized
        // from the start.
        Glass(64 + (index % 2) * 910, 244 + (index / 2) * 270, 882, 250, color, correct) {
            // Composed first so the badge row and faces paint over the filled background.
            if (correct && correctRevealed) Box(Modifier.fillMaxSize().background(color, RoundedCornerShape(28.dp)))
            Row(at(20, 16, 842, 62), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(20.dp)) {
                Box(Modifier.size(108.dp, 62.dp).background(color, RoundedCornerShape(16.dp)), contentAlignment = Alignment.Center) {
                    AnswerBadge(index, Color(0xFF140E2B))
                }
                FitText(text = answer, modifier = Modifier.weight(1f), color = if (correct && correctRevealed) Color(0xFF140E2B) else if (losersDimmed) Dim else Cream, fontSize = 44.sp, fontWeight = FontWeight.ExtraBold, fontFamily = LocalDisplay.current, minScale = 0.6363636f)
            }
            // Players whose locked pick is this index; players with no lock match no tile.
            val pickers = remember(reveal.players, reveal.locks, index) { reveal.players.filter { reveal.locks[it.id]?.pick == index } }
            pickers.forEachIndexed { chipIndex, player ->
                val cramped = pickers.size > 5
                val pickerX = 28 + (chipIndex % 5) * 166
                val pickerY = if (cramped) 104 + (chipIndex / 5) * 72 else 144
                // Delegated read inside graphicsLayer, so the hop reads the clock at draw time
                // without recomposing the tile.
                val age by state
                Face(player, if (cramped) 60 else 88, Modifier.offset(pickerX.dp, pickerY.dp).graphicsLayer {
                    // pickers of the right answer hop once, starting at 1.9 s
                    val jumpPhase = age - 1_900L
                    // Half a sine over 1000 ms lifts the face up to 18 px: 500 ms into the hop it
                    // is -18, at 0 and 1000 it is 0.
                    translationY = if (correct && (jumpPhase in 0..1_000)) (-18 * kotlin.math.sin((jumpPhase / 1_000f) * Math.PI)).toFloat() else 0f
                    // Wrong pickers stay at 70% opacity.
                    alpha = if (correct) 1f else 0.7f
                }, correct)
                if (cramped) {
                    // Right pickers show their gain, 0 when none is recorded; wrong pickers show
                    // 0.
                    val gain = if (correct) "+${reveal.gains[player.id] ?: 0}" else "0"
                    Label(gain, pickerX + 64, pickerY + 16, 96, 28, if (correct) Color(0xFF140E2B) else Dim)
                }
                // In the roomy layout the gain sits at y 88, above the face at y 144, and only
                // once gainsVisible.
                if (correct && gainsVisible && !cramped) Label("+${reveal.gains[player.id] ?: 0}", pickerX, 88, 156, 32, Color(0xFF140E2B))
            }
        }
    }
    // Players with a positive gain count as knowing; everyone else in players, including those who
    // never locked, lands in the guessed count.
    val correctCount = reveal.gains.count { it.value > 0 }
    Label("$correctCount of u knew. ${reveal.players.size - correctCount} guessed with confidence.", 64, 794, 1_792, 64, Lime)
    Glass(64, 894, 1_792, 146) {
        // fastest is an id; when no player matches, the nobody line shows instead.
        val fastest = reveal.players.firstOrNull { it.id == reveal.fastest }
        if (fastest != null) {
            Face(fastest, 120, Modifier.offset(24.dp, 12.dp), true)
            Label("fastest", 176, 16, 210, 32, Cyan); Label(fastest.name, 396, 12, 500, 44)
            // getValue throws if the fastest player has no lock entry, so fastest must be one of
            // the lock keys.
            Label("${seconds(reveal.locks.getValue(fastest.id).elapsedMs)} s", 920, 12, 240, 44, Cyan)
        } else Label("nobody got it. embarrassing for everyone.", 176, 16, 1_580, 40, Orange)
        Label(reveal.card.question.fact, 176, 78, 1_580, 36, Dim)
    }
}

@Composable
private fun StandingsTV(standings: BrainScreen.Standings, state: State<Long>) {
    val table = standings.board
    // Rank change per row, old rank minus new: was 5 and now 2 gives +3, a climb.
    val movers = table.map { it.was - it.rank }
    // An empty table falls back to 0, which yields no climb and no drop.
    val top = movers.maxOrNull() ?: 0
    val bottom = movers.minOrNull() ?: 0
    // Every row tied at the largest climb; empty when nobody went up.
    val climb = if (top > 0) table.filter { it.was - it.rank == top } else emptyList()
    val drop = if (bottom < 0) table.filter { it.was - it.rank == bottom } else emptyList()
    // Half-time outranks the climber headline; a climber is named only when exactly one row has
    // the top climb.
    val headline = when {
        standings.half -> "half-time."
        climb.size == 1 -> "${climb.single().player.name} is coming for u."
        else -> "ur brains, ranked."
    }
    Label(headline, 64, 128, 1792, 60, Lime)
    // who sat where before the move — each row slides from there
    val was = remember(table) {
        // Player ids in old rank order, ties broken by seat; a row's index here is the slot its
        // slide starts from.
        table.sortedWith(compareBy<BrainRow> { it.was }.thenBy { it.seat })
            .map { it.player.id }
    }
    // Each row sits at slot i of table, 84 dp apart from y 206, and origin is its slot by old
    // rank.
    table.forEachIndexed { i, r ->
        val origin = was.indexOf(r.player.id)
        val change = r.was - r.rank
        // Lime for climbers, Orange for droppers, Dim for no change.
        val tone = when { change > 0 -> Lime; change < 0 -> Orange; else -> Dim }
        // Climbers get zIndex 40 + change, so a row up 3 draws over one up 1, and both over every
        // other row at 10.
        Box(
            Modifier.offset(64.dp, (206 + i * 84).dp).size(1180.dp, 78.dp)
                .zIndex(if (change > 0) 40f + change else 10f)
                // every row slides from its old slot to its new one; climbers are drawn on top
                .graphicsLayer {
                    // The slide waits 480 ms, then runs for 900 ms: at 930 ms p is 0.5.
                    val p = ((state.value - 480) / 900f).coerceIn(0f, 1f)
                    // Smoothstep ease 3p² - 2p³: p 0.5 gives 0.5, p 0.25 gives about 0.16.
                    val e = p * p * (3 - 2 * p)
                    // Offset shrinks from the full distance to zero: a row moving from old slot 4
                    // to new slot 1 starts 3 × 84 dp lower and is 126 dp lower halfway.
                    translationY = (origin - i) * 84.dp.toPx() * (1f - e)
                    // droppers turn see-through while moving; everyone else stays solid
                    alpha = if (change < 0 && e > 0f && e < 1f) 0.55f else 1f
                }
        ) {
            // Backing panel with a faint border in the row's tone.
            Box(Modifier.fillMaxSize().panel().border(1.dp, tone.copy(alpha = 0.4f), RoundedCornerShape(28.dp)))
            Label("${r.rank}", 16, 10, 58, 44, tone)
            Face(r.player, 64, Modifier.offset(120.dp, 7.dp), change > 0)
            Label(r.player.name, 210, 14, 600, 40)
            // the movement column: arrow, step size and the score share one rail
            // so every row ends at the same x
            Row(
                at(830, 8, 326, 62),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                Row(
                    Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // No arrow when the rank is unchanged; the label then reads "same".
                    if (change != 0) MovementArrow(change > 0, tone)
                    FitText(
                        when {
                            change > 0 -> "up $change"; change < 0 -> "down ${-change}"
                            else -> "same"
                        }, color = tone, fontSize = 28.sp, fontWeight = FontWeight.Bold,
                        fontFamily = LocalDisplay.current, minScale = 1f,
                    )
                }
                // Fixed 154 dp right-aligned score column, so scores line up across rows.
                FitText(
                    "${r.score}", Modifier.width(154.dp), color = Cream, fontSize = 40.sp,
                    fontWeight = FontWeight.ExtraBold, fontFamily = LocalDisplay.current,
                    textAlign = TextAlign.End, minScale = 0.7f,
                )
            }
        }
    }
    // Half-time shows the awards panel instead of the mover cards.
    if (standings.half) {
        HalfAwards(standings)
        return
    }
    // Builds up to two cards, climb then drop, removing empty ones before indexing, so a lone drop
    // card takes the top slot at y 210 and a second card goes to y 626.
    listOf(Triple(true, climb, top), Triple(false, drop, -bottom)).filter { it.second.isNotEmpty() }
        .forEachIndexed { i, (up, rows, by) ->
            val tone = if (up) Lime else Orange
            Glass(1272, 210 + i * 416, 584, 414, tone) {
                Label(if (up) "biggest climb" else "biggest drop", 24, 18, 536, 40, tone)
                // One mover gets a large face and name; ties take the overlapping layout.
                val who = rows.singleOrNull()
                if (who != null) {
                    Face(who.player, 220, Modifier.offset(28.dp, 86.dp), up)
                    Label(who.player.name, 276, 152, 284, 40)
                    Label(
                        "${if (up) "up" else "down"} $by",
                        276, 216, 284, 44, tone,
                    )
                } else {
                    // several tied movers: overlap their faces across the card
                    val step = (440 / (rows.size - 1)).coerceAtMost(104)
                    // Later faces get a higher zIndex and overlap the ones before.
                    rows.forEachIndexed { j, r ->
                        Face(r.player, 96, Modifier.offset((24 + j * step).dp, 96.dp).zIndex(j.toFloat()), up)
                    }
                    Label("${rows.size} of u", 24, 216, 536, 40)
                    Label(
                        "${if (up) "up" else "down"} $by",
                        24, 280, 536, 44, tone,
                    )
                }
            }
        }
}

@Composable
private fun MovementArrow(isUp: Boolean, color: Color) {
    // The drawing lambda is remembered per direction and colour.
    Canvas(
        Modifier.size(16.dp, 26.dp),
        onDraw = remember<DrawScope.() -> Unit>(isUp, color) {
            {
                val w = size.width
                val h = size.height
                val cx = w / 2f
                // Tip and tail sit 4 dp in from opposite ends; for up the tip is at the top.
                val tipY = if (isUp) 4.dp.toPx() else h - 4.dp.toPx()
                val tailY = if (isUp) h - 4.dp.toPx() else 4.dp.toPx()
                // Head lines start 6 dp back from the tip on the tail side and 2 dp in from each
                // edge, meeting at the tip.
                val lineEndY = if (isUp) tipY + 6.dp.toPx() else tipY - 6.dp.toPx()
                drawLine(color, Offset(cx, tailY), Offset(cx, tipY), strokeWidth = 2.5.dp.toPx())
                drawLine(color, Offset(2.dp.toPx(), lineEndY), Offset(cx, tipY), strokeWidth = 2.5.dp.toPx())
                drawLine(color, Offset(w - 2.dp.toPx(), lineEndY), Offset(cx, tipY), strokeWidth = 2.5.dp.toPx())
            }
        },
    )
}

@Composable
private fun SetupPackTile(pool: BrainPool, selected: Boolean, height: Int) {
    val pack = pool.pack
    val accent = Color(pack.accent)
    val tShape = RoundedCornerShape(28.dp)
    // Check mark in unit coordinates; scaled to the canvas size when drawn.
    val tick = remember { Path().apply { moveTo(0.18f, 0.5f); lineTo(0.42f, 0.74f); lineTo(0.82f, 0.26f) } }
    // Fixed 580 dp width; selected tiles get a 16% accent fill, a 3 dp full accent border and
    // accent name text.
    Row(
        modifier = Modifier.size(580.dp, height.dp).panel(28.dp)
            .background(if (selected) accent.copy(alpha = 0.16f) else Color.Transparent, tShape)
            .border(if (selected) 3.dp else 1.dp,
                accent.copy(alpha = if (selected) 1f else 0.24f), tShape)
            .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(56.dp).background(accent.copy(alpha = 0.2f), RoundedCornerShape(16.dp)),
            contentAlignment = Alignment.Center) {
            PackIcon(pack, Modifier.size(36.dp))
        }
        Spacer(Modifier.width(8.dp))
        FitText(pack.name, Modifier.weight(1f), if (selected) accent else Cream,
            36.sp, FontWeight.Bold, LocalDisplay.current, 0.sp, minScale = 0.7777778f)
        Spacer(Modifier.width(8.dp))
        // Question count of the pool, right-aligned in a 64 dp column.
        FitText(pool.questions.size.toString(), Modifier.width(64.dp), Dim, 30.sp,
            FontWeight.Bold, LocalDisplay.current, 0.sp, TextAlign.End, minScale = 0.93333334f)
        Box(Modifier.size(36.dp), contentAlignment = Alignment.Center) {
            // Tick only when selected; the 36 dp box stays either way so the tiles keep the same
            // layout.
            if (selected) Canvas(Modifier.size(28.dp)) {
                scale(size.width, size.height, Offset.Zero) {
                    // Stroke 0.12 in unit space scales with the canvas to 12% of its 28 dp side.
                    drawPath(tick, accent, style = Stroke(0.12f))
                }
            }
        }
    }
}

@Composable
private fun CategoryTV(category: BrainScreen.Category) {
    val accent = Color(category.pack.accent)
    Label("question ${category.no} of ${category.of}", 64, 154, 1792, 40, accent, true)
    // Brush is remembered per accent; with no centre or radius given it is centred on the 340 dp
    // canvas and reaches its edge.
    val glow = remember(accent) { Brush.radialGradient(listOf(accent.copy(alpha = 0.18f), Color.Transparent)) }
    Canvas(at(790, 222, 340, 340)) {
        drawCircle(glow)
        drawCircle(accent.copy(alpha = 0.25f), style = Stroke(2.dp.toPx()))
    }
    // Icon box is inset 20 dp inside the glow canvas: 790 + 20 = 810 and 340 - 40 = 300.
    PackIcon(category.pack, at(810, 242, 300, 300))
    // Name at 140 sp in a 172 dp box instead of the default 170.
    Label(category.pack.name, 64, 572, 1792, 140, accent, true, 172)
    Row(
        at(490, 780, 940, 62),
        horizontalArrangement = Arrangement.spacedBy(32.dp),
    ) {
        // Two equal-weight chips: the answer format, then time and points. Wager categories take
        // seconds from brainClock(kind) / 1000, whole seconds by integer division.
        listOf(
            if (category.kind == "realfake") "real or made up?" else "four answers. one correct.",
            if (category.wager) "${brainClock(category.kind) / 1000} s. ur bet on the line."
            else if (category.kind == "realfake") "10 s. 500 down to 250."
            else "20 s. 1000 down to 500."
        ).forEach { stat ->
            Box(Modifier.weight(1f).panel().padding(12.dp), contentAlignment = Alignment.Center) {
                FitText(
                    stat,
                    color = accent,
                    fontSize = 30.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = LocalDisplay.current,
                    minScale = 0.93333334f,
                )
            }
        }
    }
    // Roster with no chosen, marked or active sets: every face plain and undimmed.
    Roster(category.players)
}

@Composable
private fun BoxScope.BigBrainTimeLabel() { Label("big brain time", 16, 10, 212, 32, Cyan, true) }

/**
 * Placeholder for a letter not yet revealed, in the same box as the revealed letter in
 * BrainRoundTV.
 */
@Composable
private fun BoxScope.BrainRoundUnknownLabel() { Label("?", 80, 66, 105, 64, Dim, true) }

@Composable
private fun BoxScope.BrainScreensEmpty() {
    // Draws nothing.
}

/** A picture from the app's assets (a photo or the world map), or nothing while it loads or when it is missing. */
@Composable
private fun brainAsset(path: String): ImageBitmap? {
    // Asset manager of the current context; the image loads again whenever path changes.
    val assets = LocalContext.current.assets
    // produceState starts at null and is keyed on path, so the caller sees null until decoding
    // finishes.
    val image by produceState<ImageBitmap?>(null, path) {
        // Opening and decoding run on the IO dispatcher; any exception inside the block becomes
        // null through runCatching.
        value = withContext(Dispatchers.IO) {
            runCatching {
                // use closes the asset stream once decoding returns.
                loadAssetFrame { assets.open(path).use { BitmapFactory.decodeStream(it) }.asImageBitmap() }
            }.getOrNull()
        }
    }
    return image
}

/** The question's photo: the face's -q or -a shot, or the picture under its 12 tiles (4 by 3) that lift as [openMs] passes. */
@Composable
private fun BrainPhoto(card: BrainShuffled, x: Int, y: Int, w: Int, h: Int, answer: Boolean, openMs: Long?) {
    val q = card.question
    val photo = q.special?.photo.orEmpty()
    // Face questions have separate question and answer shots with -q and -a suffixes; every other
    // kind uses one file, so photo x on a face answer loads games/bigbrain/photos/x-a.webp.
    val path = if (q.kind == "face") "games/bigbrain/photos/$photo-${if (answer) "a" else "q"}.webp" else "games/bigbrain/photos/$photo.webp"
    val image = brainAsset(path)
    Glass(x, y, w, h) {
        // Crop fills the glass and cuts the overflow rather than letterboxing.
        if (image != null) Image(image, null, Modifier.fillMaxSize().clip(RoundedCornerShape(28.dp)), contentScale = ContentScale.Crop)
        // Cover tiles appear only on picture questions before the answer; faces and reveals show
        // the full image.
        if (q.kind == "picture" && !answer) Canvas(Modifier.fillMaxSize()) {
            // Four columns by three rows; tile t sits at column t % 4 and row t / 4, so tile 5 is
            // column 1, row 1.
            val tw = size.width / 4
            val th = size.height / 3
            for (tile in 0 until 12) {
                // A tile is skipped once openMs reaches its lift time; with openMs null every tile
                // stays.
                if (openMs != null && openMs >= brainTileLiftMs(tile, card.tiles)) continue
                // Each tile is 2 px short in both directions, leaving thin gaps between tiles.
                drawRect(Color(0xFF1C1438), Offset((tile % 4) * tw, (tile / 4) * th), Size(tw - 2f, th - 2f))
            }
        }
    }
}

/** Choice questions that aren't standard: real or made up (two answers), and the picture and face questions beside their photo. */
@Composable
fun BrainChoiceTV(s: BrainScreen.Question, elapsedMs: Long?) {
    val q = s.card.question
    // Real-or-fake and any other kind fall back to the standard question layout.
    if (q.kind != "picture" && q.kind != "face") { QuestionTV(s); return }
    // first throws if no pack matches the card's packId.
    val accent = Color(BrainPacks.all.first { it.id == q.packId }.accent)
    // Time already spent answering; null while reading, which keeps every tile down.
    val openMs = s.leftMs?.let { brainClock(q.kind) - it }
    BrainPhoto(s.card, 64, 140, 620, 690, false, openMs)
    Label(q.q, 720, 140, 1136, 56, Cream)
    if (s.leftMs == null) {
        Label("read it. answers in 3 seconds.", 720, 420, 1136, 48, accent, true)
    } else {
        // Rounded up to whole seconds, as in QuestionTV.
        Label("${(s.leftMs + 999) / 1000} s", 720, 214, 300, 48, accent)
        // Answers stack in one column, 120 dp apart from y 290.
        s.card.answers.forEachIndexed { i, t ->
            Glass(720, 290 + i * 120, 1136, 104, AnswerColors[i]) {
                Row(Modifier.fillMaxSize().padding(horizontal = 20.dp), verticalAlignment = Alignment.CenterVertically) {
                    AnswerBadge(i, AnswerColors[i])
                    FitText(t, Modifier.weight(1f).padding(start = 24.dp), color = Cream, fontSize = 40.sp, fontWeight = FontWeight.ExtraBold, fontFamily = LocalDisplay.current)
                }
            }
        }
        Label(lockedLine(s.locked, s.players, s.here), 720, 780, 1136, 28, accent)
    }
    Roster(s.players, s.locked, s.sabotaged, active = s.here)
}

/** The reveal of those questions: real or made up as the standard reveal; pictures and faces beside the whole photo, with the credit. */
@Composable
fun BrainChoiceRevealTV(s: BrainScreen.Reveal, elapsedMs: Long?) {
    val q = s.card.question
    // Non-photo kinds reuse RevealTV with a clock keyed "reveal" plus the question number.
    if (q.kind != "picture" && q.kind != "face") { RevealTV(s, brainAge("reveal" + s.no, elapsedMs)); return }
    // Shows the answer shot with no tiles.
    BrainPhoto(s.card, 64, 140, 620, 690, true, null)
    Label(s.card.answers[s.card.right], 720, 140, 1136, 76, Lime)
    // Players whose pick matches the right index.
    val right = s.players.filter { s.locks[it.id]?.pick == s.card.right }
    // Up to eight right players, four per row at 284 dp and 110 dp pitch, each with its gain; a
    // ninth and later are not listed.
    right.take(8).forEachIndexed { i, p ->
        Face(p, 72, Modifier.offset((720 + (i % 4) * 284).dp, (250 + (i / 4) * 110).dp))
        Label("+${s.gains[p.id] ?: 0}", 804 + (i % 4) * 284, 270 + (i / 4) * 110, 190, 32, Lime)
    }
    if (right.isEmpty()) Label("nobody got it.", 720, 260, 1136, 40, Orange)
    Label(q.fact, 720, 500, 1136, 36, Dim)
    // The credit shows only for face questions with a non-empty credit.
    if (q.kind == "face" && q.special?.credit.orEmpty().isNotEmpty()) Label("photo: ${q.special!!.credit}", 720, 760, 1136, 28, Dim)
    // Everyone who locked gets the chosen ring; nobody is dimmed.
    Roster(s.players, s.locks.keys, active = null)
}

/** The TV for the special rounds (pin, closest, order, letter) through their intro, reading, answering, letter results and reveal. */
@Composable
fun BrainRoundTV(state: BrainRoundState, elapsedMs: Long?) {
    val q = state.card.question
    // A card without special data gets a default BrainSpecial so the reads below have values.
    val sp = q.special ?: BrainSpecial()
    // Whole seconds, rounded up.
    val secs = (state.leftMs + 999) / 1000
    // phase picks the layout: "round" intro, "question" reading, "special_open" and
    // "letter_result" answering, anything else the reveal.
    when (state.phase) {
        "round" -> {
            Glass(816, 200, 288, 52, Cyan) { BigBrainTimeLabel() }
            Label(brainRoundTitle(q.kind), 64, 320, 1792, 120, Cyan, true)
            Label(brainRoundRule(q.kind), 64, 500, 1792, 48, Cream, true)
        }
        "question" -> {
            Label(q.q, 64, 200, 1792, 72, Cream, true)
            Label("read it.", 64, 420, 1792, 48, Cyan, true)
        }
        "special_open", "letter_result" -> {
            // clue counts from 1, so clue 1 reads index 0; an index out of range gives null.
            val clue = sp.clues.getOrNull(state.clue - 1)
            // Letter rounds show the current clue's question; other kinds show the card's
            // question.
            Label(if (q.kind == "letter") clue?.q.orEmpty() else q.q, 64, 150, 1500, 64, Cream)
            Label("$secs s", 1600, 150, 256, 64, Cyan)
            when (q.kind) {
                "closest" -> {
                    Label(sp.hint, 64, 300, 1792, 48, Cyan, true)
                    Label("${sp.min} to ${sp.max} ${sp.unit}", 64, 400, 1792, 48, Dim, true)
                }
                "order" -> {
                    Label(sp.first + " first", 64, 260, 1792, 40, Cyan)
                    // Items in one row at 452 dp pitch; four 428 dp tiles end at x 1848.
                    state.card.answers.forEachIndexed { i, item -> Glass(64 + i * 452, 340, 428, 140) { Label(item, 20, 44, 388, 44, Cream, true) } }
                }
                "pin" -> brainAsset("games/bigbrain/maps/world.webp")?.let {
                    Image(it, null, at(560, 240, 800, 400))
                }
                else -> {
                    Label("clue ${state.clue} of 5", 64, 240, 1792, 40, Cyan, true)
                    // The letter box is emphasized only in the result phase.
                    Glass(868, 320, 184, 190, Cyan, state.phase == "letter_result") {
                        if (state.phase == "letter_result" && clue != null) Label(clue.letter, 80, 66, 105, 64, Lime, true)
                        else BrainRoundUnknownLabel()
                    }
                    if (state.phase == "letter_result" && clue != null) {
                        // letters maps player id to clue number to letter; everyone whose letter
                        // for this clue matches is listed by name.
                        val got = state.players.filter { state.letters[it.id]?.get(state.clue) == clue.letter }.map { it.name }
                        Label(if (got.isEmpty()) "nobody." else got.joinToString(", "), 64, 560, 1792, 40, Lime, true)
                    }
                }
            }
            // For letter rounds, players who sent a letter for the current clue are added to those
            // with a response before counting.
            Label(lockedLine(state.responses.keys + (if (q.kind == "letter") state.letters.filterValues { state.clue in it }.keys else emptySet()), state.players, state.here), 64, 800, 1792, 28, Cyan, true)
        }
        else -> {
            // The reveal: the right answer, then what each player sent and what it paid.
            val right = when (q.kind) {
                "closest" -> "${sp.answer} ${sp.unit}"
                "pin" -> sp.place
                "order" -> sp.items.joinToString("  ·  ")
                else -> sp.clues.joinToString("") { it.letter }
            }
            // Right answer: closest as value and unit, pin as place, order as its items joined,
            // letter as every clue letter in sequence.
            Label(right, 64, 140, 1792, 72, Lime, true)
            if (q.kind == "pin") BrainPinReveal(sp.spot(), state)
            // What each player sent: a guess value, the pin distance in km rounded, how many order
            // spots were right out of 4, or five letter slots with "-" for gaps, so letters only
            // at 1 and 3 give "a-c--".
            state.players.take(10).forEachIndexed { i, p ->
                val sent = when (val r = state.responses[p.id]) {
                    is BrainResponse.Guess -> "${r.value}"
                    is BrainResponse.Pin -> "${brainDistance(r.pin, sp.spot()).roundToInt()} km"
                    is BrainResponse.Order -> "${brainOrderSpots(r.order, sp.items.map { state.card.answers.indexOf(it) })} of 4"
                    else -> state.letters[p.id]?.let { l -> (1..5).joinToString("") { l[it] ?: "-" } } ?: "-"
                }
                // Pin reveals list players in one column right of the map at 58 dp pitch; other
                // kinds use two columns at 110 dp pitch.
                val x = if (q.kind == "pin") 1240 else 64 + (i % 2) * 910
                val y = if (q.kind == "pin") 250 + i * 58 else 250 + (i / 2) * 110
                // Lime when the player gained points, Dim otherwise.
                Label("${p.name}: $sent  +${state.gains[p.id] ?: 0}", x, y, if (q.kind == "pin") 616 else 880, if (q.kind == "pin") 32 else 40, if ((state.gains[p.id] ?: 0) > 0) Lime else Dim)
            }
            Label(q.fact, 64, 800, 1792, 32, Dim, true)
        }
    }
    // Anyone with a response gets the chosen ring; players outside here are dimmed.
    Roster(state.players, state.responses.keys, active = state.here)
}

/** The pin reveal: the map framed on the spot and the nearer pins, the spot in lime and each pin in its player's colour. */
@Composable
private fun BrainPinReveal(spot: BrainPin, state: BrainRoundState) {
    // Only players who sent a pin, each paired with it.
    val pins = state.players.mapNotNull { p -> (state.responses[p.id] as? BrainResponse.Pin)?.let { p to it.pin } }
    // Aspect ratio matches the 1100 by 560 canvas, so the window maps onto it without distortion.
    val window = brainMapWindow(spot, pins.map { it.second }, 1100.0 / 560.0)
    val map = brainAsset("games/bigbrain/maps/world.webp")
    Canvas(at(64, 240, 1100, 560)) {
        // Linear map from window coordinates to canvas pixels: a pin at the window's centre lands
        // at the canvas centre.
        fun pt(pin: BrainPin) = Offset(((pin.x - window.x) / window.width * size.width).toFloat(), ((pin.y - window.y) / window.height * size.height).toFloat())
        if (map != null) {
            // Ratio of the loaded bitmap to the nominal map size in BrainMapTiles, converting the
            // window's pixel bounds into bitmap pixels.
            val sx = map.width / BrainMapTiles.WIDTH.toFloat()
            val sy = map.height / BrainMapTiles.HEIGHT.toFloat()
            // px holds left, top, right and bottom of the window in nominal map pixels, as the
            // source rectangle below reads them.
            val px = BrainMapTiles.pixels(window)
            // Crops that region and stretches it over the whole canvas; its width and height are
            // kept at least 1 px.
            drawImage(
                map,
                IntOffset((px[0] * sx).toInt(), (px[1] * sy).toInt()),
                IntSize(((px[2] - px[0]) * sx).toInt().coerceAtLeast(1), ((px[3] - px[1]) * sy).toInt().coerceAtLeast(1)),
                dstSize = IntSize(size.width.toInt(), size.height.toInt()),
            )
        }
        // Player colour by colorIndex modulo the palette size, so indexes past the palette wrap
        // around.
        pins.forEach { (p, pin) -> drawCircle(SolvetixColors.playerPalette[p.colorIndex % SolvetixColors.playerPalette.size], 14f, pt(pin)) }
        // The true spot is drawn last, a lime ring over any pins.
        drawCircle(Lime, 20f, pt(spot), style = Stroke(6f))
    }
}
