/*
 * Draws the live stage for four arcade minigames (hold your nerve, lonely number, hot potato and
 * who left) and hands party scenes to PartyStage. SceneStage puts a shared header over the sky,
 * then picks the stage composable from the Scene subtype. Each stage reads one clock from
 * rememberNow, which ticks once per frame or is pinned to LocalStillTime when motion is off.
 * Moving art is drawn in Canvas or offset lambdas that read that clock at draw or placement time.
 * Whole-number readouts go through derivedStateOf, so they recompose only when the number changes.
 * Shared helpers provide a repeatable hash, the orb, the burst, the bomb and the sceneLanding pop.
 */
package com.solvetix.tv.games.arcade

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.solvetix.tv.games.arcade.party.*
import com.solvetix.tv.games.arcade.party.PartyCream
import com.solvetix.tv.games.arcade.party.PartyInk
import com.solvetix.tv.games.arcade.party.PartySky
import com.solvetix.tv.games.arcade.party.PartyStage
import com.solvetix.tv.games.arcade.party.Pill
import com.solvetix.tv.games.arcade.party.SoftFx
import com.solvetix.tv.games.arcade.party.StickerText
import com.solvetix.tv.games.arcade.party.ToyFace
import com.solvetix.tv.games.arcade.party.plate
import com.solvetix.tv.state.Player
import com.solvetix.tv.ui.FitText
import com.solvetix.tv.ui.LocalDisplay
import com.solvetix.tv.ui.LocalMotion
import com.solvetix.tv.ui.SolvetixColors
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.min
import kotlin.math.sin
import kotlin.random.Random
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

/**
 * Lifetime of every burst in seconds: burst draws nothing once age reaches it, and divides age by
 * it to get a 0..1 life for the fade and the fireball.
 */
const val BURST_SECONDS = 1.8f

/** Frozen scene clock (ms) used while motion is off; null leaves scenes on the live clock. */
val LocalStillTime: ProvidableCompositionLocal<Long?> = staticCompositionLocalOf { null }

/**
 * Spark palette for the bust and boom bursts; spark i takes entry i % 4, so the four colours
 * repeat round the spray.
 */
val FIRE = listOf(SolvetixColors.yellow, SolvetixColors.orange, SolvetixColors.pink, Color.White)

/** Current time, refreshed every frame; pinned to [LocalStillTime] when motion is off and a still time is set. */
@Composable
private fun rememberNow(): State<Long> {
    // motion and still are both produceState keys, so toggling either one restarts the producer
    // with a freshly chosen initial value.
    val motion = LocalMotion.current
    val still = LocalStillTime.current
    // The initial value is the pinned time only when motion is off and a still time exists. With
    // motion off and no still time, the else branch below still runs, so the clock stays live.
    return produceState(if (motion || still == null) System.currentTimeMillis() else still, motion, still) {
        if (!motion && still != null) {
            value = still
        } else {
            // The loop runs until the producer's coroutine is cancelled, which happens when a key
            // changes or the caller leaves composition.
            while (true) {
                // Suspends until the next frame, so the clock advances at most once per frame
                // instead of spinning.
                withFrameMillis { }
                value = System.currentTimeMillis()
            }
        }
    }
}

@Composable
fun SceneStage(scene: Scene) {
    // Party scenes are drawn entirely by PartyStage. Because of this early return, the Party
    // branches in the whens below are never reached; they only make those whens exhaustive.
    if (scene is Scene.Party) { PartyStage(scene); return }
    // Header prompt over the shared sky.
    val caption =
        when (scene) {
            is Scene.Nerve -> scene.caption
            is Scene.Unique -> scene.caption
            is Scene.Potato -> scene.caption
            is Scene.Missing -> scene.caption
            is Scene.Party -> return
        }
    // The title is fixed per game type, while the pill above it shows the scene's own caption.
    val label =
        when (scene) {
            is Scene.Nerve -> "hold ur nerve"
            is Scene.Unique -> "lonely number"
            is Scene.Potato -> "hot potato"
            is Scene.Missing -> "who left"
            is Scene.Party -> return
        }
    Box(Modifier.fillMaxSize()) {
        // requiredSize keeps the sky at 1920×1080 dp whatever constraints arrive, so it does not
        // shrink with the box.
        PartySky(Modifier.requiredSize(1920.dp, 1080.dp)) { }
        Column(Modifier.fillMaxSize()) {
            // An empty or whitespace-only caption falls back to the default pill text.
            Pill(caption.ifBlank { "thumb olympics" })
            Spacer(Modifier.height(8.dp))
            StickerText(label, 80.sp, Modifier.fillMaxWidth())
            Spacer(Modifier.height(16.dp))
            // weight(1f) gives the game stage all the height left under the pill and title.
            // clipToBounds keeps orbiting faces, bursts and the thrown bomb from painting over the
            // header.
            Box(Modifier.weight(1f).fillMaxWidth().clipToBounds()) {
                when (scene) {
                    is Scene.Nerve -> NerveStage(scene)
                    is Scene.Unique -> UniqueStage(scene)
                    is Scene.Potato -> PotatoStage(scene)
                    is Scene.Missing -> MissingStage(scene)
                    is Scene.Party -> Unit
                }
            }
        }
    }
}

/**
 * Wraps the index round the palette: with five colours, index 7 picks entry 2. The index must be
 * non-negative, because Kotlin's % keeps the sign of the dividend.
 */
private fun palette(index: Int): Color = SolvetixColors.playerPalette[index % SolvetixColors.playerPalette.size]

/**
 * Returns the fractional part of a scaled sine of i, a value between 0 and 1 that is always the
 * same for the same i. That lets bursts, bomb sparks and card tilt redraw identically every frame
 * without storing random state.
 */
private fun hash(i: Int): Float {
    val x = sin(i * 12.9898) * 43758.5453
    return (x - kotlin.math.floor(x)).toFloat()
}

/** lime -> yellow -> orange -> pink as heat climbs. */
fun heatColor(h: Float): Color = when {
    // Each third of the range blends two neighbouring colours. For example, h = 0.5 gives (0.5 −
    // 0.33) / 0.33 ≈ 0.52 of the way from yellow to orange. The last band spans 0.34 so it ends
    // exactly at 1, and coerceAtMost holds any h above 1 at pink.
    h < 0.33f -> lerp(SolvetixColors.lime, SolvetixColors.yellow, h / 0.33f)
    h < 0.66f -> lerp(SolvetixColors.yellow, SolvetixColors.orange, (h - 0.33f) / 0.33f)
    else -> lerp(SolvetixColors.orange, SolvetixColors.pink, ((h - 0.66f) / 0.34f).coerceAtMost(1f))
}

// ---- Hold your nerve ---------------------------------------------------

