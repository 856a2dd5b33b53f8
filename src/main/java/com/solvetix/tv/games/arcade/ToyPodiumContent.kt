/*
 * Renders the end-of-game results screen on a fixed 1920 by 1080 dp canvas scaled to fit the space
 * available. One millisecond clock, time(), drives a staged sequence. Plates rise in the first 700
 * ms and other toys drop from 800 ms. A flash marks the hero plate from 3000 ms, and hero toys
 * land at 3800 ms as the headline fades in. Rings and confetti start at 4185 ms. The caller splits
 * the rows into heroes, who share one merged plate, the other podium rows, which get their own
 * plates, and rest, which goes to a numbered list. Award cards sit beside or below the results,
 * depending on whether any hero exists.
 */
package com.solvetix.tv.games.arcade

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvetix.tv.games.arcade.party.Pill
import com.solvetix.tv.games.arcade.party.StickerText
import com.solvetix.tv.games.arcade.party.ToyFace
import com.solvetix.tv.games.arcade.party.PartyCream
import com.solvetix.tv.games.arcade.party.PartyInk
import com.solvetix.tv.games.arcade.party.plate
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.sin

/**
 * Each graphicsLayer and draw block calls time() inside its lambda, so the clock is read when that
 * layer draws. A hero row is drawn only if it also appears in podium, because plates are emitted
 * while walking podium. colors must not be empty, since first() and index modulo its size both
 * depend on it.
 */
