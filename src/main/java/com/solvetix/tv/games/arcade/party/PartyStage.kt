/*
 * Draws one party game scene in Compose, picking a presentation by scene key and showing either
 * the live snapshot or, in the "rules" phase, a scripted reel from the presentation's card. All
 * stage drawing happens on the native canvas in a fixed 1920x1080 space that is scaled into a 16:9
 * box. Time comes from a host StageClock when LocalStageClock supplies one; otherwise a frame loop
 * refreshes a local tick. Layers go backdrop, parallax sky with an eased pan, depth-sorted props
 * and toys with effects, card fade, foreground, winner and a springing headline, and then Compose
 * overlays.
 */
package com.solvetix.tv.games.arcade.party

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvetix.tv.games.arcade.Scene
import com.solvetix.tv.ui.FitText
import com.solvetix.tv.ui.LocalMotion
import com.solvetix.tv.ui.SolvetixColors
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin

/**
 * Radius handed to SoftFx.boom for each playing "bonk" effect, in the 1920x1080 design units.
 */
private const val BONK_REACH = 190f
/**
 * Height of the band above card.floor across which the stage fades to nothing on the rules card.
 */
private const val CARD_FADE = 180f

/**
 * Dark colour shared by shadows, outlines, blob faces, headline strokes and overlay text.
 */
private val ink = android.graphics.Color.rgb(20, 14, 43)

/**
 * Default paint for atlas cells; bitmap filtering smooths the scaled and rotated cells.
 */
private val spritePaint =
    Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

/** Ghosts draw slightly desaturated, washed toward a pale tint and a little see-through. */
private val ghostPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
    // Saturation 0.9 is applied first; postConcat then runs the second matrix after it, so each
    // channel is scaled by 0.84 and lifted by 40, 44 or 54, and alpha is scaled by 0.8: black
    // becomes (40, 44, 54) and an opaque pixel ends at alpha 204.
    val cm =
        ColorMatrix()
            .apply { setSaturation(0.9f) }
    cm.postConcat(
        ColorMatrix(
            floatArrayOf(
                0.84f, 0f, 0f, 0f, 40f,
                0f, 0.84f, 0f, 0f, 44f,
                0f, 0f, 0.84f, 0f, 54f,
                0f, 0f, 0f, 0.8f, 0f,
            ),
        ),
    )
    colorFilter = ColorMatrixColorFilter(cm)
}

/**
 * 20 units on, 13 off, for the ring under ghosts; the stroke code clears pathEffect afterwards
 * because the paint is shared.
 */
private val dashes = DashPathEffect(floatArrayOf(20f, 13f), 0f)

/**
 * Built once on first use; each shadow draws it with the paint's alpha to set its strength.
 */
private val shadowDisc by lazy { softDisc(ink, 0f) }

/** Clock and art cache supplied by a host; null when the stage ticks on its own. */
val LocalStageClock = staticCompositionLocalOf<StageClock?> { null }

/**
 * Only the "floor" key is present, and PartyStage looks it up with getValue, so a scene with any
 * other key throws NoSuchElementException.
 */
val partyPresentations: Map<String, PartyPresentation> = mapOf("floor" to floorPresentation)