private fun DrawScope.orb(center: Offset, r: Float, color: Color, t: Float, heat: Float) {
    // Outer corona reaching well past the orb.
    drawCircle(
        brush = Brush.radialGradient(
            listOf(color.copy(alpha = 0.5f), color.copy(alpha = 0.12f), Color.Transparent),
            center = center, radius = r * 2.6f,
        ),
        radius = r * 2.6f, center = center,
    )
    // Three thin rings racing outward, alpha decaying as they expand; their
    // speed climbs with heat.
    repeat(3) { ring ->
        val phase = ((t * (0.45f + heat * 1.6f)) + ring / 3f) % 1f
        // The three rings are spaced a third of a cycle apart. A ring's cycles per second run from
        // 0.45 at heat 0 to 2.05 at heat 1. Each ring grows from r to 1.95r while its alpha falls
        // from 0.55 to 0, then wraps back to the orb's edge.
        drawCircle(
            color = color.copy(alpha = (1f - phase) * 0.55f),
            radius = r * (1f + phase * 0.95f),
            center = center,
            style = Stroke(width = 3.dp.toPx()),
        )
    }
    // 3D sphere body: spec highlight upper-left, terminator, deep rim.
    drawCircle(
        brush = Brush.radialGradient(
            colors = listOf(
                Color.White, lerp(color, Color.White, 0.25f), color, lerp(color, Color.Black, 0.35f),
            ),
            center = center - Offset(r * 0.28f, r * 0.34f), radius = r * 1.45f,
        ),
        radius = r, center = center,
    )
    // Rim shade: the gradient stays transparent out to half the radius, then deepens to
    // translucent black at the edge, darkening only the outer band of the lit body.
    drawCircle(
        brush = Brush.radialGradient(
            listOf(Color.Transparent, Color.Transparent, Color(0x66000000)),
            center = center, radius = r,
        ),
        radius = r, center = center,
    )
    // Specular crescent facing up-left, where the light comes from.
    drawOval(
        brush = Brush.verticalGradient(
            listOf(Color.White.copy(alpha = 0.6f), Color.Transparent),
            startY = center.y - r * 0.86f, endY = center.y - r * 0.30f,
        ),
        topLeft = center + Offset(-0.56f * r, -0.86f * r), size = Size(r * 0.80f, r * 0.46f),
    )
}

/**
 * Particle burst for moments of impact: [count] sparks spray out from [center] on a fast
 * out-curve and fall under [gravity], fading as [age] (seconds) runs towards 1.8; from
 * 1.8 on (or for a negative [age] or empty [colors]) nothing is drawn. Deterministic in
 * [age], so it never re-seeds mid-animation; colours cycle through [colors].
 *  - `smoke = true` (default) draws a [SoftFx.fireball] with a third as many smaller,
 *    wider-flung embers.
 *  - `smoke = false` draws a plain radial bloom in the first colour under full-size sparks.
 */
fun DrawScope.burst(
    center: Offset,
    age: Float,
    reach: Float,
    colors: List<Color>,
    count: Int = 90,
    gravity: Dp = 260.dp,
    smoke: Boolean = true,
) {
    // The empty-colours check also guards colors.first() and the modulo index below, which would
    // fail on an empty list.
    if (age < 0f || age >= BURST_SECONDS || colors.isEmpty()) return
    // Normalised life from 0 to 1, shared by the fireball and the spark fade.
    val t = age / BURST_SECONDS
    if (smoke) {
        SoftFx.fireball(drawContext.canvas.nativeCanvas, center.x, center.y, reach, t)
    } else {
        // The bloom's alpha is 1 − age / 0.7, so it is at half strength at 0.35 s and gone by 0.7
        // s, long before the sparks.
        val bloomRadius = reach * 0.9f
        drawCircle(
            brush = Brush.radialGradient(
                listOf(
                    colors.first().copy(alpha = (1f - age / 0.7f).coerceIn(0f, 1f)),
                    Color.Transparent,
                ),
                center = center,
                radius = bloomRadius,
            ),
            radius = bloomRadius,
            center = center,
        )
    }
    // Fast fixed decel curve for the spray, and a quadratic fade over the burst's life.
    val decel = 1f - exp(-3.2f * age)
    // At age 0.5 s, decel = 1 − e^−1.6 ≈ 0.80, so sparks have covered 80% of their outward flight.
    // At t = 0.5, fade = 0.75, and the fade drops faster towards the end of the life.
    val fade = 1f - t * t
    // With smoke on, the default 90 gives 30 embers, drawn at 0.55 size and flung 1.25× as far.
    val sparks = if (smoke) count / 3 else count
    val sizeScale = if (smoke) 0.55f else 1f
    val spread = if (smoke) 1.25f else 1f
    for (i in 0 until sparks) {
        // Each spark reads hash at i, i + 100, i + 200 and i + 300, so its angle, distance, size
        // and fall rate come from different values yet stay fixed for that spark.
        val angle = hash(i) * 2f * PI.toFloat()
        // Travel distance is 0.3 to 1.2 of reach, times spread.
        val dist = reach * spread * (hash(i + 100) * 0.9f + 0.3f)
        // The drop grows with age², scaled per spark by 0.4 to 1.4 so sparks fall at different
        // rates. At the default 260 dp and age 1 s, the drop is 104 to 364 dp.
        val pos = center + Offset(
            cos(angle) * dist * decel,
            sin(angle) * dist * decel + gravity.toPx() * age * age * (hash(i + 300) + 0.4f),
        )
        // Base radius is 4 to 15 dp, times sizeScale, and it shrinks to 40% of that as fade
        // reaches 0.
        val radius = (hash(i + 200) * 11f + 4f).dp.toPx() * sizeScale * (0.6f * fade + 0.4f)
        drawCircle(
            color = colors[i % colors.size].copy(alpha = fade * 0.9f),
            radius = radius,
            center = pos,
        )
    }
}

/**
 * Live seconds remaining until [deadlineMs], rounded up and never negative.
 */
@Composable
fun secondsUntil(deadlineMs: Long, nowMs: State<Long>): Int {
    // Keyed on the deadline only; the derived state reads the clock every frame, but callers
    // recompose only when the whole second changes.
    return remember(deadlineMs) {
        // Adding 999 before integer division rounds up: 2000 ms left shows 2, 1 ms shows 1. Once
        // the deadline passes, the result is 0 or negative, and coerceAtLeast holds it at 0.
        derivedStateOf { ((deadlineMs - nowMs.value + 999) / 1000).toInt().coerceAtLeast(0) }
    }.value
}

@Composable
private fun Caption(text: String, ink: Color = PartyInk, mod: Modifier = Modifier) {
    FitText(
        text, mod,
        color = ink, fontSize = 40.sp,
        fontFamily = LocalDisplay.current,
        lineHeight = 50.sp,
        maxLines = 1,
    )
}

