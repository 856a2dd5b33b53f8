package com.solvetix.tv.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Button
import androidx.tv.material3.Glow
import androidx.tv.material3.Text
import com.solvetix.tv.state.AvatarStore
import kotlinx.coroutines.delay
import kotlin.math.min
import kotlin.random.Random

/** Whether ambient motion is on; false turns off the focus breathing on keys. */
val LocalMotion = staticCompositionLocalOf { true }

/** The avatar store available to the UI tree. */
val LocalAvatars = staticCompositionLocalOf { AvatarStore() }

/** Standard TV overscan-safe margins for every full screen. */
val ScreenPadH = 80.dp
val ScreenPadV = 56.dp

/** Default keycap face color. */
val KeySlate = Color(0xFF34295C)

/** The app canvas: a deep background with soft radial glows behind the content.
 *  [top] and [bottom] tint the two main glows so each screen can carry its own
 *  accent. */
@Composable
fun Backdrop(modifier: Modifier = Modifier, top: Color = SolvetixColors.pink, bottom: Color = SolvetixColors.violet, content: @Composable BoxScope.() -> Unit) {
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(SolvetixColors.bgDeep)
            .drawBehind {
                // Centres may sit just outside the canvas, so only part of each glow shows.
                drawRadialGlow(top, alpha = .42f, x = .06f, y = -.05f, radius = .52f) // top-left glow
                drawRadialGlow(bottom, alpha = .46f, x = .96f, y = 1.05f, radius = .58f) // bottom-right glow
                drawRadialGlow(SolvetixColors.cyan, alpha = .16f, x = .78f, y = .02f, radius = .36f)
                drawRadialGlow(SolvetixColors.orange, alpha = .14f, x = .24f, y = 1.08f, radius = .38f)
            },
        content = content,
    )
}

/** A radial glow fading to transparent; position is given as fractions of the
 *  canvas size and the radius as a fraction of its width. */
private fun DrawScope.drawRadialGlow(color: Color, alpha: Float, x: Float, y: Float, radius: Float) {
    // Stops are full alpha at the centre, 35% partway out, and transparent at the radius. Radius
    // scales with width: 0.52 of a 1920px canvas is about 998px.
    drawRect(Brush.radialGradient(listOf(color.copy(alpha), color.copy(alpha * .35f), Color.Transparent), center = Offset(size.width * x, size.height * y), radius = size.width * radius))
}

/** A clipped panel filled with the surface brush, with a soft top sheen and a
 *  rim border. */
fun Modifier.panel(radius: Dp = SolvetixSurface.Radius): Modifier {
    val shape = RoundedCornerShape(radius)
    // Clip first so the fill and the sheen follow the rounded corners. The border is drawn last,
    // on top.
    return clip(shape)
        .background(SolvetixSurface.panelBrush)
        .drawBehind {
            // The sheen ends at 38% of the height, and the gradient clamps to transparent below
            // that.
            drawRect(Brush.verticalGradient(listOf(Color(0x1FFFFFFF), Color.Transparent), 0f, size.height * .38f))
        }
        .border(1.5.dp, SolvetixSurface.rimBrush, shape)
}

/**
 * The pressable keycap.
 *
 * Thin wrapper over tv.material3.Button, kept for its focus and click
 * handling: the Button's own glow, colors and border are neutralised so it
 * never draws over what [KeyFace] owns; [scale] is applied on focus.
 */
@Composable
fun KeyButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    face: Color = KeySlate, lip: Color = lerp(face, Color.Black, .55f),
    ring: Color = SolvetixColors.onBg,
    corner: Dp = 24.dp,
    depth: Dp = 7.dp, // height of the raised slab the face drops into on press
    scale: Float = 1.03f,
    contentAlignment: Alignment = Alignment.Center,
    content: @Composable BoxScope.() -> Unit,
) {
    // One source is shared so KeyFace sees the same focus and press state the Button reacts to.
    val source = remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    val pressed by source.collectIsPressedAsState()
    val shape = RoundedCornerShape(corner)
    val buttonShape = ButtonDefaults.shape(shape = shape)
    val buttonScale = ButtonDefaults.scale(focusedScale = scale)
    val colors = ButtonDefaults.colors(
        containerColor = Color.Transparent,
        contentColor = SolvetixColors.onBg,
        focusedContainerColor = Color.Transparent,
        focusedContentColor = SolvetixColors.onBg,
        pressedContainerColor = Color.Transparent,
        pressedContentColor = SolvetixColors.onBg,
    )
    // Borders pinned to None so the Button's focus ring never draws over KeyFace.
    val border = ButtonDefaults.border(
        border = Border.None,
        focusedBorder = Border.None,
        pressedBorder = Border.None,
    )
    Button(
        onClick = onClick,
        shape = buttonShape,
        scale = buttonScale,
        glow = ButtonDefaults.glow(Glow.None, Glow.None, Glow.None),
        colors = colors,
        border = border,
        contentPadding = PaddingValues(0.dp), // face manages its own space
        interactionSource = source,
        modifier = modifier,
    ) {
        KeyFace(
            modifier = Modifier.fillMaxSize(),
            face = face, lip = lip, ring = ring, corner = corner, depth = depth,
            focused = focused, pressed = pressed,
            contentAlignment = contentAlignment,
            content = content,
        )
    }
}

