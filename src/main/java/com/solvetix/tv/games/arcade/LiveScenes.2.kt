package com.solvetix.tv.games.arcade

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvetix.tv.games.arcade.party.PartySky
import com.solvetix.tv.games.arcade.party.PartyStage
import com.solvetix.tv.games.arcade.party.Pill
import com.solvetix.tv.games.arcade.party.StickerText
import com.solvetix.tv.ui.SolvetixColors
import kotlin.math.sin

@Composable
fun SceneStage(scene: Scene) {
    // Party draws its own stage and returns here, so the later Party branches only keep each
    // `when` exhaustive.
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
    val label =
        when (scene) {
            is Scene.Nerve -> "hold ur nerve"
            is Scene.Unique -> "lonely number"
            is Scene.Potato -> "hot potato"
            is Scene.Missing -> "who left"
            is Scene.Party -> return
        }
    Box(Modifier.fillMaxSize()) {
        // requiredSize holds the sky at 1920x1080 dp whatever size the parent offers.
        PartySky(Modifier.requiredSize(1920.dp, 1080.dp)) { }
        Column(Modifier.fillMaxSize()) {
            Pill(caption.ifBlank { "thumb olympics" })
            Spacer(Modifier.height(8.dp))
            StickerText(label, 80.sp, Modifier.fillMaxWidth())
            Spacer(Modifier.height(16.dp))
            // weight gives the stage all height left under the header, and clipToBounds keeps its
            // drawing inside that area.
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

private fun palette(index: Int): Color = SolvetixColors.playerPalette[index % SolvetixColors.playerPalette.size]

private fun hash(i: Int): Float {
    // Keeps the fractional part of a scaled sine, giving a value in [0, 1) that is the same for a
    // given index on every call.
    val x = sin(i * 12.9898) * 43758.5453
    return (x - kotlin.math.floor(x)).toFloat()
}

/** lime -> yellow -> orange -> pink as heat climbs. */
fun heatColor(h: Float): Color = when {
    h < 0.33f -> lerp(SolvetixColors.lime, SolvetixColors.yellow, h / 0.33f)
    // Each band maps its third of h onto 0..1. For example, h = 0.5 gives (0.5 - 0.33) / 0.33 ≈
    // 0.52 between yellow and orange. The last band divides by 0.34 so h = 1 reaches pink exactly.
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
        // Ring offsets of ring/3 keep the three rings a third of a cycle apart. Speed runs from
        // 0.45 at heat 0 to 2.05 at heat 1, so a cycle shortens from about 2.2 to about 0.5 time
        // units.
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
    // Drawn over the body so the dark rim shades its edge.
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