@Composable
private fun BigClock(seconds: Int) {
    // Keyed on the displayed number, so every tick of the countdown replays the landing pop.
    val landPop = sceneLanding(seconds)
    Box(
        Modifier
            .width(160.dp)
            .height(104.dp)
            .plate(fill = PartyInk, outline = PartyCream)
            .padding(12.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The pop is applied in graphicsLayer, so the digits scale without changing the plate's
        // layout size.
        FitText(
            seconds.toString(),
            Modifier.fillMaxWidth().graphicsLayer { scaleX = landPop; scaleY = landPop },
            color = PartyCream, fontSize = 64.sp,
            fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center,
            lineHeight = 80.sp,
            maxLines = 1,
        )
    }
}

/**
 * 1.0 → 0.9 → 1.0 "land" pop replayed whenever [key] changes, so the content commits
 * with a beat instead of snapping in. Reduced-motion safe: stays at 1.0 without animating.
 */
@Composable
private fun sceneLanding(key: Any): Float {
    val motion = LocalMotion.current
    // The Animatable is remembered across recompositions, so a new key reuses it rather than
    // building a fresh one.
    val scale = remember { Animatable(1f) }
    // A change of key or motion cancels any running spring and restarts this block.
    LaunchedEffect(key, motion) {
        if (!motion) {
            scale.snapTo(1f)
            return@LaunchedEffect
        }
        // A damping ratio below 1 lets the spring overshoot slightly past 1.0 before it settles.
        scale.snapTo(0.9f)
        scale.animateTo(
            1f,
            spring(dampingRatio = 0.65f, stiffness = 320f),
        )
    }
    // Motion is checked here as well, so the frame right after motion turns off reads 1 even
    // before the effect has snapped the value.
    return if (motion) scale.value else 1f
}

// ──────────────────────────────── nerve ────────────────────────────────────

@Composable
private fun NerveStage(scene: Scene.Nerve) {
    // One clock serves the whole nerve stage: the orb, the orbiting faces and the centre number.
    val now = rememberNow()
    val motion = LocalMotion.current
    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(32.dp)) {
        Column(Modifier.weight(1f).fillMaxHeight()) {
            Pill("pot ${scene.pot} of ${scene.pots}")
            Spacer(Modifier.height(12.dp))
            // BUST and SAFE quote the final value the scene carries; ARM, CLIMB and NOBODY use
            // fixed lines.
            val line = when (scene.phase) {
                Scene.Nerve.Phase.ARM -> "grab on. hold the button."
                Scene.Nerve.Phase.CLIMB -> "let go to bank it."
                Scene.Nerve.Phase.BUST -> "popped at ${scene.value}. the greedy get nothing."
                Scene.Nerve.Phase.SAFE -> "everyone bailed. it would've reached ${scene.value}."
                Scene.Nerve.Phase.NOBODY -> "nobody had the nerve."
            }
            // one caption per sentence; the split drops the full stop, so put it back on all but the last
            val sentences = line.split(". ")
            sentences.forEachIndexed { i, sentence ->
                Caption(sentence + if (i < sentences.lastIndex) "." else "", mod = Modifier.fillMaxWidth())
            }
            Spacer(Modifier.height(16.dp))
            // BoxWithConstraints passes the centre area's measured size on, and
            // NerveStageBoxContent turns it into the orb cap and the orbit radius.
            BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                NerveStageBoxContent(now, motion, scene)
            }
        }

        // still holding first, then banked, bust, out; within a status the biggest bank leads
        val seats = scene.seats.sortedWith(
            compareBy<Scene.Nerve.Seat> {
                // Ties within a status go to the bigger bank, so two banked seats holding 40 and
                // 15 list 40 first.
                when (it.status) {
                    Scene.Nerve.Status.IN -> 0
                    Scene.Nerve.Status.BANKED -> 1
                    Scene.Nerve.Status.BUST -> 2
                    Scene.Nerve.Status.OUT -> 3
                }
            }.thenByDescending { it.banked },
        )
        // Up to six seats get 92 dp rows with 56 dp faces; seven or more get 60 dp rows with 44 dp
        // faces.
        val roomy = seats.size <= 6
        Column(Modifier.width(800.dp).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            for (seat in seats) {
                // Keying on player id keeps each row's composition state with its player as the
                // sort order shuffles rows.
                key(seat.player.id) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .height(if (roomy) 92.dp else 60.dp)
                            .plate(radius = 22.dp)
                            .padding(horizontal = 20.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        ToyFace(seat.player, if (roomy) 56.dp else 44.dp)
                        Spacer(Modifier.width(16.dp))
                        FitText(
                            seat.player.name,
                            modifier = Modifier.weight(1f),
                            color = PartyInk, fontSize = 32.sp, fontWeight = FontWeight.Bold,
                            lineHeight = 40.sp, maxLines = 1,
                        )
                        Spacer(Modifier.width(14.dp))
                        Pill(
                            when (seat.status) {
                                Scene.Nerve.Status.IN -> "holding"
                                // A banked seat shows what it banked with a plus sign; the total
                                // column after it shows the running score.
                                Scene.Nerve.Status.BANKED -> "+${seat.banked}"
                                Scene.Nerve.Status.BUST -> "bust"
                                Scene.Nerve.Status.OUT -> "out"
                            },
                        )
                        Spacer(Modifier.width(8.dp))
                        FitText(
                            seat.total.toString(),
                            modifier = Modifier.width(96.dp),
                            color = PartyInk.copy(alpha = 0.7f), fontSize = 32.sp, fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.End, lineHeight = 40.sp, maxLines = 1,
                        )
                    }
                }
            }
        }
    }
}

// ── The Unique — every number in the room, lowest wins. Pick phase, then the reveal. ──────────