/** A key's one-line caption, centred, shrinking to fit the key. */
@Composable
fun KeyLabel(text: String, color: Color, bold: Boolean = false) {
    FitText(
        text, Modifier.fillMaxWidth().padding(horizontal = 16.dp), color, 30.sp,
        if (bold) FontWeight.ExtraBold else FontWeight.Bold, textAlign = TextAlign.Center, maxLines = 1,
    )
}

/**
 * The keycap drawing: a lip slab under a face that drops into it on press,
 * with a breathing highlight while focused.
 */
@Composable
fun KeyFace(
    modifier: Modifier, face: Color, lip: Color, ring: Color,
    corner: Dp, depth: Dp, focused: Boolean, pressed: Boolean,
    contentAlignment: Alignment = Alignment.Center,
    content: @Composable BoxScope.() -> Unit,
) {
    // On press the face sinks by the depth minus a 2dp sliver of lip.
    val dropPx = if (pressed) (depth - 2.dp).coerceAtLeast(0.dp) else 0.dp
    // Breathing highlight while focused, only when motion is enabled.
    val breath = if (focused && LocalMotion.current) {
        // Breath is only read inside drawBehind, so each frame of the animation redraws without
        // recomposing. It is null when not focused or when motion is off.
        rememberInfiniteTransition("focus").animateFloat(
            initialValue = 0f, targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(1_100, easing = FastOutSlowInEasing), RepeatMode.Reverse),
            label = "breath",
        )
    } else null

    // Padding keeps the content within the face area above the lip. The offset moves the content
    // down by the same drop as the drawn face.
    Box(
        modifier = modifier
            .drawBehind {
                val depthPx = depth.toPx()
                val dropYPx = dropPx.toPx()
                // The face takes the height minus the depth. The lip slab is drawn at the depth
                // offset so it shows below the face until it is pressed.
                val faceHeight = size.height - depthPx
                // The corner is capped at half the face height so short keys don't get overlapping
                // arcs. With 60dp height and 7dp depth, the face is 53dp and the 24dp corner stays
                // under 26.5dp.
                val radius = CornerRadius(min(corner.toPx(), faceHeight / 2))
                val topColor = if (focused) lerp(face, Color.White, 0.12f) else face
                val facePath = Size(size.width, faceHeight)

                // Shadowed lip under the face.
                drawRoundRect(lerp(lip, Color.Black, .55f), Offset(0f, depthPx), facePath, radius)
                val lipColor = if (focused) lerp(ring, Color.White, 0.2f) else lip
                // Inset 1dp each side so the shadow slab shows as a thin outline.
                drawRoundRect(
                    brush = Brush.verticalGradient(listOf(lipColor, lerp(lipColor, Color.Black, .35f))),
                    topLeft = Offset(1.dp.toPx(), depthPx),
                    size = Size(size.width - 2.dp.toPx(), faceHeight - 2.dp.toPx()),
                    cornerRadius = radius,
                )
                // The gradient bounds follow dropYPx, so the shading moves with the face when
                // pressed.
                drawRoundRect(
                    brush = Brush.verticalGradient(
                        listOf(lerp(topColor, Color.White, 0.10f), topColor, lerp(topColor, Color.Black, 0.16f)),
                        dropYPx,
                        dropYPx + faceHeight,
                    ),
                    topLeft = Offset(0f, dropYPx),
                    size = facePath,
                    cornerRadius = radius,
                )
                // Strokes are centred on the path, so both the offset and the size are reduced by
                // one stroke width to keep the rim inside the face.
                val rimWidth = 2.dp.toPx()
                drawRoundRect(
                    brush = Brush.verticalGradient(
                        listOf(Color.White.copy(0.55f), Color.White.copy(0.08f), Color.Black.copy(0.35f)),
                        dropYPx,
                        dropYPx + faceHeight,
                    ),
                    topLeft = Offset(rimWidth / 2f, dropYPx + rimWidth / 2f),
                    size = Size(size.width - rimWidth, faceHeight - rimWidth),
                    cornerRadius = radius,
                    style = Stroke(rimWidth),
                )
                // The inner hairline sits 5dp in, and its corner shrinks by the same inset to stay
                // concentric, floored at 0.
                val inset = 5.dp.toPx()
                drawRoundRect(
                    Color.White.copy(0.045f),
                    Offset(inset, dropYPx + inset),
                    Size(size.width - inset * 2, faceHeight - inset * 2),
                    CornerRadius((radius.x - inset).coerceAtLeast(0f)),
                    style = Stroke(1.dp.toPx()),
                )
                if (focused) {
                    // The highlight alpha runs from 0.12 to 0.28 with the breath. Without the
                    // animation it holds at 0.20.
                    drawRoundRect(
                        lerp(Color.White, ring, 0.35f).copy(alpha = 0.12f + (breath?.value ?: 0.5f) * 0.16f),
                        Offset(0f, dropYPx), Size(size.width, faceHeight), radius,
                    )
                }
            }
            .padding(bottom = depth)
            .offset(y = dropPx),
        contentAlignment = contentAlignment,
        content = content,
    )
}