@Composable
internal fun BoxWithConstraintsScope.ToyPodiumContent(
    rows: List<ArcadeController.ResultRow>,
    room: ArcadeRoom,
    heroes: List<ArcadeController.ResultRow>,
    time: () -> Long,
    podium: List<ArcadeController.ResultRow>,
    rest: List<ArcadeController.ResultRow>,
    colors: List<Color>,
    motion: Boolean,
    fixed: Long?,
    winnerColor: Color,
    cards: List<ToyAward>,
) {
        val scope = this
        // With more than four rows the screen uses a denser layout: a smaller headline, short
        // plates with the names side by side, the rank inside the points label, and a compact list
        // under the podium.
        val numberedVerdict = rows.size > 4
        // For a 960 by 540 area both ratios are 0.5. For 1920 by 720 the height ratio, 0.667,
        // wins, so the canvas keeps its shape and leaves space at the sides.
        val scale = minOf(scope.maxWidth.value / 1920f, scope.maxHeight.value / 1080f)
        // requiredSize keeps layout at design size whatever the parent allows, and the layer
        // scales only the drawn result, so every offset below stays in design dp.
        Box(
            Modifier
                .requiredSize(1920.dp, 1080.dp)
                .graphicsLayer {
                    scaleX = scale
                    scaleY = scale
                }
        ) {
            Pill("${room.title}, final", Modifier.offset(80.dp, 48.dp))
            // A champion needs rank 1 and at least one point. A rank-1 row with zero points means
            // no champion, and more than one rank-1 scorer is reported as a tie.
            val possibleChamp = rows.filter { it.rank == 1 && it.points > 0 }
            val title = when {
                possibleChamp.isEmpty() -> if (room == ArcadeRoom.Figures) "nobody scored. the toys are embarrassed."
                else "everyone's thumbs are broken."
                possibleChamp.size > 1 -> if (room == ArcadeRoom.Figures) "a tie. settle it in the toy box."
                else "a tie. the thumbs are evenly matched."
                else -> if (room == ArcadeRoom.Figures)
                    "${possibleChamp.first().player.name} runs the toy box."
                else
                    "${possibleChamp.first().player.name} has the best thumbs."
            }
            StickerText(
                title,
                if (numberedVerdict) 56.sp else 72.sp,
                Modifier
                    .offset(74.dp, if (numberedVerdict) 116.dp else 126.dp)
                    .width(1770.dp)
                    .graphicsLayer {
                        // With heroes present the headline is hidden until 3800 ms, when the hero
                        // toys land. It is fully opaque at 4250 ms. Without heroes it shows from
                        // the start.
                        alpha = if (heroes.isEmpty()) 1f
                        else ((time() - 3800) / 450f).coerceIn(0f, 1f)
                    }
            )
            if (heroes.isNotEmpty()) {
                // baseY is the floor line every plate stands on, and each plate rises by its own
                // height from it. The dense layout raises it to 674 dp so the podium clears the
                // list that starts at 708 dp.
                val baseY = if (numberedVerdict) 674.dp else if (heroes.size > 1) 900.dp else 960.dp
                // Hero plate width gives each tied winner an equal slice: three heroes share 960
                // dp (320 each) and two share 720 dp (360 each).
                val heroX = if (heroes.size == 3) 160.dp
                else if (heroes.size == 2) 480.dp
                else if (numberedVerdict) 380.dp else 614.dp
                val heroW = if (heroes.size == 3) 960.dp
                else if (heroes.size == 2) 720.dp
                else if (numberedVerdict) 400.dp else 320.dp
                val heroH = if (numberedVerdict) 124.dp
                else (if (heroes.size > 1) 260.dp else 320.dp)
                // Tied heroes after the first are skipped below, so the first hero draws one
                // merged plate for all of them.
                podium.forEach { row ->
                    val hero = row in heroes
                    // A hero gets place 1. The row at podium index heroes.size gets place 0, and
                    // any other row gets place 2. With one hero at index 0, index 1 gets place 0.
                    val place = if (hero) 1 else if (podium.indexOf(row) == heroes.size) 0 else 2
                    // Around a lone hero plate spanning 614 to 934 dp, place 0 takes the 240 dp
                    // plate on the left at 354 dp. Place 2 takes the 190 dp plate on the right at
                    // 934 dp.
                    val x = if (hero) heroX
                    else if (heroes.size == 2) 100.dp
                    else if (numberedVerdict) (if (place == 0) 80.dp else 780.dp)
                    else if (place == 0) 354.dp else 934.dp
                    val w = if (hero) heroW
                    else if (heroes.size == 2) 300.dp
                    else if (numberedVerdict) 300.dp
                    else if (place == 0) 260.dp else 266.dp
                    val h = if (hero) heroH
                    else if (numberedVerdict) 108.dp
                    else if (place == 0) 240.dp else 190.dp
                    if (hero && row != heroes.first()) return@forEach
                    val tied = if (hero) heroes else listOf(row)
                    Column(
                        Modifier
                            .offset(x, baseY - h)
                            .size(w, h)
                            .graphicsLayer {
                                // Every plate slides up 250 dp and fades in over 700 ms. At 350 ms
                                // it is half opaque and 125 dp low.
                                val entering = (time().toFloat() / 700f).coerceIn(0f, 1f)
                                translationY = 250.dp.toPx() * (1f - entering)
                                alpha = entering
                            }
                            .plate()
                            .drawBehind {
                                // The 30 dp ribbon starts 12 dp above the plate top and reaches 18
                                // dp inside it. The 24 dp top padding keeps the text below the
                                // ribbon.
                                val ribbon = 30.dp.toPx()
                                drawRoundRect(
                                    color = PartyCream,
                                    topLeft = Offset(0f, -12.dp.toPx()),
                                    size = Size(size.width, ribbon),
                                    cornerRadius = CornerRadius(16.dp.toPx())
                                )
                                drawRoundRect(
                                    color = PartyInk,
                                    topLeft = Offset(0f, -12.dp.toPx()),
                                    size = Size(size.width, ribbon),
                                    cornerRadius = CornerRadius(16.dp.toPx()),
                                    style = Stroke(5.dp.toPx())
                                )
                            }
                            .padding(
                                start = 12.dp,
                                top = 24.dp,
                                end = 12.dp,
                                bottom = if (numberedVerdict) 4.dp else 12.dp
                            ),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // In the dense layout the tied names share equal-weight cells and the rank
                        // moves into the points label. Otherwise a large rank comes first, and the
                        // names shrink when more than one shares a plate.
                        if (numberedVerdict) Row(
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            tied.forEach { Label(it.player.name, 32, Modifier.weight(1f)) }
                        }
                        else {
                            Label(
                                row.rank.toString(), if (hero) 64 else 52, Modifier.fillMaxWidth()
                            )
                            Row(verticalAlignment = Alignment.Top) {
                                tied
                                    .forEach {
                                        Label(it.player.name, if (tied.size > 1) 32 else 38, Modifier.weight(1f))
                                    }
                            }
                        }
                        Label(
                            if (numberedVerdict) "${row.rank}. ${ptsWords(row.points)}"
                            else ptsWords(row.points),
                            if (numberedVerdict) 30 else 36, Modifier.fillMaxWidth()
                        )
                    }
                    // Drops are staggered by place: place 2 lands at 1600 ms, place 0 at 2400 ms
                    // and heroes at 3800 ms.
                    tied.forEachIndexed { index, player ->
                        val arriveAt = if (hero) 3800L else if (place == 0) 2400L else 1600L
                        // Each toy box is centred on its player's slice of the plate, with its
                        // bottom 2 dp below the plate top. For two tied heroes outside the dense
                        // layout, with 260 dp toys, index 0 sits at x 480 + 360 × 0.5 − 130 = 530
                        // dp and y 900 − 260 − 260 + 2 = 382 dp. With a lone hero outside the
                        // dense layout, its toy shifts 56 dp right, place 0 shifts 54 dp left and
                        // place 2 shifts 75 dp right.
                        Box(
                            Modifier
                                .offset(
                                    x + w / tied.size * (index + 0.5f) - ((if (numberedVerdict)
                                        (if (hero && heroes.size == 1) 300 else 240) else
                                        if (hero) (if (heroes.size == 1) 360 else 260) else 280).toFloat() / 2).dp + (
                                            if (!numberedVerdict && heroes.size == 1) (if (hero) 56
                                    else if (place == 0) -54 else 75).dp else 0.dp),
                                    baseY - h - (if (numberedVerdict)
                                        (if (hero && heroes.size == 1) 300.dp else 240.dp)
                                    else if (hero) (if (heroes.size == 1) 360.dp else 260.dp) else 280.dp) + 2.dp
                                )
                                .size(
                                    if (numberedVerdict) (if (hero && heroes.size == 1) 300.dp else 240.dp)
                                    else if (hero) (if (heroes.size == 1) 360.dp else 260.dp) else 280.dp
                                )
                                .graphicsLayer {
                                    val ms = time()
                                    // The toy stays hidden before its arrival time. From then on
                                    // toyDrop supplies its vertical offset.
                                    alpha = if (ms >= arriveAt) 1f else 0f
                                    translationY = toyDrop(ms, arriveAt).dp.toPx()
                                    // The squash peaks 385 ms after arrival, where the ratio
                                    // equals 0.55, with the toy 10% wider and 10% shorter. It is
                                    // non-zero only from about 224 to 546 ms after arrival. Before
                                    // arrival the expression is negative and clamps to 0.
                                    val land = (1f - abs((ms - arriveAt) / 700f - .55f) / .23f)
                                        .coerceIn(0f, 1f)
                                    // Scaling about the bottom centre keeps the squashed toy's
                                    // base on the plate.
                                    transformOrigin = TransformOrigin(.5f, 1f)
                                    scaleX = 1f + land * .1f
                                    scaleY = 1f - land * .1f
                                }
                        ) {
                            // The visible lambda turns true at 4185 ms, the same moment the burst
                            // starts.
                            PodiumToy(
                                player,
                                if (numberedVerdict) (if (hero && heroes.size == 1) 300 else 240) else
                                    if (hero) (if (heroes.size == 1) 360 else 260) else 280,
                                if (hero) "cheer" else "idle",
                                hero, if (heroes.size > 1) 64 else 72,
                                visible = { time() >= 4185 }
                            )
                        }
                    }
                }
                // The falling toy appears only outside the dense layout and only when rest has
                // exactly one row. Otherwise rest shows only if the numbered list below is drawn.
                if (!numberedVerdict && rest.size == 1) rest.single().let { row ->
                    Box(
                        Modifier
                            .offset(80.dp, 660.dp)
                            .size(200.dp)
                            .graphicsLayer {
                                // The toy appears at 800 ms and tips up to 78 degrees over the
                                // next 700 ms, reaching 39 degrees at 1150 ms.
                                val fall = ((time() - 800) / 700f).coerceIn(0f, 1f)
                                alpha = if (time() < 800) 0f else 1f
                                rotationZ = fall * 78f
                                translationY = toyDrop(time(), 800).dp.toPx()
                            }
                    ) {
                        PodiumToy(row, 200, "sad")
                    }
                    Column(
                        Modifier
                            .offset(40.dp, 938.dp)
                            .size(290.dp, 88.dp)
                            .plate()
                            .padding(horizontal = 12.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Label(row.player.name, 34, Modifier.fillMaxWidth())
                        Label(
                            "${toyPlace(row.rank)}. ${ptsWords(row.points)}",
                            30, Modifier.fillMaxWidth()
                        )
                    }
                }
                // centerY is the hero plate's top edge, using the same heights as heroH, so the
                // flash and rings sit on the plate surface.
                val centerY = baseY - if (numberedVerdict) 124.dp else
                    if (heroes.size > 1) 260.dp else 320.dp
                // The extra 56 dp for a lone hero matches that toy's nudge. A 320 dp plate at 614
                // dp therefore centres the burst at 830 dp.
                val halo = heroX + heroW / 2 + if (!numberedVerdict && heroes.size == 1) 56.dp else 0.dp
                val paletteColors = colors
                Box(
                    Modifier.fillMaxSize().drawWithCache {
                        // Everything outside onDrawBehind is built when the draw cache is
                        // (re)built and reused across draws. Only onDrawBehind reads the clock.
                        // The burst centre sits 170 dp above the plate top.
                        val center = Offset(halo.toPx(), (centerY - 170.dp).toPx())
                        val radius = 440.dp.toPx()
                        // Each particle holds x and y offsets at full spread (0.3 to 1.2 of 440
                        // dp), a dot radius of 4 to 15 dp in pixels, and a gravity factor from 0.4
                        // to 1.4.
                        val dust = List(48) { index ->
                            val angle = hash(index) * 2f * PI.toFloat()
                            val spread = radius * (.3f + hash(index + 100) * .9f)
                            floatArrayOf(
                                cos(angle) * spread,
                                sin(angle) * spread,
                                (4f + hash(index + 200) * 11f).dp.toPx(),
                                .4f + hash(index + 300)
                            )
                        }
                        val halation = Brush.radialGradient(
                            listOf(paletteColors.first(), Color.Transparent),
                            center, radius * .9f
                        )
                        val burstStroke = Stroke(5.dp.toPx())
                        val ringStroke = Stroke(4.dp.toPx())
                        onDrawBehind {
                            val ms = time()
                            // The white flash spans the hero plate top from 3000 ms until the hero
                            // toys arrive at 3800 ms.
                            if (ms in 3000L until 3800L) drawOval(
                                Color.White.copy(alpha = .6f),
                                Offset(heroX.toPx(), (centerY - 30.dp).toPx()),
                                Size(heroW.toPx(), 48.dp.toPx())
                            )
                            // Rings, halation and confetti start at 4185 ms and draw only when
                            // motion is on or fixed is set.
                            if (ms >= 4185L && (motion || fixed != null)) {
                                // Three ring pairs repeat every 1600 ms, about a third of a cycle
                                // apart. As progress goes from 0 to 1, the upper ring widens from
                                // 340 to 520 dp and the lower one from 300 to 420 dp, while both
                                // fade out.
                                repeat(3) { index ->
                                    val progress = ((ms - 4185L + index * 533L) % 1600L) / 1600f
                                    val width = (340f + 180f * progress).dp.toPx()
                                    val fade = 1f - progress
                                    drawOval(
                                        winnerColor.copy(alpha = .22f * fade),
                                        Offset(halo.toPx() - width / 2, (centerY - 24.dp * progress).toPx()),
                                        Size(width, (42f + 38f * progress).dp.toPx()), style = burstStroke
                                    )
                                    drawOval(
                                        winnerColor.copy(alpha = .14f * fade),
                                        Offset(
                                            (halo - 150.dp).toPx() - 60.dp.toPx() * progress,
                                            (centerY + 140.dp - 20.dp * progress).toPx()
                                        ),
                                        Size((300f + 120f * progress).dp.toPx(), (100f + progress * 40f).dp.toPx()),
                                        style = ringStroke
                                    )
                                }
                                // t counts seconds since 4185 ms. Halation and confetti play once
                                // for 1.8 s and then stop drawing.
                                val t = (ms - 4185L) / 1000f
                                if (t >= 0f && t < 1.8f) {
                                    val rushT = t / 1.8f
                                    // spread rises quickly and then levels off, reaching about
                                    // 0.80 at t = 0.5 s. fade falls with rushT squared: at 0.9 s
                                    // the dots have alpha 0.9 × 0.75 and are at 0.85 of full size.
                                    val spread = 1f - exp(-3.2f * t)
                                    val fade = 1f - rushT * rushT
                                    // The glow is gone 700 ms into the burst.
                                    drawCircle(
                                        halation, radius * .9f, center,
                                        alpha = (1f - t / .7f).coerceIn(0f, 1f)
                                    )
                                    // Particles cycle through the palette by index and sink by 260
                                    // dp × t² × their gravity factor. At t = 1 s a factor-1 dot
                                    // has dropped 260 dp.
                                    dust.forEachIndexed { index, particle ->
                                        drawCircle(
                                            paletteColors[index % paletteColors.size]
                                                .copy(alpha = .9f * fade),
                                            particle[2] * (.4f + .6f * fade),
                                            center + Offset(
                                                particle[0] * spread,
                                                particle[1] * spread + 260.dp.toPx() * t * t * particle[3]
                                            )
                                        )
                                    }
                                }
                            }
                        }
                    }
                )
            }
            // With heroes, only rest is listed, in a compact block under the podium. Without
            // heroes, every row is listed higher and wider.
            val numberedResults = heroes.isEmpty() || rows.size > 4
            if (numberedResults) {
                val shown = if (heroes.isEmpty()) rows else rest
                val compact = heroes.isNotEmpty()
                Column(
                    Modifier
                        .offset(if (compact) 80.dp else 160.dp, if (compact) 708.dp else 296.dp)
                        .width(if (compact) 1110.dp else 1600.dp),
                    verticalArrangement = Arrangement
                        .spacedBy(if (compact) 30.dp else 36.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Rows go two per line. Each cell is (total − 24) / 2 wide, which is 543 dp
                    // compact or 788 dp otherwise. An odd count leaves one cell on the last line.
                    shown.chunked(2).forEach { pair ->
                        Row(
                            horizontalArrangement = Arrangement
                                .spacedBy(24.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            pair.forEach { row ->
                                Row(
                                    Modifier
                                        .width((((if (compact) 1110 else 1600) - 24) / 2).dp)
                                        .height(if (compact) 62.dp else 84.dp)
                                        .plate()
                                        .padding(horizontal = 16.dp),
                                    horizontalArrangement = Arrangement
                                        .spacedBy(16.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Label(toyPlace(row.rank), 30, Modifier.width(66.dp))
                                    val toySize = if (compact) 80.dp else 108.dp
                                    Box(
                                        Modifier
                                            .width(toySize)
                                            .fillMaxHeight(),
                                        contentAlignment = Alignment.Center
                                    ) {
                                        Box(Modifier
                                            .requiredSize(toySize)) {
                                            // The cameLast check comes first, so a player it flags
                                            // looks sad even at rank 1. Otherwise a rank-1 row
                                            // with points cheers.
                                            ToyFace(
                                                row.player, toySize,
                                                if (cameLast(rows, row.player.id)) "sad"
                                                else if (row.rank == 1 &&
                                                    row.points > 0) "cheer" else "idle",
                                                ink = 8.dp
                                            )
                                        }
                                    }
                                    Label(row.player.name, 32, Modifier.weight(1f), false)
                                    // Scores above 9999 get a 100 dp column instead of 72 dp.
                                    Label(
                                        row.points
                                            .toString(), 32, Modifier.width(if (row.points > 9999) 100.dp else 72.dp),
                                        false,
                                        align = TextAlign.End
                                    )
                                }
                            }
                        }
                    }
                }
            }
            // Without heroes, the cards form a row below the list at 120 dp per pair of rows: five
            // rows give 3 × 120 + 300 = 660 dp. With heroes, they stack on the right at x 1300 dp.
            if (heroes.isEmpty()) Row(
                Modifier.offset(40.dp, (((rows.size + 1) / 2 * 120 + 300).toFloat()).dp),
                horizontalArrangement = Arrangement.spacedBy(20.dp),
                verticalAlignment = Alignment.Top
            ) { cards.forEachIndexed { index, award -> AwardCard(award, index, time, Modifier.width(600.dp)) } }
            else Column(
                Modifier
                    .offset(1300.dp, 278.dp)
                    .width(580.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp),
                horizontalAlignment = Alignment.Start
            ) {
                cards.forEachIndexed { index, award -> AwardCard(award, index, time, Modifier.fillMaxWidth()) }
            }
        }
}

    // Deterministic pseudo-random value in [0, 1) used to lay out the confetti burst.
    private fun hash(index: Int): Float {
        // Subtracting the floor keeps only the fractional part, even for negative products. The
        // same index always gives the same value, so the particle table rebuilds identically.
        val value = sin(index * 12.9898) * 43758.5453
        return (value - floor(value)).toFloat()
    }