@Composable
private fun UniqueStage(unique: Scene.Unique) {
    val now = rememberNow()
    val pick = unique.phase == Scene.Unique.Phase.PICK
    // The winner is the seat whose pick equals the crowned number. It is null while nothing is
    // crowned or when no seat holds that number.
    val winner = unique.crowned?.let { n -> unique.seats.firstOrNull { it.pick == n } }
    Column(Modifier.fillMaxSize()) {
        // The caption row; while picking, the countdown sits at its end.
        Row(
            modifier = Modifier.fillMaxWidth().height(110.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
        // Precedence: picking first, then a named winner, then cursor ≥ 10, meaning all ten
        // numbers were read with no winner, and otherwise the reveal is still running.
        Caption(
            when {
                pick -> "pick in secret. the lowest number nobody else picks wins."
                winner != null -> "${winner.player.name} was alone on ${unique.crowned}."
                unique.cursor >= 10 -> "nobody was alone. nobody wins."
                else -> "reading them out, lowest first"
            },
            PartyInk,
            Modifier.weight(1f),
        )
        if (pick) {
            Spacer(Modifier.width(24.dp))
            // The seconds round up, so 2.1s left shows as 3. A passed deadline shows 0.
            BigClock(secondsUntil(unique.at, now))
        }
        }
        Spacer(Modifier.height(12.dp))

        // The scoreboard: the ten numbers, and wherever they landed shows who took them.
        Column(
            modifier = Modifier.weight(1f).padding(bottom = 8.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            (1..10).chunked(5).forEach { row ->
                Row(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(20.dp),
                ) {
                    row.forEach { n ->
                        val taken = !pick && unique.cursor >= n
                        val picks = if (taken)
                            unique.seats.filter { it.pick == n }.map { it.player }
                        else emptyList()
                        NumberTile(
                            number = n,
                            locked = taken,
                            players = picks,
                            lowestUnique = unique.crowned == n,
                            modifier = Modifier.weight(1f).fillMaxHeight(),
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(20.dp))

        // The seats: who's locked in, and how many.
        Row(Modifier.fillMaxWidth().height(96.dp), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
        unique.seats.forEach { seat ->
            key(seat.player.id) {
                val locked = seat.pick != null
                val motion = LocalMotion.current
                // The fade animation runs whether or not motion is on; the graphicsLayer below
                // ignores it and uses the target directly when motion is off.
                val faded by animateFloatAsState(if (locked) 1f else 0.5f, tween(250), label = "locked")
                val emphasised = locked
                Box(
                    Modifier.then(
                        Modifier.graphicsLayer {
                            alpha = if (motion) faded else if (locked) 1f else 0.5f
                            // A locked seat grows to 1.06× as faded reaches 1; scaleY copies
                            // scaleX so the face stays round.
                            scaleX = if (motion && emphasised) 1f + 0.06f * faded else 1f
                            scaleY = scaleX
                        }.then(
                            if (emphasised) Modifier.border(4.dp, SolvetixColors.lime, androidx.compose.foundation.shape.CircleShape)
                            else Modifier
                        )
                    ).padding(6.dp),
                ) {
                    ToyFace(seat.player, 68.dp)
                }
            }
        }
        Spacer(Modifier.width(12.dp))
        // During the pick phase this counts seats with a pick, for example "3 of 5 locked in";
        // after it, the row is simply labelled.
        FitText(
            if (pick)
                "${unique.seats.count { it.pick != null }} of ${unique.seats.size} locked in"
            else "the picks",
            Modifier.weight(1f),
            PartyInk,
            32.sp,
            FontWeight.SemiBold,
            lineHeight = 40.sp,
            maxLines = 1,
        )
        }
    }
}

@Composable
private fun NumberTile(number: Int,
                       locked: Boolean,
                       players: List<Player>,
                       lowestUnique: Boolean,
                       modifier: Modifier) {
    val clash = players.size >= 2
    // Accent precedence: lime for the lowest unique number, pink for two or more pickers, cyan for
    // a lone pick that didn't win, and no border for an empty tile.
    val accent: Color? = when {
        lowestUnique -> SolvetixColors.lime
        clash -> SolvetixColors.pink
        players.size == 1 -> SolvetixColors.cyan
        else -> null
    }

    // Locked and nobody on it: fade the tile to half opacity.
    val alphaAnim by animateFloatAsState(
        targetValue = if (locked && players.isEmpty()) 0.5f else 1f,
        animationSpec = tween(250), label = "fade"
    )
    val motionEnabled = LocalMotion.current
    // Keyed on the (locked, lowestUnique) pair, so a tile pops once when it is revealed and again
    // if it is crowned.
    val landing = sceneLanding(locked to lowestUnique)

    Box(
        modifier = modifier
            // With motion on the fade is animated; the landing value scales the tile.
            .graphicsLayer {
                // With motion off, the alpha jumps straight to the fade target instead of reading
                // the animation.
                this.alpha = if (motionEnabled) alphaAnim else if (locked && players.isEmpty()) 0.5f else 1f
                scaleX = landing
                scaleY = landing
            }
            .plate()
            .then(
                if (accent != null) Modifier.border(
                    if (lowestUnique) 6.dp else 3.dp, accent, RoundedCornerShape(24.dp)
                ) else Modifier
            )
            .padding(18.dp)
    ) {
        // The number: large and centred while nobody picked it, tucked top-left once chosen.
        FitText(
            number.toString(),
            if (players.isEmpty()) {
                // An unpicked tile shows its number large and centred; a picked one moves it
                // top-left at a quarter width to make room for the tag and avatars.
                Modifier.align(Alignment.Center)
            } else {
                Modifier
                    .align(Alignment.TopStart)
                    .fillMaxWidth(0.25f)
            },
            PartyInk,
            if (players.isEmpty()) 150.sp else 64.sp,
            FontWeight.ExtraBold,
            letterSpacing = (-0.04).em,
            maxLines = 1,
        )

        if (players.isNotEmpty()) {
            // Verdict tag in the top-right corner.
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .fillMaxWidth(0.72f),
                contentAlignment = Alignment.CenterEnd
            ) {
                // The tag mirrors the accent precedence: a single picker who isn't lowest unique
                // is "alone, too high".
                val tag = when {
                    lowestUnique -> "lowest unique"
                    clash -> "clash"
                    else -> "alone, too high"
                }
                FitText(
                    tag,
                    Modifier
                        .background(PartyInk, RoundedCornerShape(999.dp))
                        .padding(horizontal = 14.dp, vertical = 4.dp),
                    PartyCream, 32.sp, FontWeight.ExtraBold, maxLines = 1
                )
            }

            // Avatars along the bottom-left, sharing the row width, each between 20 and 84 dp.
            Row(
                Modifier.align(Alignment.BottomStart),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The avatars share 280 dp minus the 8 dp gaps, clamped to 20..84 dp. Three
                // players get (280 − 16) / 3 = 88, clamped to 84; five get 49.6; twenty get 6.4,
                // clamped to 20. This block only runs with at least one player, so the division is
                // never by zero.
                val avSize = ((280f - 8f * (players.size - 1)) / players.size)
                    .coerceIn(20f, 84f)
                    .dp
                players.forEach { p -> key(p.id) { ToyFace(p, avSize) } }
            }
        }
    }
}

@Composable
private fun PotatoStage(potato: Scene.Potato) {
    val now = rememberNow()
    // Map from player id to seat, used by the inner stage to name the holder.
    val seatsById = potato.seats.associateBy { it.player.id }
    val boom = potato.phase == Scene.Potato.Phase.BOOM
    val motion = LocalMotion.current
    // True while the current hold starts later than the clock reads (only with motion on).
    val beforeHold = remember(potato.holdSince, motion) {
        derivedStateOf { motion && now.value < potato.holdSince }
    }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Resolves to the BoxWithConstraintsScope overload below. beforeHold goes in as
        // flyingDelegate, which hides the centre panel while the bomb is still in the air.
        PotatoStage(potato, now, boom, motion, beforeHold, seatsById)
    }
}

/** Draws a round bomb centered at [c] with radius [r]: a lit, sparking fuse, the whole body turned by [spin] degrees. */
private fun DrawScope.bomb(c: Offset, r: Float, secs: Float, spin: Float) {
    // drop shadow
    drawCircle(Color(0x66000000), radius = r * 1.05f, center = c + Offset(0.12f * r, 0.2f * r))
    // Everything inside turns with spin around the bomb's centre; the shadow is drawn outside, so
    // it stays put while the bomb spins.
    rotate(spin, c) {
        drawCircle(
            Brush.radialGradient(
                listOf(Color(0xFF6B6B80), Color(0xFF26262F), Color(0xFF0B0B10)),
                center = c - Offset(0.35f * r, 0.4f * r),
                radius = r * 1.5f,
            ),
            radius = r,
            center = c,
        )
        // highlight
        drawOval(
            Color.White.copy(alpha = 0.35f),
            topLeft = c + Offset(-r * 0.6f, -r * 0.72f),
            size = Size(0.5f * r, r * 0.3f),
        )
        // A further 28° tilts the cap and fuse off vertical inside the already-spun frame.
        rotate(28f, c) {
            // The cap sits above the body's top edge, at −1.22r from the centre, and the fuse
            // starts from its top.
            val capTop = -r * 1.22f
            drawRoundRect(
                Color(0xFFC9A227),
                topLeft = c + Offset(-r * 0.24f, capTop),
                size = Size(0.48f * r, 0.34f * r),
                cornerRadius = CornerRadius(0.08f * r),
            )
            val fuseBase = c + Offset(0f, capTop)
            // The fuse curves from the cap up and to the right, ending 0.55r across and 0.62r
            // above it.
            val tip = fuseBase + Offset(r * 0.55f, -r * 0.62f)
            val fuse = Path().apply {
                moveTo(fuseBase.x, fuseBase.y)
                quadraticBezierTo(fuseBase.x - r * 0.1f, fuseBase.y - 0.6f * r, tip.x, tip.y)
            }
            drawPath(fuse, Color(0xFFE8DCC0), style = Stroke(width = r * 0.1f, cap = StrokeCap.Round))

            // flickering glow at the fuse tip
            val flicker = sin(61f * secs) * 0.3f + 0.7f
            val glow = r * 0.62f * flicker
            drawCircle(
                Brush.radialGradient(
                    listOf(Color.White, SolvetixColors.yellow, SolvetixColors.orange.copy(alpha = 0f)),
                    center = tip,
                    radius = glow,
                ),
                radius = glow,
                center = tip,
            )

            // sparks, re-rolled 24 times a second
            for (i in 0 until 7) {
                // Integer frame index: secs 1.00 and 1.04 both give 24, so the seven sparks hold
                // still within that slice and jump at the next one.
                val frame = (24f * secs).toInt()
                val angle = hash(frame * 7 + i) * 2f * PI.toFloat()
                val len = (hash(i * 3 + frame) * 0.55f + 0.3f) * r
                drawLine(
                    SolvetixColors.yellow,
                    tip,
                    tip + Offset(cos(angle) * len, sin(angle) * len),
                    strokeWidth = r * 0.06f,
                    cap = StrokeCap.Round,
                )
            }
        }
    }
}

// The MissingStage composable lays out the cast, the clock or answer count for each
// phase, and the reveal of who was missing and who noticed.
@Composable
private fun MissingStage(missing: Scene.Missing) {
    val ticks = rememberNow()
    // Null when no cast member has missingId; the REVEAL caption then says "nobody" and no card is
    // appended below.
    val missingMember = missing.cast.find { it.id == missing.missingId }
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier
                .fillMaxWidth()
                .height(132.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                Modifier.weight(1f, fill = true),
            ) {
                Pill("go ${missing.round} of ${missing.rounds}")
                Spacer(Modifier.height(8.dp))
                Caption(
                    when (missing.phase) {
                        Scene.Missing.Phase.LOOK -> "remember who's here."
                        Scene.Missing.Phase.HIDE -> "don't blink."
                        Scene.Missing.Phase.GUESS -> "somebody left. who?"
                        Scene.Missing.Phase.REVEAL -> "it was ${missingMember?.name ?: "nobody"}. " +
                            if (missing.right.isEmpty()) "nobody noticed. cold." else "${missing.right.size} of u noticed."
                    },
                    PartyInk,
                )
            }

            // The clock appears only in LOOK and GUESS, and GUESS also shows the answer count.
            // HIDE and REVEAL leave the right side empty.
            when (missing.phase) {
                Scene.Missing.Phase.LOOK ->
                    BigClock(secondsUntil(missing.at, ticks))
                Scene.Missing.Phase.GUESS -> {
                    FitText(
                        "${missing.answered} of ${missing.voters} answered",
                        color = PartyInk.copy(alpha = .7f),
                        fontSize = 32.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 40.sp,
                        maxLines = 1,
                    )
                    Spacer(Modifier.width(28.dp))
                    BigClock(secondsUntil(missing.at, ticks))
                }
                else -> Unit
            }
        }

        Spacer(Modifier.height(16.dp))

        // Seeded shuffle: stable across recompositions, dealt again when the seed,
        // the phase or the missing id changes.
        val columns = if (missing.cast.size <= 8) 4 else 6
        val order = remember(missing.seed, missing.phase, missing.missingId) {
            // Random seeded with missing.seed shuffles the same cast into the same order each
            // time, so the grid doesn't reshuffle on recomposition.
            val arranged = missing.cast.shuffled(Random(missing.seed))
            when (missing.phase) {
                // GUESS drops the missing member. REVEAL puts them back as the last card, which
                // gets the lime border.
                Scene.Missing.Phase.GUESS -> arranged.filter { it.id != missing.missingId }
                Scene.Missing.Phase.REVEAL ->
                    arranged.filter { it.id != missing.missingId } + listOfNotNull(missingMember)
                else -> arranged
            }
        }
        Column(
            Modifier
                .weight(1f, fill = true)
                .padding(horizontal = 8.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            order.chunked(columns).forEach { row ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(20.dp),
                ) {
                    row.forEach { member ->
                        key(member.id) {
                            val removed =
                                missing.phase == Scene.Missing.Phase.REVEAL &&
                                    member.id == missing.missingId
                            // Slight per-member tilt, stable for a given seed.
                            val tilt = (hash(member.id.hashCode() xor missing.seed) - .5f) * 3f
                            // Keyed on phase and removed, so every card replays the pop on each
                            // phase change.
                            val landing = sceneLanding(missing.phase to removed)
                            val shape = RoundedCornerShape(24.dp)
                            Column(
                                Modifier
                                    .weight(1f, fill = true)
                                    .fillMaxHeight()
                                    .padding(8.dp)
                                    .graphicsLayer {
                                        // The revealed missing card is drawn upright; the others
                                        // keep their tilt.
                                        rotationZ = if (removed) 0f else tilt
                                        scaleX = landing
                                        scaleY = landing
                                    }
                                    .plate()
                                    .then(
                                        if (removed) Modifier.border(
                                            6.dp,
                                            SolvetixColors.lime,
                                            shape,
                                        ) else Modifier,
                                    )
                                    .padding(horizontal = 16.dp, vertical = 8.dp),
                                verticalArrangement = Arrangement.Center,
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                // During HIDE every card shows a question mark instead of a face
                                // and name.
                                if (missing.phase == Scene.Missing.Phase.HIDE) {
                                    FitText(
                                        "?",
                                        color = PartyInk.copy(alpha = .7f),
                                        fontSize = 120.sp,
                                        fontWeight = FontWeight.ExtraBold,
                                        lineHeight = 150.sp,
                                        maxLines = 1,
                                    )
                                } else {
                                    CastFace(member, if (columns == 4) 108.dp else 96.dp)
                                    Spacer(Modifier.height(10.dp))
                                    FitText(
                                        member.name,
                                        color = PartyInk,
                                        fontSize = 32.sp,
                                        fontWeight = FontWeight.Bold,
                                        lineHeight = 40.sp,
                                        maxLines = 1,
                                    )
                                }
                            }
                        }
                    }
                    // Ghost cells keep a partial last row at cell width.
                    repeat(columns - row.size) { Spacer(Modifier.weight(1f, fill = true)) }
                }
            }
        }

        Spacer(Modifier.height(16.dp))

        Row(
            Modifier
                .fillMaxWidth()
                .height(200.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Names who noticed only in REVEAL with at least one right answer; otherwise the 200
            // dp row stays empty but still takes its space.
            if (missing.phase == Scene.Missing.Phase.REVEAL && missing.right.isNotEmpty()) {
                Pill("sharp eyes")
                Column(
                    Modifier.weight(1f, fill = true),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // right holds player ids. Members without a player are skipped, and the order
                    // follows the cast list, not the shuffled grid.
                    missing.cast.mapNotNull { it.player }.filter { it.id in missing.right }.chunked(5)
                        .forEach { row ->
                            Row(
                                Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(16.dp),
                            ) {
                                row.forEach { player ->
                                    key(player.id) {
                                        Column(
                                            Modifier.weight(1f, fill = true),
                                            horizontalAlignment = Alignment.CenterHorizontally,
                                        ) {
                                            ToyFace(player, 48.dp)
                                            Spacer(Modifier.height(8.dp))
                                            FitText(
                                                player.name,
                                                color = PartyInk,
                                                fontSize = 32.sp,
                                                fontWeight = FontWeight.Bold,
                                                lineHeight = 40.sp,
                                                maxLines = 1,
                                            )
                                        }
                                    }
                                }
                                // Empty weighted spacers pad a short row to five cells, so faces
                                // keep the same width in every row.
                                repeat(5 - row.size) { Spacer(Modifier.weight(1f, fill = true)) }
                            }
                        }
                }
            }
        }
    }
}

// Shows the member's player face, or a colored circle with their emoji when no player is attached.
@Composable
private fun CastFace(member: Scene.Missing.Member, size: Dp) {
    val p = member.player
    // The emoji's font size reuses the face size's number: a 96 dp face gets a 48 sp emoji, and
    // "?" stands in when there is no emoji.
    if (p != null) ToyFace(p, size) else Box(Modifier.size(size).background(palette(member.colorIndex), CircleShape), contentAlignment = Alignment.Center) { Text(member.emoji ?: "?", fontSize = (size.value * 0.5f).sp) }
}

/** The nerve stage's centre: the orb, the holders' faces circling it and the number. */
@Composable
private fun BoxWithConstraintsScope.NerveStageBoxContent(
    now: State<Long>,
    motion: Boolean,
    s: Scene.Nerve,
) {
    val scope = this
    // Pixel width and height of the centre area, shared by the orb drawing and the seat offsets.
    val w = scope.constraints.maxWidth.toFloat()
    val h = scope.constraints.maxHeight.toFloat()
    // Computed from the dp sizes: a 1000×700 dp area gives 700 / 5.6 = 125, with a floor of 60. It
    // caps the orb radius in radiusDp.
    val seatPx = with(scope) { (min(maxWidth.value, maxHeight.value) / 5.6f).coerceAtLeast(60f) }
    // now.value is read inside the draw lambda, so each clock tick redraws only the canvas without
    // recomposing.
    Canvas(Modifier.fillMaxSize()) { nerveFrame(now.value, motion, w, h, s, seatPx) }
    // Only seats still IN orbit the orb; each seat's index among them sets its angle.
    s.seats.filter { it.status == Scene.Nerve.Status.IN }.forEachIndexed { idx, seat ->
        key(seat.player.id) {
            // The offset lambda reads the clock during placement, so faces move every frame
            // without recomposition. n is the number of IN seats, never 0 inside this loop.
            Box(Modifier.offset { seatOffset(now.value, idx, s.seats.filter { it.status == Scene.Nerve.Status.IN }.size, w, h, s, seatPx, this) }) {
                ToyFace(seat.player, 84.dp)
            }
        }
    }
    Column(with(scope) { Modifier.align(Alignment.Center) }, horizontalAlignment = Alignment.CenterHorizontally) {
        val (label, ink) = when (s.phase) {
            // The climbing number is derived from the time since s.at and remembered per climb
            // start, so text recomposes only when the value changes.
            Scene.Nerve.Phase.CLIMB -> remember(s.at) { derivedStateOf{ nerveValue(now.value - s.at) } }.value.toString() to SolvetixColors.bgDeep
            Scene.Nerve.Phase.BUST -> "bust" to SolvetixColors.pink
            Scene.Nerve.Phase.SAFE -> s.value.toString() to SolvetixColors.bgDeep
            Scene.Nerve.Phase.ARM -> secondsUntil(s.at, now).toString() to PartyInk
            Scene.Nerve.Phase.NOBODY -> "?" to PartyInk
        }
        FitText(label, color = ink, fontSize = 132.sp, fontWeight = FontWeight.ExtraBold,
            letterSpacing = (-0.04).em, lineHeight = 165.sp, maxLines = 1)
    }
}

/** Counter value at [now]; the climb is computed from the scene clock. */
private fun valueAt(s: Scene.Nerve, now: Long) = when (s.phase) {
    // CLIMB derives the count from the clock; SAFE and BUST freeze the scene's final value; ARM
    // and NOBODY count as 0.
    Scene.Nerve.Phase.CLIMB -> nerveValue(now - s.at)
    Scene.Nerve.Phase.SAFE, Scene.Nerve.Phase.BUST -> s.value
    else -> 0
}

/** Heat 0..1, log-eased against the counter. */
private fun heatAt(s: Scene.Nerve, now: Long) =
    (ln(valueAt(s, now) + 1f) / ln(900f)).coerceIn(0f, 1f)

/** Orb radius in dp: grows with heat, fixed while arming or empty, never above [cap]. */
private fun radiusDp(s: Scene.Nerve, cap: Float, now: Long): Float {
    // For example, at heat 0.5 the climb radius is 140 + 75 = 215 dp, but a cap of 125 holds it at
    // 125.
    if (s.phase == Scene.Nerve.Phase.ARM || s.phase == Scene.Nerve.Phase.NOBODY) return 132f.coerceAtMost(cap)
    return (140f + heatAt(s, now) * 150f).coerceAtMost(cap)
}

private fun DrawScope.nerveFrame(
    now: Long,
    motion: Boolean,
    w: Float,
    h: Float,
    s: Scene.Nerve,
    seatPx: Float,
) {
    // t loops every 100 s of wall clock and drives ring and shake phases. With motion off it is
    // frozen at 0.65 so the still frame looks the same every time.
    val t = if (motion) (now % 100_000L) / 1000f else 0.65f
    val heat = heatAt(s, now)
    val ctr = Offset(w / 2f, h / 2f)
    when (s.phase) {
        // The bust burst ages from s.at, or sits at 0.56 s with motion off. Its reach is 30% of
        // the shorter side, and the 130 requested sparks become 43 embers because smoke defaults
        // on.
        Scene.Nerve.Phase.BUST -> burst(
            ctr, if (motion) (now - s.at) / 1000f else 0.56f, minOf(w, h) * 0.30f, FIRE, 130, 12.dp)
        Scene.Nerve.Phase.ARM, Scene.Nerve.Phase.NOBODY -> orb(ctr,
            radiusDp(s, seatPx, now).dp.toPx(), SolvetixColors.violet, t, 0f)
        else -> {
            // The orb shakes with heat while climbing; with motion off it stays still.
            val jitter = if (motion && s.phase == Scene.Nerve.Phase.CLIMB)
                // The shake grows with heat squared: heat 0.5 gives 2.75 dp, heat 1 gives 11 dp.
                heat * heat * 11.dp.toPx() else 0f
            // Sine and cosine at different rates make the shake wander in two dimensions instead
            // of along a line.
            orb(ctr + Offset(sin(t * 47f) * jitter, cos(t * 53f) * jitter),
                radiusDp(s, seatPx, now).dp.toPx(), heatColor(heat), t, heat)
        }
    }
}

private fun seatOffset(
    now: Long,
    idx: Int,
    n: Int,
    w: Float,
    h: Float,
    s: Scene.Nerve,
    seatPx: Float,
    d: Density,
) = with(d) {
    // Seats are spread evenly, for example 120° apart for three, and the whole ring turns at 0.35
    // rad/s, about one turn every 18 s.
    val a = 2 * PI * idx / n + (now / 1000.0 * 0.35) % (2 * PI)
    // Seats circle the orb on an ellipse (height 0.86 of width), kept inside the frame.
    val r = minOf((radiusDp(s, seatPx, now) + 86f).dp.toPx(),
        w / 2 - 54.dp.toPx(), (h / 2 - 54.dp.toPx()) / 0.86f)
    // The orbit radius is the orb radius plus 86 dp, but no more than keeps a face 54 dp inside
    // each edge. Subtracting 42 dp, half the 84 dp face, centres the face on its orbit point.
    IntOffset((w / 2 + cos(a) * r - 42.dp.toPx()).toInt(),
        (h / 2 + sin(a) * r * 0.86 - 42.dp.toPx()).toInt())
}

// --- HOT POTATO ---------------------------------------------------------------

@Composable
private fun BoxWithConstraintsScope.PotatoStage(
    s: Scene.Potato, now: State<Long>, boom: Boolean, motion: Boolean,
    flyingDelegate: State<Boolean>, byId: Map<String, Scene.Potato.Seat>,
) {
    val pw = constraints.maxWidth.toFloat()
    val ph = constraints.maxHeight.toFloat()
    val mid = Offset(pw / 2, 0.5f * ph)
    // Held at 1 or more, so seatAt never divides by zero when there are no seats.
    val n = s.seats.size.coerceAtLeast(1)
    // Map from player id to seat index, used to find any player's spot on the ellipse.
    val seatIndex = s.seats.indices.associateBy { s.seats[it].player.id }

    /** Seat [idx] of [n] sits on an ellipse around [mid], starting at twelve o'clock. */
    fun seatAt(idx: Int): Offset {
        // Starts at −90°, which is twelve o'clock on screen. With four seats, index 1 lands at 0°
        // (right) and index 2 at the bottom.
        val ang = idx * (2 * PI) / n - PI / 2
        return Offset(mid.x + (cos(ang) * pw * 0.38f).toFloat(), mid.y + (sin(ang) * ph * 0.36f).toFloat())
    }

    /** A seat's orbit position, or null for any id the scene doesn't know about. */
    fun posOf(id: String?): Offset? =
        id?.let { seatIndex[it] }?.let { seatAt(it) }

    /** Where the bomb rests beside a seat (or beside the middle for an unknown seat). */
    fun DrawScope.restAt(id: String?): Offset =
        (posOf(id) ?: mid) + Offset(64f.dp.toPx(), -48f.dp.toPx())

    // Background glow: pressure builds over the bomb's fuse, and a flame blooms over the holder.
    Canvas(Modifier.fillMaxSize(), remember<DrawScope.() -> Unit>(now, boom, s, mid, seatIndex, n, pw, ph) {
        {
            // Seconds looping every 100 s, driving the pulse; this canvas reads no motion flag.
            val t = (now.value % 100_000) / 1000f                    // seconds, looping
            if (!boom) {
                // The hold simmers: pressure climbs all round, and once the victim actually has
                // the bomb in their hands a warm glow blooms over them.
                val hold = ((now.value - s.bombStart).toFloat() / 16_000L).coerceIn(0f, 1f)
                // hold ramps from 0 to 1 over 16 s from bombStart; 8 s gives 0.5. glow pulses
                // between 0 and 1, its rate climbing from 3 to 14 rad/s as hold rises.
                val glow = 0.5f + 0.5f * sin(t * (3f + 11f * hold))
                // The pressure halo's radius breathes between 0.5 and 0.62 of the shorter side.
                val r = size.minDimension * (0.5f + 0.12f * glow)
                drawCircle(Brush.radialGradient(
                    listOf(SolvetixColors.pink.copy(alpha = 0.1f + 0.3f * hold * glow), Color.Transparent),
                    center = mid, radius = r), r, mid)
                // No flame for a holder id that isn't seated. The flame also waits for holdSince,
                // so it doesn't bloom while the bomb is in flight.
                posOf(s.holder)?.let { p ->
                    // The flame only blooms once the bomb has landed.
                    if (now.value >= s.holdSince) drawCircle(Brush.radialGradient(
                        listOf(SolvetixColors.orange.copy(alpha = 0.55f + 0.25f * glow), Color.Transparent),
                        center = p, radius = 150f.dp.toPx()), 150f.dp.toPx(), p)
                }
            }
        }
    })
    // Drawn after the glow canvas, so the bomb and the burst sit above it.
    Canvas(Modifier.fillMaxSize(), remember<DrawScope.() -> Unit>(now, boom, seatIndex, n, mid, pw, ph, s, motion) {
        {
            val t = (now.value % 100_000) / 1000f
            if (boom) {
                // The boom centres on the holder, or mid for an unknown holder. Its reach is 55%
                // of the shorter side, and the 120 requested sparks become 40 embers.
                burst(posOf(s.holder) ?: mid, if (motion) (now.value - s.at) / 1000f else 0.56f,
                    size.minDimension * 0.55f, FIRE, count = 120)
            } else {
                val rest = restAt(s.holder)
                // Fresh from a pass, the bomb arcs over from the previous holder; otherwise it
                // bobs gently at rest.
                val thrown = if (motion)
                    ((now.value - (s.holdSince - 550L)).toFloat() / 550L).coerceIn(0f, 1f) else 1f
                // thrown rises from 0 to 1 over the 550 ms ending at holdSince; 275 ms before
                // holdSince it is 0.5. With motion off it is 1, so the bomb sits at rest.
                val from = s.from?.let { restAt(it) }
                // Smoothstep eases the glide. At thrown 0.5 both e and the arc peak, lifting the
                // bomb the full 150 dp. With no previous holder, or once the throw is done, it
                // bobs ±3 dp.
                val heldAt = (thrown * thrown * (3 - 2 * thrown)).let { e ->     // smoothstep
                    if (from != null && thrown < 1f) Offset(
                        from.x + (rest.x - from.x) * e,
                        from.y + (rest.y - from.y) * e - sin(thrown * PI).toFloat() * 150f.dp.toPx(),
                    ) else rest + Offset(0f, sin(t * 9f) * 3f.dp.toPx())
                }
                // During a throw the bomb turns 540°, one and a half turns; at rest it rocks ±5°.
                bomb(heldAt, 36f.dp.toPx(), t,
                    spin = if (from != null && thrown < 1f) thrown * 540f else sin(t * 9f) * 5f)
            }
        }
    })

    // Players around the circle.
    s.seats.forEachIndexed { idx, seat ->
        key(seat.player.id) {
            // Nobody counts as holding during the boom, so every plate settles back to normal
            // size.
            val holding = !boom && seat.player.id == s.holder
            // A damping ratio of 0.45 gives a bouncy overshoot when a player picks up the bomb.
            val lift by animateFloatAsState(
                if (holding) 1.14f else 1f,
                spring(dampingRatio = 0.45f), label = "lift",
            )
            // With motion off the plate snaps straight to its held scale.
            Column(
                Modifier
                    .offset {
                        // Shifting by 150 dp, half the 300 dp plate, centres it horizontally on
                        // the seat point; the vertical shift follows the face size chosen below.
                        val pos = seatAt(idx)
                        IntOffset(
                            (pos.x - 150f.dp.toPx()).toInt(),
                            (pos.y - (if (n <= 7) 80 else 70).dp.toPx()).toInt(),
                        )
                    }
                    .width(300.dp)
                    .graphicsLayer {
                        val v = if (motion) lift else if (holding) 1.14f else 1f
                        scaleX = v; scaleY = v
                        // Charred players stay visible but dimmed to 65%.
                        alpha = if (seat.charred) 0.65f else 1f
                    }
                    .plate()
                    .padding(horizontal = 18.dp, vertical = 10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(contentAlignment = Alignment.Center) {
                    ToyFace(seat.player, size = if (n <= 7) 96.dp else 76.dp)
                    if (seat.charred) {
                        // Ten rays alternate orange and yellow between 0.26 and 0.48 of the mark's
                        // size, around a dark disc with an orange ring.
                        Canvas(Modifier.size(64.dp)) {      // scorch mark over a charred player
                            for (i in 0 until 10) {
                                val a = i * 2f * PI.toFloat() / 10f
                                val dir = Offset(cos(a), sin(a))
                                drawLine(
                                    if (i % 2 == 0) SolvetixColors.orange else SolvetixColors.yellow,
                                    center + dir * size.minDimension * 0.26f,
                                    center + dir * size.minDimension * 0.48f,
                                    strokeWidth = 5f.dp.toPx(), cap = StrokeCap.Round,
                                )
                            }
                            drawCircle(
                                SolvetixColors.bgDeep, size.minDimension * 0.24f,
                            )
                            drawCircle(
                                SolvetixColors.orange, size.minDimension * 0.15f,
                                style = Stroke(width = 3f.dp.toPx()),
                            )
                        }
                    }
                }
                Spacer(Modifier.height(8.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    FitText(
                        seat.player.name, fontWeight = FontWeight.Bold, color = PartyInk,
                        fontSize = 40.sp, minScale = 0.8f, maxLines = 1, modifier = Modifier.weight(1f),
                    )
                    FitText(
                        "${seat.score}", fontWeight = FontWeight.ExtraBold, color = PartyInk,
                        fontSize = 40.sp, minScale = 0.8f, maxLines = 1, textAlign = TextAlign.End,
                        modifier = Modifier.width(76.dp),
                    )
                }
            }
        }
    }

    // The middle: the pressure counter (or the boom).
    if (flyingDelegate.value) return
    // Reached only when the bomb isn't in flight; flyingDelegate returned early above.
    Column(
        Modifier.align(Alignment.Center).width(460.dp).plate().padding(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Pill("bomb ${s.bomb} of ${s.bombs}")
        // Falls back to "someone" when the holder is null or not seated.
        val holderName = byId[s.holder]?.player?.name ?: "someone"
        if (boom) {
            StickerText("boom.", fontSize = 64.sp, modifier = Modifier.fillMaxWidth())
            FitText(
                holderName, color = PartyInk, fontFamily = LocalDisplay.current,
                fontSize = 50.sp, minScale = 0.8f, maxLines = 1,
            )
            FitText(
                "lost half their points", color = PartyInk.copy(alpha = 0.7f),
                fontWeight = FontWeight.SemiBold, fontSize = 40.sp, minScale = 0.8f, maxLines = 1,
            )
        } else {
            // One point per 100 ms the bomb has been held.
            val hold by remember(s.holdSince) {
                // For example, 2.35 s of holding shows +23; before holdSince the difference is
                // negative and shows 0.
                derivedStateOf { ((now.value - s.holdSince) / 100).toInt().coerceAtLeast(0) }
            }
            Text(
                "+$hold", color = PartyInk,
                fontSize = 96.sp, fontWeight = FontWeight.ExtraBold,
                lineHeight = 120.sp, letterSpacing = (-0.04).em,
            )
            FitText(
                "$holderName is holding it.", color = PartyInk,
                fontFamily = LocalDisplay.current, fontSize = 50.sp, minScale = 0.8f, maxLines = 1,
            )
        }
    }
}
