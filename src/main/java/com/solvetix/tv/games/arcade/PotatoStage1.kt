package com.solvetix.tv.games.arcade

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.solvetix.tv.games.arcade.party.*
import com.solvetix.tv.ui.FitText
import com.solvetix.tv.ui.LocalDisplay
import com.solvetix.tv.ui.SolvetixColors
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

// --- HOT POTATO ---------------------------------------------------------------

@Composable
private fun BoxWithConstraintsScope.PotatoStage(
    s: Scene.Potato, now: State<Long>, boom: Boolean, motion: Boolean,
    flyingDelegate: State<Boolean>, byId: Map<String, Scene.Potato.Seat>,
) {
    val pw = constraints.maxWidth.toFloat()
    val ph = constraints.maxHeight.toFloat()
    val mid = Offset(pw / 2, 0.5f * ph)
    // Clamped to 1 so seatAt never divides by zero when the scene has no seats.
    val n = s.seats.size.coerceAtLeast(1)
    // Maps player id to seat index. If an id appears twice, associateBy keeps the later index.
    val seatIndex = s.seats.indices.associateBy { s.seats[it].player.id }

    /** Seat [idx] of [n] sits on an ellipse around [mid], starting at twelve o'clock. */
    fun seatAt(idx: Int): Offset {
        // Seat 0 sits at -π/2, which is twelve o'clock. With n = 4, seat 1 lands at angle 0, which
        // is three o'clock. The ellipse radii are 38% of the width and 36% of the height.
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
            // Wrapping every 100 s keeps t small, so the float sine phases stay precise on a
            // long-running clock.
            val t = (now.value % 100_000) / 1000f                    // seconds, looping
            if (!boom) {
                // The hold simmers: pressure climbs all round, and once the victim actually has
                // the bomb in their hands a warm glow blooms over them.
                val hold = ((now.value - s.bombStart).toFloat() / 16_000L).coerceIn(0f, 1f)
                // Hold climbs from 0 to 1 over 16 s after bombStart. The glow's angular speed
                // rises from 3 to 14 rad/s as it does.
                val glow = 0.5f + 0.5f * sin(t * (3f + 11f * hold))
                // The glow radius breathes between 50% and 62% of the shorter side.
                val r = size.minDimension * (0.5f + 0.12f * glow)
                drawCircle(Brush.radialGradient(
                    listOf(SolvetixColors.pink.copy(alpha = 0.1f + 0.3f * hold * glow), Color.Transparent),
                    center = mid, radius = r), r, mid)
                // A null or unknown holder gets no flame.
                posOf(s.holder)?.let { p ->
                    // The flame only blooms once the bomb has landed.
                    if (now.value >= s.holdSince) drawCircle(Brush.radialGradient(
                        listOf(SolvetixColors.orange.copy(alpha = 0.55f + 0.25f * glow), Color.Transparent),
                        center = p, radius = 150f.dp.toPx()), 150f.dp.toPx(), p)
                }
            }
        }
    })
    Canvas(Modifier.fillMaxSize(), remember<DrawScope.() -> Unit>(now, boom, seatIndex, n, mid, pw, ph, s, motion) {
        {
            val t = (now.value % 100_000) / 1000f
            if (boom) {
                // With motion off the burst is frozen at 0.56 s, so a still frame of the explosion
                // still shows.
                burst(posOf(s.holder) ?: mid, if (motion) (now.value - s.at) / 1000f else 0.56f,
                    size.minDimension * 0.55f, FIRE, n = 120)
            } else {
                // The bomb rests 64 dp right of and 48 dp above the holder's seat.
                val rest = restAt(s.holder)
                // Fresh from a pass, the bomb arcs over from the previous holder; otherwise it
                // bobs gently at rest.
                val thrown = if (motion)
                    ((now.value - (s.holdSince - 550L)).toFloat() / 550L).coerceIn(0f, 1f) else 1f
                // The arc runs over the 550 ms that end at holdSince, so it lands just as the
                // flame appears. Without a previous holder there is no arc.
                val from = s.from?.let { restAt(it) }
                // Smoothstep eases the horizontal travel. At thrown 0.5, e is 0.5 and the sine
                // lift peaks at 150 dp above the straight path.
                val heldAt = (thrown * thrown * (3 - 2 * thrown)).let { e ->     // smoothstep
                    if (from != null && thrown < 1f) Offset(
                        from.x + (rest.x - from.x) * e,
                        from.y + (rest.y - from.y) * e - sin(thrown * PI).toFloat() * 150f.dp.toPx(),
                    ) else rest + Offset(0f, sin(t * 9f) * 3f.dp.toPx())
                }
                // In flight the bomb turns 540° (one and a half spins). At rest it rocks ±5° in
                // step with the bob.
                bomb(heldAt, 36f.dp.toPx(), t,
                    spin = if (from != null && thrown < 1f) thrown * 540f else sin(t * 9f) * 5f)
            }
        }
    })

    // Players around the circle.
    s.seats.forEachIndexed { idx, seat ->
        key(seat.player.id) {
            // Once the bomb goes off, no plate counts as holding.
            val holding = !boom && seat.player.id == s.holder
            val lift by animateFloatAsState(
                if (holding) 1.14f else 1f,
                spring(dampingRatio = 0.45f), label = "lift",
            )
            // With motion off the plate snaps straight to its held scale.
            Column(
                Modifier
                    .offset {
                        // Shifting left by 150 dp, half the 300 dp plate width, centres the plate
                        // on its seat. The upward shift shrinks with the smaller faces used above
                        // seven seats.
                        val pos = seatAt(idx)
                        IntOffset(
                            (pos.x - 150f.dp.toPx()).toInt(),
                            (pos.y - (if (n <= 7) 80 else 70).dp.toPx()).toInt(),
                        )
                    }
                    .width(300.dp)
                    .graphicsLayer {
                        // Reading lift only when motion is on keeps the spring from showing.
                        // Otherwise the scale jumps straight to its target.
                        val v = if (motion) lift else if (holding) 1.14f else 1f
                        scaleX = v; scaleY = v
                        alpha = if (seat.charred) 0.65f else 1f
                    }
                    .plate()
                    .padding(horizontal = 18.dp, vertical = 10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(contentAlignment = Alignment.Center) {
                    ToyFace(seat.player, size = if (n <= 7) 96.dp else 76.dp)
                    if (seat.charred) {
                        Canvas(Modifier.size(64.dp)) {      // scorch mark over a charred player
                            // Ten rays alternate orange and yellow, running from 26% to 48% of the
                            // mark's size.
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
                            // This dark disc covers the inner ends of the rays.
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
                        seat.player.name, fontWeight = FontWeight.Bold, color = partyInk,
                        minSize = 32.sp, maxSize = 40.sp, maxLines = 1, modifier = Modifier.weight(1f),
                    )
                    FitText(
                        "${seat.score}", fontWeight = FontWeight.ExtraBold, color = partyInk,
                        minSize = 32.sp, maxSize = 40.sp, maxLines = 1, textAlign = TextAlign.End,
                        modifier = Modifier.width(76.dp),
                    )
                }
            }
        }
    }

    // The middle: the pressure counter (or the boom).
    if (flyingDelegate.value) return
    // This is never shown while flyingDelegate is true.
    Column(
        Modifier.align(Alignment.Center).width(460.dp).plate().padding(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Pill("bomb ${s.bomb} of ${s.bombs}")
        // A holder missing from byId is shown as "someone".
        val holderName = byId[s.holder]?.player?.name ?: "someone"
        if (boom) {
            StickerText("boom.", fontSize = 64.sp, modifier = Modifier.fillMaxWidth())
            FitText(
                holderName, color = partyInk, fontFamily = LocalDisplay.current,
                minSize = 40.sp, maxSize = 50.sp, maxLines = 1,
            )
            FitText(
                "lost half their points", color = partyInk.copy(alpha = 0.7f),
                fontWeight = FontWeight.SemiBold, minSize = 32.sp, maxSize = 40.sp, maxLines = 1,
            )
        } else {
            // One point per 100 ms the bomb has been held.
            val hold by remember(s.holdSince) {
                // During the 550 ms throw now is before holdSince, so the count is held at 0. For
                // example, 2,350 ms of holding shows +23. Keying on holdSince rebuilds the counter
                // on every pass.
                derivedStateOf { ((now.value - s.holdSince) / 100).toInt().coerceAtLeast(0) }
            }
            Text(
                "+$hold", color = partyInk,
                fontSize = 96.sp, fontWeight = FontWeight.ExtraBold,
                lineHeight = 120.sp, letterSpacing = (-0.04).em,
            )
            FitText(
                "$holderName is holding it.", color = partyInk,
                fontFamily = LocalDisplay.current, minSize = 40.sp, maxSize = 50.sp, maxLines = 1,
            )
        }
    }
}