/** One parallax layer: centred, bobbing, drifting with time and following the pan; wrapping layers tile across. */
private fun Canvas.sky(layer: SkyLayer, bitmap: Bitmap, seconds: Float, pan: Float, paint: Paint) {
    // Layer size in design units is the bitmap size times layer.sample.
    val w = bitmap.width * layer.sample
    val h = bitmap.height * layer.sample
    // Vertically centred, then bobbed on a 12 second sine: at seconds = 3 the sine is 1, giving
    // the full bob.
    val top = (1080f - h) / 2f + layer.bob * sin(seconds * 2 * PI / 12).toFloat()
    // Drift moves the layer left over time, and a positive pan moves it further left in proportion
    // to follow.
    val carry = -layer.drift * seconds - layer.follow * pan
    if (!layer.wraps) {
        val left = (1920f - w) / 2f + carry
        drawBitmap(bitmap, null, RectF(left, top, left + w, top + h), paint)
        return
    }
    // Kotlin % keeps the dividend's sign, so the start lands within one tile width of 0; with w =
    // 1000, a centring offset of 460 and carry = -1700, x = -240 and tiles go at -240, 760 and
    // 1760.
    var x = ((1920f - w) / 2f + carry) % w
    // A positive remainder would leave a gap at the left edge, so it steps back one tile; exactly
    // 0 needs no step.
    if (x > 0f) x -= w
    while (x < 1920f) {
        drawBitmap(bitmap, null, RectF(x, top, x + w, top + h), paint)
        x += w
    }
}

/**
 * The toy number of the seat's player is the key into assets.toys and assets.heroes.
 */
private fun faceId(s: PartySeat): Int = toyNumber(s.player)

/**
 * floorMod keeps any index in range: with an 8 colour palette, -1 picks entry 7 and 9 picks entry
 * 1.
 */
private fun colour(index: Int): Int =
    SolvetixColors.playerPalette[Math.floorMod(index, SolvetixColors.playerPalette.size)].toArgb()

/** Draws one atlas cell anchored at its foot point. */
private fun Canvas.sprite(
    bitmap: Bitmap?,
    spec: AtlasSpec,
    frame: String,
    x: Float,
    y: Float,
    width: Float,
    sx: Float = 1f,
    sy: Float = 1f,
    tilt: Float = 0f,
    paint: Paint = spritePaint,
) {
    // Without a bitmap nothing is drawn; callers draw a blob themselves when art is missing.
    if (bitmap == null) return
    // An unknown frame name gives -1 from indexOf, which is coerced to 0, so the first cell is
    // drawn instead.
    val cell = spec.frames.indexOf(frame).coerceAtLeast(0)
    // Cells are laid out row by row: with cols = 4 and cell = 256, index 6 is column 2, row 1, so
    // the source is (512, 256, 768, 512).
    val src =
        Rect(
            cell % spec.cols * spec.cell,
            cell / spec.cols * spec.cell,
            (cell % spec.cols + 1) * spec.cell,
            (cell / spec.cols + 1) * spec.cell,
        )
    // Translating first makes tilt and the sx/sy squash pivot on the foot point; restore undoes
    // all three for the next draw.
    save()
    translate(x, y)
    rotate(tilt)
    scale(sx, sy)
    // The square of side width is shifted so the (footX, footY) fraction sits at the origin; footX
    // 0.5 and footY 1 give (-w/2, -w, w/2, 0).
    drawBitmap(
        bitmap,
        src,
        RectF(-width * spec.footX, -width * spec.footY, (1 - spec.footX) * width, width * (1 - spec.footY)),
        paint,
    )
    restore()
}

/** Stand-in toy when no face art is loaded. */
private fun Canvas.blob(x: Float, y: Float, colour: Int, sx: Float, sy: Float, tilt: Float, size: Float = 1f) {
    // A fresh paint each call, so the shared stage paint keeps its settings.
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    save()
    translate(x, y)
    rotate(tilt)
    scale(sx * size, sy * size)
    // White highlight up and left of centre, through the player colour to ink at the 140 radius.
    paint.shader =
        RadialGradient(
            -20f,
            -110f,
            140f,
            intArrayOf(android.graphics.Color.WHITE, colour, ink),
            floatArrayOf(0f, 0.35f, 1f),
            Shader.TileMode.CLAMP,
        )
    // Body is 122 wide and 150 tall, resting on the foot at y = 0; eyes and mouth follow in ink;
    // size multiplies the scale, 2.5 for the winner.
    drawOval(RectF(-61f, -150f, 61f, 0f), paint)
    paint.shader = null
    paint.color = ink
    drawCircle(-20f, -90f, 9f, paint)
    drawCircle(20f, -90f, 9f, paint)
    drawOval(RectF(-12f, -60f, 12f, -44f), paint)
    restore()
}