/** The "solvetix?" wordmark: the first "o" is a drawn eye that glances around
 *  when [animateEyes] is on, and the "?" is tilted. The glance does not
 *  depend on [LocalMotion]. */
@Composable
fun Wordmark(fontSize: TextUnit, modifier: Modifier = Modifier, animateEyes: Boolean = true) {
    val style = TextStyle(
        color = SolvetixColors.pink, fontSize = fontSize,
        fontWeight = FontWeight.ExtraBold, letterSpacing = (-0.045).em,
    )
    Row(modifier, verticalAlignment = Alignment.Bottom) {
        Text("l", style = style)
        EyeballO(style, animateEyes)
        Text("lwut", style = style)
        Text(
            "?",
            Modifier
                .padding(start = 6.dp)
                // The pivot is a fraction of the glyph's bounds, so the tilt
                // follows any font size.
                .graphicsLayer {
                    rotationZ = 11f
                    // The pivot is given in fractions, so the tilt stays put when the font size
                    // changes.
                    transformOrigin = TransformOrigin(pivotFractionX = 0.4f, pivotFractionY = 0.75f)
                },
            style = style.copy(color = SolvetixColors.lime),
        )
    }
}

/** The "o" of the wordmark drawn as an eye: a light oval above the baseline
 *  with a dark pupil pointing in the [look] direction. */
@Composable
private fun EyeballO(style: TextStyle, animate: Boolean) {
    // Holds the first baseline from text layout so the draw pass can place the eye against it.
    val base = remember { mutableFloatStateOf(0f) }
    // Pupil direction; each axis is clamped to -1..1 when drawn.
    val look = remember { Animatable(Offset(0.55f, -0.15f), Offset.VectorConverter) }
    if (animate) {
        // Idle glance: every 1.8–4.4s, spring to a random direction.
        LaunchedEffect(Unit) {
            // A fixed seed gives the same glance sequence every time the eye enters composition.
            val rng = Random(7)
            while (true) {
                // nextLong(2600) is exclusive, so waits run from 1800 to 4399 ms.
                delay(1_800 + rng.nextLong(2_600))
                val target = Offset(
                    rng.nextFloat() * 1.6f - 0.8f,
                    rng.nextFloat() * 1.0f - 0.5f,
                )
                // animateTo suspends until the spring settles, so the next wait starts after the
                // glance ends. Turning animate off drops the effect and leaves the pupil where it
                // stopped.
                look.animateTo(target, spring(dampingRatio = 0.55f, stiffness = 220f))
            }
        }
    }
    Text(
        "o",
        Modifier.drawWithContent {
            drawContent()
            // The eye is centred 0.262 × font size above the first baseline, sized 0.31 × 0.37 of
            // it; at 100px that is 26.2px up and a 31×37px oval. Until onTextLayout reports the
            // baseline, base is 0.
            val c = Offset(size.width / 2f, base.floatValue - 0.262f * style.fontSize.toPx())
            val s = Size(0.31f * style.fontSize.toPx(), 0.37f * style.fontSize.toPx())
            drawOval(SolvetixColors.onBg, Offset(c.x - s.width / 2f, c.y - s.height / 2f), s)
            val pupil = style.fontSize.toPx() * 0.085f
            // Pupil travel per axis is the oval's half-size minus the pupil radius plus 5%, so at
            // full look the pupil stays inside the oval. At 100px: pupil 8.5, range about 6.6 ×
            // 9.6px.
            val range = Offset(s.width / 2f - pupil * 1.05f, s.height / 2f - pupil * 1.05f)
            val live = look.value
            drawCircle(
                SolvetixColors.bgDeep, pupil,
                Offset(
                    c.x + live.x.coerceIn(-1f, 1f) * range.x,
                    c.y + live.y.coerceIn(-1f, 1f) * range.y,
                ),
            )
        },
        style = style,
        onTextLayout = { base.floatValue = it.firstBaseline },
    )
}