/**
 * Effect lifetimes in seconds; every other kind, including "bye ..." and "boo!", lasts 0.9.
 */
private fun effectSeconds(kind: String): Float =
    when (kind) {
        "dust" -> 0.55f
        "bonk" -> 0.7f
        else -> 0.9f
    }

/** Progress of an effect in 0..1, or -1 when it is not playing; still frames show a fixed moment. */
private fun effectMoment(e: PartyEffect, motion: Boolean): Float {
    val span = effectSeconds(e.kind)
    // An effect that has not started or has outlived its span returns -1, and callers skip it.
    if (e.age < 0.0 || e.age >= span) return -1f
    // A bonk aged 0.35 gives 0.35 / 0.7 = 0.5 in motion; with motion off every playing effect
    // shows at 0.35.
    return if (motion) e.age.toFloat() / span else 0.35f
}

private fun Canvas.puffs(effects: List<PartyEffect>, stage: Stage, motion: Boolean) {
    // The effect index i is passed to each SoftFx call along with the projected position; kinds
    // not matched below are drawn by nothing here.
    for (i in effects.indices) {
        val effect = effects[i]
        val moment = effectMoment(effect, motion)
        if (moment < 0f) continue
        val x = SoftFx.projectX(stage, effect.x)
        val y = SoftFx.projectY(stage, effect.y)
        when {
            effect.kind == "dust" -> SoftFx.dust(this, x, y, moment)
            // The bonk boom is projected with the extra 0.55 argument, the same point bonks uses
            // for its ring.
            effect.kind == "bonk" ->
                SoftFx.boom(this, x, SoftFx.projectY(stage, effect.y, 0.55), BONK_REACH, moment, i)
            // Goodbye effects are named "bye " plus the player's name; PartyStage also matches
            // that full name to keep an out toy visible on still frames.
            effect.kind.startsWith("bye ") -> {
                SoftFx.cloud(this, x, y - 34f, 104f, moment, i)
                SoftFx.wisps(this, x, y - 40f, 110f, moment, i)
            }
            effect.kind == "boo!" -> {
                SoftFx.cloud(this, x, y - 10f, 62f, moment, i, 0.7f)
                SoftFx.wisps(this, x, y - 6f, 100f, moment, i)
            }
        }
    }
}

/**
 * Called after every toy so bonk rings sit on top, while puffs draws the bonk boom under grounded
 * toys.
 */
private fun Canvas.bonks(effects: List<PartyEffect>, stage: Stage, motion: Boolean) {
    for (i in effects.indices) {
        val effect = effects[i]
        if (effect.kind == "bonk") {
            val moment = effectMoment(effect, motion)
            if (moment >= 0f) {
                SoftFx.boomRing(this, SoftFx.projectX(stage, effect.x), SoftFx.projectY(stage, effect.y, 0.55), 152f, moment, i)
            }
        }
    }
}

/**
 * Renders the scene's canvas and overlays, recomposing on each tick or host clock change.
 */
@Composable
fun PartyStage(scene: Scene.Party) {
    val present =
        partyPresentations.getValue(scene.key)
    val live = LocalMotion.current
    val manager = LocalContext.current.assets
    // The card applies only while the snapshot phase is "rules" and the presentation has a card.
    val card = present.card.takeIf { scene.snapshot.phase == "rules" }
    val natives = scene.snapshot.seats.map(PartySeat::player)
    // The card may swap the seated players for its own cast; remembered per card and player list
    // so the mapping reruns only when they change.
    val cast =
        remember(card, natives) {
            card?.cast?.invoke(natives) ?: natives
        }
    val castNums = cast.map(::toyNumber)
    val clock = LocalStageClock.current
    // With a host clock, decoded art is cached in clock.art under the key and cast numbers and
    // reused across compositions; without one, a new CastArt is built whenever key, cast or asset
    // manager change.
    val assets =
        remember(scene.key, castNums, manager) {
            // a host clock keeps decoded art per game and cast
            clock?.art?.getOrPut(listOf(scene.key, castNums)) {
                CastArt(manager, castNums, scene.key, present.images, present.sky)
            } ?: CastArt(manager, castNums, scene.key, present.images, present.sky)
        }
    // The local tick is read only when no host clock is supplied.
    var tick by remember { mutableStateOf(System.currentTimeMillis()) }
    val now = clock?.now ?: tick
    // A plain array rather than state, so writes during drawing never trigger recomposition; it
    // resets when the scene key changes.
    val panHold = remember(scene.key) { floatArrayOf(0f, 0f) } // pan, last sky time
    // Restarts when motion or the presence of a host clock changes; the loop sets tick once per
    // frame, and since tick is state each write recomposes.
    LaunchedEffect(live, clock == null) {
        if (!live || clock != null) return@LaunchedEffect
        while (true) {
            withFrameNanos { }
            tick = System.currentTimeMillis()
        }
    }
    // capped so a hitched frame never flings a toy far past its last pose
    val pursue =
        if (live) {
            ((now - scene.at).coerceIn(0, 50)) / 1000.0
        } else {
            // Live frames extrapolate by at most 0.05 s: a 120 ms gap since scene.at caps to 50
            // ms, so a toy with vx 2 moves 0.1; stills add nothing.
            0.0
        }
    // The card builds its own snapshot from stage, cast and seconds since phaseAt (card.still in
    // stills); the real snapshot's seconds are copied in so any count shown follows the game.
    val reel =
        if (card != null) {
            card.reel(
                scene.stage,
                cast,
                if (live) {
                    (now - scene.phaseAt).coerceAtLeast(0) / 1000.0
                } else {
                    card.still
                },
            ).copy(seconds = scene.snapshot.seconds)
        } else {
            scene.snapshot
        }
    // Pale backdrop fills the screen and the stage box is centred in it at 16:9.
    Box(
        Modifier.fillMaxSize().background(Color(0xFFB5E7FA)),
        contentAlignment = Alignment.Center,
    ) {
        BoxWithConstraints(Modifier.fillMaxWidth().aspectRatio(16f / 9f)) {
            // Compose units per design unit: a box 960 dp wide gives 0.5, used to scale overlay
            // sizes and offsets.
            val u = maxWidth.value / 1920f
            // Only toys still in play or ghosting move by velocity times pursue; out toys keep
            // their stored pose.
            val poses =
                reel.seats.map { seat ->
                    val o = if (live) seat.pose else seat.settled
                    val alive = !seat.out || seat.ghost
                    o.copy(
                        x = o.x + if (alive) seat.vx * pursue else 0.0,
                        y = o.y + if (alive) seat.vy * pursue else 0.0,
                    )
                }
            androidx.compose.foundation.Canvas(Modifier.fillMaxSize()) {
                val c = drawContext.canvas.nativeCanvas
                c.save()
                // From here until the restore at the end, every coordinate is in 1920x1080 design
                // units.
                c.scale(size.width / 1920, size.height / 1080)
                // One paint serves every draw below; each section resets the fields it changes, or
                // they would leak into later draws.
                val paint = Paint(Paint.ANTI_ALIAS_FLAG)
                paint.shader =
                    LinearGradient(
                        0f,
                        0f,
                        0f,
                        1080f,
                        0xFF78C9F1.toInt(),
                        0xFFEDFAFF.toInt(),
                        Shader.TileMode.CLAMP,
                    )
                c.drawRect(0f, 0f, 1920f, 1080f, paint)
                paint.shader = null
                // A backdrop bitmap is stretched over the whole frame.
                val stars = assets.bg
                if (stars != null) {
                    c.drawBitmap(
                        stars,
                        null,
                        RectF(0f, 0f, 1920f, 1080f),
                        paint,
                    )
                } else {
                    // placeholder hills when the game has no backdrop
                    paint.color = 0x99FFFFFF.toInt()
                    // Nine translucent hills 270 apart with heights cycling 0, 50, 100: i = 4
                    // gives x = 1080, y = 50 and the oval (960, 810, 1320, 1000).
                    repeat(9) { i ->
                        val x = i * 270f
                        val y = (i % 3 * 50).toFloat()
                        c.drawOval(RectF(x - 120, y + 760f, x + 240, y + 950f), paint)
                    }
                }
                // parallax sky: the pan eases toward the centre of the toys still in play
                if (assets.sky.isNotEmpty()) {
                    // With a host clock, seconds since clock.opened; otherwise wall time within
                    // the day; stills use 0 so the sky stands still.
                    val phase =
                        if (live) {
                            (if (clock != null) now - clock.opened else now % 86_400_000) / 1000f
                        } else {
                            0f
                        }
                    // A host clock supplies the pan outright; in stills without one the pan stays
                    // as it was.
                    if (clock != null) {
                        panHold[0] = clock.pan
                    } else if (live) {
                        // Toys that are out, ghosts included, do not pull the pan.
                        val herd =
                            poses.filterIndexed { i, _ ->
                                !reel.seats[i].out
                            }
                        // Target is the mean x of toys in play; with none left the pan holds its
                        // current value.
                        val target =
                            if (herd.isEmpty()) {
                                panHold[0]
                            } else {
                                herd.sumOf {
                                    it.x
                                }
                                    .toFloat() / herd.size
                            }
                        val last = panHold[1]
                        // The first frame (no stored time) uses dt = 0 so the pan does not jump;
                        // larger gaps are clamped to 0.1 s, and a backwards step to 0.
                        val dt = if (last == 0f) 0f else (phase - last).coerceIn(0f, 0.1f)
                        // Closes 1 - e^(-2.5 dt) of the gap each frame: dt = 0.1 closes about 22%,
                        // so the easing pace does not hang on frame rate.
                        panHold[0] += (target - panHold[0]) * (1f - exp(dt * -2.5f))
                        panHold[1] = phase
                    }
                    val skyPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
                    // Missing bitmaps are skipped; on the card only layers flagged onCard are
                    // drawn, and the pan is applied only live without a card.
                    assets.sky.forEach { (layer, bitmap) ->
                        if (bitmap == null || card != null && !layer.onCard) return@forEach
                        c.sky(layer, bitmap, phase, if (live && card == null) panHold[0] else 0f, skyPaint)
                    }
                }
                // props and toys are drawn back to front by depth
                val plan: List<Triple<Double, PartyProp?, Int>> =
                    reel.props.map { Triple(it.y, it, -1) } +
                        poses.mapIndexed { i, pose ->
                            Triple(pose.y, null, i)
                        }
                if (card != null) {
                    // Stage drawing goes into a layer clipped at card.floor, so the later DST_IN
                    // fade can erase it before the restore composites it back.
                    c.saveLayer(0f, 0f, 1920f, card.floor, null)
                }
                var puffed = false
                // props first, then ghosts, then grounded toys; sunk toys count with the props
                val order =
                    plan.sortedWith(
                        compareBy<Triple<Double, PartyProp?, Int>> {
                            if (it.second == null && poses[it.third].lift >= -0.05) {
                                if (reel.seats[it.third].ghost) 1 else 2
                            } else {
                                0
                            }
                        }.thenByDescending { it.first },
                    )
                for ((_, prop, i) in order) {
                    if (prop != null) {
                        present.painter(c, prop, scene.stage, scene.geometry, assets.tiles, now / 1000.0, live)
                        continue
                    }
                    val s = reel.seats[i]
                    val p = poses[i]
                    // Effects are drawn once, just before the first toy that is not sunk, so they
                    // cover props and sunk toys but sit under ghosts and grounded toys.
                    if (!puffed && p.lift >= -0.05) {
                        c.puffs(reel.effects, scene.stage, live)
                        puffed = true
                    }
                    // In the winner phase toys are skipped, though effects have already been drawn
                    // by the check above.
                    if (reel.phase == "winner") continue
                    // an out toy stays while it shrinks away, or in stills while its goodbye plays
                    if (s.out && !s.ghost && (!live || p.scaleX <= 0.01)) {
                        if (live) continue
                        val quipping =
                            reel.effects.any {
                                it.kind == "bye ${s.player.name}"
                            }
                        if (!quipping) continue
                    }
                    // screen is the floor point under the toy; foot adds its lift and is where the
                    // sprite stands.
                    val screen = scene.stage.project(p.x, p.y)
                    val foot = scene.stage.project(p.x, p.y, p.lift)
                    val sx = foot.x.toFloat()
                    val sy = foot.y.toFloat()
                    if (!s.out) {
                        // soft shadow on the floor with an ink and player-colour ring
                        paint.color = ink
                        // Alpha is 550 times the strength, clamped: strength 0.3 gives 165, and
                        // 0.47 or more gives 255.
                        paint.alpha = (550 * p.shadowStrength).toInt().coerceIn(0, 255)
                        // Half width is 0.4 ppm times shadowSize, flattened vertically by the sine
                        // of the camera elevation: at 30 degrees the height is half the width.
                        val half = (scene.stage.ppm * 0.4 * p.shadowSize).toFloat()
                        val lift = sin(scene.stage.elev * PI / 180).toFloat() * half
                        paint.isFilterBitmap = true
                        c.drawBitmap(
                            shadowDisc,
                            null,
                            RectF(screen.x.toFloat() - half, screen.y.toFloat() - lift, screen.x.toFloat() + half, screen.y.toFloat() + lift),
                            paint,
                        )
                        // The ring is a 9 unit ink stroke with a 4.5 unit player-colour stroke
                        // inset 2.5 on top.
                        paint.alpha = 255
                        paint.style = Paint.Style.STROKE
                        val hh = (scene.stage.ppm * 0.5).toFloat()
                        val vv = sin(scene.stage.elev * PI / 180).toFloat() * hh
                        val ring = RectF(screen.x.toFloat() - hh, screen.y.toFloat() - vv, screen.x.toFloat() + hh, screen.y.toFloat() + vv)
                        paint.color = ink
                        paint.strokeWidth = 9f
                        c.drawOval(ring, paint)
                        ring.inset(2.5f, 2.5f)
                        paint.color = colour(s.player.colorIndex)
                        paint.strokeWidth = 4.5f
                        c.drawOval(ring, paint)
                        paint.style = Paint.Style.FILL
                    }
                    val wkx = screen.x.toFloat()
                    val wky = screen.y.toFloat()
                    // dashed ring under a ghost; bright once its cooldown is over
                    if (s.ghost) {
                        val hh = (scene.stage.ppm * 0.44).toFloat()
                        val vv = sin(scene.stage.elev * PI / 180).toFloat() * hh
                        val ring = RectF(wkx - hh, wky - vv, wkx + hh, wky + vv)
                        // A ghost whose cooldown has run out gets the brighter alphas.
                        val lit = s.cooldown <= 0
                        paint.style = Paint.Style.STROKE
                        paint.strokeCap = Paint.Cap.ROUND
                        paint.pathEffect = dashes
                        paint.color = ink
                        paint.alpha = if (lit) 200 else 70
                        paint.strokeWidth = 10f
                        c.drawOval(ring, paint)
                        paint.color = colour(s.player.colorIndex)
                        paint.alpha = if (lit) 255 else 110
                        paint.strokeWidth = 5f
                        c.drawOval(ring, paint)
                        // Dash, cap, alpha and style go back to defaults so later shadows and text
                        // are not dashed.
                        paint.pathEffect = null
                        paint.strokeCap = Paint.Cap.BUTT
                        paint.alpha = 255
                        paint.style = Paint.Style.FILL
                    }
                    if (s.ghost) {
                        // Glow centre is raised 0.52 ppm times scaleY above the foot, with radius
                        // 1.2 times the halo size.
                        val halo = (scene.stage.ppm * 0.78 * p.scaleX).toFloat()
                        val lift = (scene.stage.ppm * 0.52 * p.scaleY).toFloat()
                        SoftFx.glow(c, sx, sy - lift, halo * 1.2f, 0.62f)
                    }
                    // With no art for this toy number the blob in the player's colour is drawn
                    // instead.
                    val companion = assets.toys[faceId(s)]
                    if (companion != null) {
                        // Sprite width is the atlas span in metres times pixels per metre; ghosts
                        // use the washed paint.
                        c.sprite(companion, assets.arena, p.frame, sx, sy, assets.arena.span * scene.stage.ppm.toFloat(), p.scaleX.toFloat(), p.scaleY.toFloat(), p.tilt.toFloat(), if (s.ghost) ghostPaint else spritePaint)
                    } else {
                        c.blob(sx, sy, colour(s.player.colorIndex), p.scaleX.toFloat(), p.scaleY.toFloat(), p.tilt.toFloat())
                    }
                }
                // If every toy was sunk or there were no toys, effects are still drawn once here.
                if (!puffed) {
                    c.puffs(reel.effects, scene.stage, live)
                }
                c.bonks(reel.effects, scene.stage, live)
                // on the rules card the stage fades out toward the card's floor line
                if (card != null) {
                    // DST_IN keeps the layer only where the gradient is opaque: fully kept at
                    // card.floor - 180, gone at card.floor; restore then composites the faded
                    // layer.
                    paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
                    paint.shader =
                        LinearGradient(0f, card.floor - CARD_FADE, 0f, card.floor, android.graphics.Color.BLACK, android.graphics.Color.TRANSPARENT, Shader.TileMode.CLAMP)
                    c.drawRect(0f, card.floor - CARD_FADE, 1920f, card.floor, paint)
                    paint.xfermode = null
                    paint.shader = null
                    c.restore()
                }
                // The foreground is drawn after the card layer, over the whole frame.
                assets.fg?.let { lip ->
                    c.drawBitmap(lip, null, RectF(0f, 0f, 1920f, 1080f), paint)
                }
                // Alpha is reset so the headline strokes draw fully opaque.
                paint.alpha = 255
                // the winner cheers large at the left
                if (reel.phase == "winner") {
                    // The winner is the seat whose player id matches reel.winner, drawn at x 470
                    // and raised 125 units per unit of lift; missing art falls back to a blob at
                    // 2.5 times size.
                    reel.seats.firstOrNull { it.player.id == reel.winner }?.let { s ->
                        val p = if (live) s.pose else s.settled
                        val cheer = faceId(s)
                        val poster = assets.heroes[cheer]
                        if (poster != null) {
                            c.sprite(poster, assets.hero, "cheer", 470f, (820 - p.lift * 125).toFloat(), 520f, p.scaleX.toFloat(), p.scaleY.toFloat(), p.tilt.toFloat())
                        } else {
                            c.blob(470f, (820 - p.lift * 125).toFloat(), colour(s.player.colorIndex), p.scaleX.toFloat(), p.scaleY.toFloat(), p.tilt.toFloat(), 2.5f)
                        }
                    }
                }
                // Any other phase string is shown as its own headline; an empty one draws nothing.
                val headline =
                    when {
                        reel.phase == "winner" -> present.winnerLine
                        reel.phase == "rules" -> present.title
                        else -> reel.phase
                    }
                if (headline.isNotEmpty()) {
                    paint.typeface = assets.font
                    paint.textAlign = Paint.Align.CENTER
                    // Sizes: 136 on the card, 130 for the plain rules phase, 140 for the winner
                    // and 210 for anything else.
                    paint.textSize =
                        if (card != null) {
                            136f
                        } else if (reel.phase == "rules") {
                            130f
                        } else {
                            when (reel.phase) {
                                "winner" -> 140f
                                else -> 210f
                            }
                        }
                    // On the card the text is centred vertically on y = 180 using ascent and
                    // descent; otherwise the baseline is 325.
                    val base = if (card != null) 180f - (paint.ascent() + paint.descent()) / 2 else 325f
                    // each letter springs in with a damped wobble, staggered along the line
                    var x = 960 - paint.measureText(headline) / 2
                    headline.indices.forEach { k ->
                        val glyph = headline[k].toString()
                        val gap = paint.measureText(glyph)
                        // Each letter starts 0.035 s after the previous one, so letter 10 waits
                        // 0.35 s; stills use 2.0, past the wobble.
                        val appear = if (live) ((now - scene.phaseAt) / 1000.0 - k * 0.035).coerceAtLeast(0.0) else 2.0
                        // At appear 0.1, sin(1.9) is 0.946 and exp(-0.7) is 0.497, so the letter
                        // sits about 30.6 units high and tilts 0.12 times that, about 3.7 degrees.
                        val rise = if (appear < 0.6) sin(19 * appear) * exp(-appear * 7) * 65 else 0.0
                        c.save()
                        c.rotate(
                            if (appear < 0.6) (0.12 * rise).toFloat() else 0f,
                            x + gap / 2,
                            base + 5,
                        )
                        // Three passes: a thick stroke in the first player colour 15 units lower
                        // as a shadow, an ink outline, then a white fill.
                        paint.style = Paint.Style.STROKE
                        paint.strokeWidth = 17f
                        paint.strokeJoin = Paint.Join.ROUND
                        paint.color = colour(0)
                        c.drawText(glyph, x + gap / 2, (15 + base - rise).toFloat(), paint)
                        paint.color = ink
                        paint.style = Paint.Style.STROKE
                        paint.strokeWidth = 17f
                        paint.strokeJoin = Paint.Join.ROUND
                        c.drawText(glyph, x + gap / 2, (base - rise).toFloat(), paint)
                        paint.style = Paint.Style.FILL
                        paint.color = android.graphics.Color.WHITE
                        c.drawText(glyph, x + gap / 2, (base - rise).toFloat(), paint)
                        c.restore()
                        x += gap
                    }
                }
                // Matches the save made before scaling into design units.
                c.restore()
            }
            when {
                // Overlays get u so their sizes follow the stage's scale; the card's words replace
                // the HUD.
                card != null ->
                    RulesWords(card, scene, reel, assets, u, live, now)
                else -> PartyHud(scene, assets, poses, present.plates, u, live, now)
            }
            if (reel.phase == "rules" && card == null) {
                // 28 design units, used as both the corner radius and the padding of the rules
                // panel.
                val inset = 28 * u
                Column(
                    Modifier.align(Alignment.Center).fillMaxWidth(0.8f).background(Color(0xFFFFF5D8), RoundedCornerShape(inset.dp)).padding(inset.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    FitText(present.rules, color = Color(ink), fontSize = (58 * u).sp, fontWeight = FontWeight.ExtraBold, maxLines = 1)
                    FitText(present.hint, color = Color(ink), fontSize = (42 * u).sp, fontWeight = FontWeight.Bold, maxLines = 1)
                }
            }
            if (reel.phase == "winner") {
                // The winner's name sits at (850, 480) and is 950 wide in design units, converted
                // through u.
                reel.seats.firstOrNull { it.player.id == reel.winner }?.let { s ->
                    FitText(
                        s.player.name,
                        Modifier.offset((850 * u).dp, (480 * u).dp).width((950 * u).dp),
                        color = Color(ink),
                        fontSize = (u * 130).sp,
                        fontWeight = FontWeight.ExtraBold,
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}
