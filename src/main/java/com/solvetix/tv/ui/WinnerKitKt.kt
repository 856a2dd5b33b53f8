/*
 * Draws the winner and award screens: a hero stage with a podium, pulsing rings and a springy face
 * drop-in, a glass message card, and an award card that flies from centre stage into a slot of an
 * awards strip. WinnerHero reads its age lambda while drawing and inside graphicsLayer, so its
 * motion follows elapsed milliseconds rather than Compose animation values. For the docking award,
 * the composable gathers its inputs: the face-sheet crop, whether an uploaded avatar is usable,
 * and the initial. drawWithCache then precomputes 301 poses of text layouts and paths once per
 * cache build, and drawDockPose draws from them with the age lambda. Text is fitted to one line by
 * scaling down with bisection, or ellipsized if even the smallest scale is too wide.
 */
package com.solvetix.tv.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.solvetix.tv.state.Player
import kotlin.math.cos
import kotlin.math.sin
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import android.graphics.Picture
import android.graphics.Rect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import android.graphics.BitmapFactory
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.tv.material3.LocalTextStyle

/**
 * The winner stage: a glowing podium lit in the winner's color. Once the result has
 * landed, rings pulse out around it and the winner's face drops in with a springy
 * settle next to a 1st-place medallion. Before that, a teaser line shows instead.
 */
@Composable
fun WinnerHero(
    player: Player?,
    landed: Boolean,
    age: () -> Long,
    modifier: Modifier = Modifier,
) {
    BoxWithConstraints(modifier, contentAlignment = Alignment.Center) {
        // The face is capped at 520dp, the width and 94% of the height; e.g. an 800×400dp box
        // gives min(520, 800, 376) = 376dp.
        val heroSize = minOf(520.dp, maxWidth, maxHeight * 0.94f)
        val density = LocalDensity.current
        val wPx = with(density) { maxWidth.toPx() }
        val hPx = with(density) { maxHeight.toPx() }
        val cx = wPx / 2f
        // The glow centre sits at 46% of the height, and base is the static ring radius at 36% of
        // the shorter side; e.g. 1920×1080 px gives 388.8 px.
        val bodyCy = hPx * 0.46f
        val base = minOf(wPx, hPx) * 0.36f

        val faceCol = if (player != null) winnerColor(player) else SolvetixColors.pink
        // Keyed on colour and size so the brush is rebuilt only when those change; it fades to
        // transparent at 1.3×base, the same radius the glow disc is drawn with.
        val winnerBgBrush = remember(faceCol, wPx, hPx) {
            Brush.radialGradient(
                listOf(faceCol.copy(alpha = 0.18f), Color.Transparent),
                Offset(cx, bodyCy), base * 1.3f,
            )
        }
        // The wash spans exactly the podium oval's band, from 94% to 100.5% of the height,
        // matching stageC and stageD below.
        val podiumTopBrush = remember(faceCol, hPx) {
            Brush.verticalGradient(
                listOf(faceCol, SolvetixColors.bgPanel),
                startY = hPx * 0.94f, endY = hPx * (0.94f + 0.065f),
            )
        }
        // Strokes are converted from dp once per density rather than on every frame.
        val ringRunStroke = remember(density) { Stroke(with(density) { 5.dp.toPx() }) }
        val ringGoldStroke = remember(density) { Stroke(with(density) { 3.dp.toPx() }) }
        val ringShockStroke = remember(density) { Stroke(with(density) { 2.dp.toPx() }) }

        Canvas(Modifier.fillMaxSize()) {
            drawCircle(winnerBgBrush, base * 1.3f, Offset(cx, bodyCy))
            drawCircle(faceCol.copy(alpha = 0.3f), base, Offset(cx, bodyCy), style = ringRunStroke)

            // Once the result has landed, three staggered rings pulse out from the
            // center and across the podium.
            if (landed) {
                for (g in 0 until 3) {
                    // Ring g starts 1.6 s after ring g−1, a third of the 4.8 s period, so once all
                    // three run they are evenly spaced; at age 2000 ms ring 0 has gt 2000, ring 1
                    // has 400 and ring 2 is skipped at −1200.
                    val gt = age() - g * 1600L          // staggered ring start
                    if (gt < 0L) continue
                    val gk = (gt % 4800L) / 4800f        // each ring re-pulses every 4.8s
                    // sin(π·gk) is 0 at both ends of a cycle and 1 midway, so each ring fades in
                    // and out instead of popping; at gk ≈ 0.417 it is about 0.966, giving alpha ≈
                    // 0.21.
                    val envGk = sin(kotlin.math.PI.toFloat() * gk)
                    val ringCol = faceCol.copy(alpha = 0.22f * envGk)
                    // The circle grows from 0.80×base to 1.42×base. The podium oval moves left by
                    // 0.08 of the width while widening by 0.16, so its centre stays at half the
                    // width; it also rises 12dp and grows from 32 to 60dp tall.
                    drawCircle(
                        ringCol, base * (0.80f + 0.62f * gk), Offset(cx, bodyCy),
                        style = ringShockStroke,
                    )
                    // Ellipse flattened onto the podium so the rings read as lying on
                    // the stage.
                    drawOval(
                        ringCol,
                        topLeft = Offset(
                            size.width * (0.13f - 0.08f * gk),
                            size.height * 0.94f - 12.dp.toPx() * gk,
                        ),
                        size = Size(size.width * (0.74f + 0.16f * gk),
                            (32.dp.toPx() + 28.dp.toPx() * gk)),
                        style = ringGoldStroke,
                    )
                }
            }

            // The stage oval spans 13% to 87% of the width at 94% of the height. The dark slab,
            // then the wash, then the outline must be drawn in this order so that the outline ends
            // up on top.
            val stageC = Offset(size.width * 0.13f, size.height * 0.94f)
            val stageD = Size(size.width * 0.74f, size.height * 0.065f)
            drawOval(Color(0xFF090515), topLeft = stageC + Offset(0f, 12.dp.toPx()), size = stageD) // dark slab = depth
            drawOval(podiumTopBrush, topLeft = stageC, size = stageD)                                // vertical wash
            drawOval(faceCol.copy(alpha = 0.8f), topLeft = stageC, size = stageD, style = ringGoldStroke)
        }

        // A landed result with a null player still shows the teaser.
        if (landed && player != null) {
            WinnerFace(
                player,
                heroSize,
                Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = maxHeight * 0.06f)
                    .graphicsLayer {
                        // Drops in from above and settles with a damped springy
                        // overshoot in scale.
                        val tAlive = age().coerceAtLeast(0L)
                        // The clamp keeps a negative age from feeding the exponentials with
                        // negative time and pushing them above 1.
                        val tS = tAlive / 1000f
                        // Scale starts at 1 − 0.25 = 0.75 and rings towards 1 at 14 rad/s with
                        // decay rate 7; at 0.5 s it is about 0.994.
                        val settle = 1f - kotlin.math.exp(-7f * tS) * 0.25f * cos(14f * tS)
                        scaleX = settle
                        scaleY = settle
                        // The offset is in pixels, starting 160 px above and decaying at rate 10,
                        // faster than the scale wobble; at 0.5 s it is about −1.1 px.
                        translationY = -160f * kotlin.math.exp(-10f * tS)
                    },
                true,
            )

            // The medallion is sized min(94dp, 23% of heroSize); e.g. a 376dp hero gives about
            // 86.5dp.
            WinnerMedallion(
                "1st", SolvetixColors.yellow,
                Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = maxWidth * 0.10f, bottom = maxHeight * 0.16f)
                    .size(minOf(94.dp, heroSize * 0.23f)),
            )
        } else {
            // No result yet: a teaser line.
            WinnerText(
                "wait for it.",
                Modifier.fillMaxWidth(),
                48,
                SolvetixColors.onBgDim,
                true,
            )
        }
    }
}

/**
 * Glass card with a violet edge stripe, a label and a message, plus an optional content slot kept
 * square at its right.
 */
@Composable
fun WinnerMomentCard(
    label: String,
    text: String,
    modifier: Modifier = Modifier,
    content: (@Composable BoxScope.() -> Unit)? = null,
) {
    val violet = SolvetixColors.violet
    // The stripe is 6dp wide with a corner radius of half its width, so both of its ends are fully
    // rounded.
    val stripe = 6.dp
    // drawBehind comes before the padding added in each branch, so the stripe covers the whole
    // card height, including the padding.
    val glass = modifier
        .winnerGlass(violet)
        .drawBehind {
            // Coloured stripe along the left edge of the card.
            drawRoundRect(violet, size = Size(stripe.toPx(), size.height), cornerRadius = CornerRadius(stripe.toPx() / 2))
        }
    if (content != null) {
        // Card with the message and a content slot to its right, vertically centered.
        Row(
            modifier = glass.padding(start = 20.dp, end = 8.dp, top = 6.dp, bottom = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text column all the width left over after the square slot.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start) {
                WinnerText(label, Modifier.fillMaxWidth(), 28, violet)
                // An empty message is skipped only in this branch; the branch without content
                // always draws the text line.
                if (text.isNotEmpty()) {
                    WinnerText(text, Modifier.fillMaxWidth(), 36)
                }
            }
            // Content slot: fills the row's height at a 1:1 aspect ratio.
            Box(Modifier.fillMaxHeight().aspectRatio(1f), contentAlignment = Alignment.TopStart) {
                // The slot's width equals the row height, which comes from the text column and the
                // padding.
                content()
            }
        }
    } else {
        // Without a slot the card uses 12dp vertical padding instead of 6dp.
        Column(modifier = glass.padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            WinnerText(label, Modifier.fillMaxWidth(), 28, violet)
            WinnerText(text, Modifier.fillMaxWidth(), 36)
        }
    }
}

// Records the content into the picture once; later frames leave the cached picture as it is.
private fun winnerDockingAwardLambda100Lambda81Lambda80(
    picture: Picture,
    state: MutableState<Boolean>,
    scope: ContentDrawScope
) {
    // Once the flag is true this node draws nothing at all, so the face is only ever seen through
    // the recorded picture.
    if (!state.value) {
        // The node's own canvas must be put back before endRecording, or later drawing in this
        // pass would go to a finished recording.
        val previousCanvas = scope.drawContext.canvas
        // The picture is sized to the node, truncated to whole pixels.
        scope.drawContext.canvas = androidx.compose.ui.graphics.Canvas(picture.beginRecording(
            scope.size.width.toInt(),
            scope.size.height.toInt()
        ))
        scope.drawContent()
        scope.drawContext.canvas = previousCanvas
        picture.endRecording()
        // The flag is a MutableState shared with the card drawing, which receives it as well.
        state.value = true
    }
}
/**
 * Converts a dp count at the cache scope's density; e.g. 28 at density 2 gives 56 px.
 */
internal fun px(scope: CacheDrawScope, value: Float): Float {
    return scope.run { value.dp.toPx() }
}
/**
 * Snaps to whole pixels; e.g. at density 1.5, 5dp is 7.5 px and becomes 8.
 */
internal fun rounded(
    scope: CacheDrawScope,
    value: Float
): Float = px(scope, value).roundToInt().toFloat()
/**
 Measures the text on one line at its designed size. If that overflows, the
 largest scale down to [minimumScale] that fits is found by bisection; if even
 [minimumScale] overflows, the text is ellipsized at that scale. The returned
 shift moves the fitted line towards the designed line's baseline. */
private fun winnerDockingAwardLambda100Lambda99Lambda98FitStyle(
    measurer: TextMeasurer,
    text: String,
    style: TextStyle,
    maxWidthPx: Int,
    minimumScale: Float,
    allowForcedSubpixel: Boolean
): DockText {
    // A negative width is treated as zero.
    val boundedMaxWidthPx = maxWidthPx.coerceAtLeast(0)
    // A fixed width makes the layout exactly as wide as the slot, so centred text centres across
    // the whole slot; otherwise the layout shrinks to the text.
    val constraints = if (allowForcedSubpixel) {
        Constraints.fixedWidth(boundedMaxWidthPx)
    } else {
        Constraints(maxWidth = boundedMaxWidthPx)
    }
    val designed = winnerDockingAwardLambda100Lambda99Lambda98FitStyleAt(
        measurer = measurer,
        text = text,
        style = style,
        constraints = constraints,
        scale = 1f
    )
    // Text that fits at full size is returned unscaled with no shift.
    if (!designed.hasVisualOverflow) {
        return DockText(designed, designed.size.height.toFloat(), 0f)
    }

    // A smaller font has a higher first baseline, and the shift is the drop that puts it back;
    // e.g. baselines 70 and 40 with heights 92 and 53 give 30, inside the clamp range 0..39.
    val baselineShift: Float
    // Bisection runs only if the smallest scale fits. When minimumScale is 1, the full-size test
    // has already failed, so the text goes straight to the ellipsis branch.
    val fitted = if (!winnerDockingAwardLambda100Lambda99Lambda98FitStyleAt(
            measurer = measurer,
            text = text,
            style = style,
            constraints = constraints,
            scale = minimumScale
        ).hasVisualOverflow
    ) {
        // Invariant: lowScale overflows and highScale fits. Six halvings narrow the gap to (1 −
        // min)/64; e.g. min 1/3 leaves about 0.0104.
        var lowScale = 1f
        var highScale = minimumScale
        repeat(6) {
            val scale = (lowScale + highScale) / 2f
            val fits = !winnerDockingAwardLambda100Lambda99Lambda98FitStyleAt(
                measurer = measurer,
                text = text,
                style = style,
                constraints = constraints,
                scale = scale
            ).hasVisualOverflow
            if (fits) highScale = scale else lowScale = scale
        }
        // The text is measured again at highScale, the largest scale known to fit.
        winnerDockingAwardLambda100Lambda99Lambda98FitStyleAt(
            measurer = measurer,
            text = text,
            style = style,
            constraints = constraints,
            scale = highScale
        )
    } else {
        // Even the smallest scale overflows: cut the single line with an ellipsis.
        measurer.measure(
            text = text,
            style = winnerDockingAwardLambda100Lambda99Lambda98FitStyleScaled(style, minimumScale),
            overflow = TextOverflow.Ellipsis,
            softWrap = true,
            maxLines = 1,
            constraints = constraints
        )
    }

    // Limited to the height freed by scaling down.
    baselineShift = (designed.firstBaseline - fitted.firstBaseline).coerceIn(
        0f,
        (designed.size.height - fitted.size.height).coerceAtLeast(0).toFloat()
    )
    // The designed height is returned in every case, so a fitted or ellipsized line still reports
    // the full-size line height.
    return DockText(fitted, designed.size.height.toFloat(), baselineShift)
}
/**
 * Scale 1 returns the same style. Only sp values are multiplied, because em line height and letter
 * spacing already follow the font size; e.g. 84sp at 0.5 becomes 42sp and a 92.4sp line height
 * becomes 46.2sp.
 */
private fun winnerDockingAwardLambda100Lambda99Lambda98FitStyleScaled(style: TextStyle, scale: Float): TextStyle = if (scale == 1f) {
    style
} else {
    style.copy(
        fontSize = style.fontSize * scale,
        lineHeight = if (style.lineHeight.isSp) style.lineHeight * scale else style.lineHeight,
        letterSpacing = if (style.letterSpacing.isSp) {
            style.letterSpacing * scale
        } else {
            style.letterSpacing
        }
    )
}
/**
 * One unwrapped, clipped line, so text wider than the constraints shows up as hasVisualOverflow
 * instead of wrapping.
 */
private fun winnerDockingAwardLambda100Lambda99Lambda98FitStyleAt(
    measurer: TextMeasurer,
    text: String,
    style: TextStyle,
    constraints: Constraints,
    scale: Float
): TextLayoutResult = measurer.measure(
    text = text,
    style = winnerDockingAwardLambda100Lambda99Lambda98FitStyleScaled(style, scale),
    overflow = TextOverflow.Clip,
    softWrap = false,
    maxLines = 1,
    constraints = constraints
)
/**
 * size is the font size in sp, with a line height of 1.1×size. The minimum scale keeps text at
 * 28sp or more: size 84 gives 1/3, while 28 or less gives 1, so such text is only ever ellipsized.
 */
private fun winnerDockingAwardLambda100Lambda99Lambda98Fit(
    style: TextStyle,
    measurer: TextMeasurer,
    text: String,
    size: Int,
    maxWidthPx: Int,
    centered: Boolean
): DockText {
    val lineHeightSp = size.sp
    val lineHeightPx = size.toFloat()
    return winnerDockingAwardLambda100Lambda99Lambda98FitStyle(
        measurer = measurer,
        text = text,
        style = style.merge(
            TextStyle(
                fontSize = lineHeightSp,
                textAlign = if (centered) TextAlign.Center else TextAlign.Start,
                lineHeight = (lineHeightPx * 1.1f).sp
            )
        ),
        maxWidthPx = maxWidthPx,
        minimumScale = (28f / lineHeightPx).coerceAtMost(1f),
        allowForcedSubpixel = true
    )
}
/**
 Precomputes the card layout for 301 steps of the docking animation, from the
 large card (progress 0) to its slot in the awards strip (progress 1). */
private fun winnerDockingAwardLambda100Lambda99Lambda98(
    columnCount: Int,
    award: NightAward,
    columnIndex: Int,
    flight: Pair<ImageBitmap, Rect>?,
    hideRank: Boolean,
    rankText: String,
    rankStyle: TextStyle,
    accent: Color,
    cardStyle: TextStyle,
    measurer: TextMeasurer,
    onDraw: () -> Long,
    state: MutableState<Boolean>,
    picture: Picture,
    scope: CacheDrawScope
): DrawResult {
    // Every cache build creates all 301 poses, each with three or four text fits, so the per-frame
    // drawing only has to choose a pose.
    val poses = Array(301) { step ->
        val progress = step / 300f
        // Slot width in dp; e.g. a 960dp-wide screen with 4 columns gives (960 − 120 − 48) / 4 =
        // 198dp.
        val slotWidthDp = (scope.size.width / scope.density - 120f - (columnCount - 1) * 16f) / columnCount
        // The width moves linearly from 1000dp at progress 0 to the slot width at progress 1;
        // height moves from 620dp to 180dp.
        val widthDp = (slotWidthDp - 1000f) * progress + 1000f
        val width = rounded(scope, widthDp)
        val height = rounded(scope, 620f - 440f * progress)
        val title = award.title
        val titlePadding = rounded(scope, 12f)
        // The title is fitted at 36 between 12dp paddings, centred.
        val titleText = winnerDockingAwardLambda100Lambda99Lambda98Fit(
            cardStyle, measurer, title, 36,
            (width - titlePadding * 2).toInt(), true
        )
        // The avatar grows from 20dp to 100dp.
        val avatarSize = rounded(scope, progress * 80f + 20f)
        // The name size shrinks from 84 to 34, is centred only in the first half, and leaves room
        // for the avatar plus 20dp.
        val nameText = winnerDockingAwardLambda100Lambda99Lambda98Fit(
            cardStyle, measurer, award.player.name, (84 - 50 * progress).roundToInt(),
            (width - avatarSize - rounded(scope, 20f)).toInt(),
            progress < 0.5f
        )
        // The full detail is used before halfway and the compact detail after, always at 28 within
        // 16dp paddings.
        val detailText = winnerDockingAwardLambda100Lambda99Lambda98Fit(
            cardStyle, measurer, if (progress < 0.5f) award.detail else award.compactDetail, 28,
            (width - rounded(scope, 16f) * 2).toInt(), true
        )
        val cardPath = Path().apply {
            addRoundRect(
                RoundRect(
                    0f, 0f, width, height,
                    CornerRadius(px(scope, 28f))
                )
            )
        }
        // x goes from 460dp to index×(slot + 16) + 80; e.g. with a 198dp slot, index 1 ends at
        // 294dp.
        val x = rounded(
            scope,
            ((slotWidthDp + 16f) * columnIndex + 80f - 460f) * progress + 460f
        )
        // y goes from 160dp to the screen height in dp minus 456; e.g. 540dp ends at 84dp.
        val y = rounded(
            scope,
            (scope.size.height / scope.density - 456f) * progress + 160f
        )
        // The badge shrinks from 420dp to 70dp.
        val badgeSizeDp = 420f - 350f * progress
        val badgeSize = rounded(scope, badgeSizeDp)
        // At the start the inset centres the badge in the card, (1000 − 420)/2 = 290dp; it blends
        // to 12dp at the end.
        val badgeInset = rounded(
            scope,
            (widthDp - badgeSizeDp) / 2 * (1f - progress) + 12f * progress
        )
        // The caption offset eases from 54dp to 50dp.
        val captionOffset = rounded(scope, 54f - progress * 4f)
        // The rank text is laid out only when neither a face crop nor a recorded avatar fills the
        // badge. Its font is 0.46×badge, e.g. 193.2sp at 420dp, with a minimum scale of 0.6 and no
        // fixed width.
        val rankLayout = if (flight == null && !hideRank) {
            winnerDockingAwardLambda100Lambda99Lambda98FitStyle(
                measurer, rankText,
                rankStyle.merge(TextStyle(fontSize = (0.46f * badgeSizeDp).sp, fontWeight = FontWeight.Black)),
                rounded(scope, badgeSizeDp).toInt(), 0.6f,
                false
            )
        } else {
            null
        }
        // The badge oval is inset 5dp on each side within the rounded badge square.
        val badgePath = Path().apply {
            addOval(
                androidx.compose.ui.geometry.Rect(
                    px(scope, 5f),
                    px(scope, 5f),
                    rounded(scope, badgeSizeDp)
                        - px(scope, 5f),
                    rounded(scope, badgeSizeDp)
                        - px(scope, 5f)
                )
            )
        }
        // The sheen fades from 7% white at the card top to transparent at its bottom.
        val sheen = Brush.verticalGradient(
            listOf(Color.White.copy(alpha = 0.07f), Color.Transparent),
            endY = height
        )
        DockPose(
            x, y, width, height, badgeSize, badgeInset, captionOffset, avatarSize,
            titleText, nameText, detailText, rankLayout, cardPath, badgePath, sheen
        )
    }
    // These values do not depend on progress, so they are built once per cache build.
    val cornerRadius = CornerRadius(px(scope, 28f))
    val hairline = Stroke(width = px(scope, 1f))
    val accentStroke = Stroke(width = px(scope, 3f))
    // The panel colour is the base blended 7% towards the accent, at 92% opacity.
    val panelColor = lerp(Color(0xFF1B1533), accent, 0.07f).copy(alpha = 0.92f)
    // The crop Rect becomes an integer offset and size; both are null without a face sheet.
    val flightOffset = flight?.second?.let { IntOffset(it.left, it.top) }
    val flightSize = flight?.second?.let { IntSize(it.width(), it.height()) }
    // The draw block captures the pose array and the clock lambda and hands all drawing to
    // drawDockPose.
    return scope.onDrawBehind {
        drawDockPose(
            onDraw, poses, accent, panelColor, cornerRadius, hairline, flight, flightOffset, flightSize,
            hideRank, scope, state, accentStroke, picture
        )
    }
}

/**
 * One award's stage over the whole screen: the card stands large in the middle, then docks into
 * slot [index] of the [count]-wide awards strip (see [drawDockPose] for the timing). The face is
 * the built-in face sheet crop, an uploaded avatar recorded once into a picture, or the initial.
 */
@Composable
fun WinnerDockingAward(
    award: NightAward,
    index: Int,
    count: Int,
    age: () -> Long,
    modifier: Modifier,
) {
    val measurer = rememberTextMeasurer()
    // Turning off font padding makes measured heights and baselines follow the font metrics alone.
    val cardStyle = LocalTextStyle.current.merge(
        TextStyle(
            fontWeight = FontWeight.ExtraBold,
            fontFamily = LocalDisplay.current,
            platformStyle = PlatformTextStyle(includeFontPadding = false),
        )
    )
    // The first code point, so a surrogate pair stays whole; an empty name shows "?".
    val initial = remember(award.player.name) {
        // e.g. "zoë" gives "Z", and an empty name gives "?".
        award.player.name.ifEmpty { "?" }.let { String(Character.toChars(it.codePointAt(0))).uppercase() }
    }
    val accent = winnerColor(award.player)
    val assets = LocalContext.current.assets
    // Built-in faces are only used for players without an uploaded avatar.
    val faceId = award.player.faceId?.takeIf { it in 0..23 && award.player.avatarUrl == null }
    // Face sheet plus the bounds of its visible pixels inside the first cell.
    val flight = remember(assets, faceId) {
        // e.g. faceId 7 opens "cast/h07.webp". Any exception while opening, decoding or scanning
        // yields null, so the card falls back.
        faceId?.let { id ->
            runCatching {
                val bmp = assets.open("cast/h${id.toString().padStart(2, '0')}.webp").use { BitmapFactory.decodeStream(it) }
                // The sheet is treated as three cells across; only the top-left cell×cell square
                // is scanned.
                val cell = bmp.width / 3
                var minX = cell; var maxX = -1; var minY = cell; var maxY = -1
                // This takes cell² getPixel calls, which remember limits to once per asset manager
                // and face.
                for (y in 0 until cell) for (x in 0 until cell) if (android.graphics.Color.alpha(bmp.getPixel(x, y)) > 0) {
                    if (x < minX) minX = x
                    if (x > maxX) maxX = x
                    if (y < minY) minY = y
                    if (y > maxY) maxY = y
                }
                // Right and bottom are exclusive; e.g. visible columns 10..89 give left 10 and
                // right 90.
                Pair(bmp.asImageBitmap(), Rect(minX.coerceAtMost(cell - 1), minY.coerceAtMost(cell - 1), (maxX + 1).coerceAtLeast(minX + 1), (maxY + 1).coerceAtLeast(minY + 1)))
            }.getOrNull()
        }
    }
    val avatars = LocalAvatars.current
    // Collecting the version makes the avatar-keyed remembers below recompute whenever the avatar
    // store changes.
    val avatarVersion by avatars.version.collectAsState()
    // An uploaded avatar of 1..512 px a side is recorded and drawn instead of the initial.
    val hideRank = remember(award.player, avatarVersion) {
        // Stored avatar bytes are looked up only for players with an avatar URL.
        val data = if (award.player.avatarUrl != null) avatars.get(award.player.id) else null
        data != null && run {
            // A bounds-only decode reads just the size; a failed decode leaves outWidth at −1, so
            // the result is false.
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(data, 0, data.size, opts)
            opts.outWidth in 1..512 && opts.outHeight in 1..512
        }
    }
    // The picture and the flag use the same keys as hideRank, so a new avatar version gets a fresh
    // picture and is recorded again.
    val picture = remember(award.player, avatarVersion) { Picture() }
    val recorded = remember(award.player, avatarVersion) { mutableStateOf(false) }
    Box(modifier, contentAlignment = Alignment.TopStart) {
        // flight needs a null avatar URL while hideRank needs a non-null one, so the two never
        // hold together; the recorder runs exactly when hideRank is true.
        if (flight == null && hideRank) {
            // Laid out at the large card's 420 dp face size, recorded, never shown directly.
            WinnerFace(award.player, 420.dp, Modifier.drawWithContent {
                // This runs in the draw phase, which records the face into the picture on the
                // first pass only.
                winnerDockingAwardLambda100Lambda81Lambda80(picture, recorded, this)
            })
        }
        // The initial is passed as the rank text and cardStyle as the rank style; the poses are
        // rebuilt whenever the cache is invalidated.
        Box(Modifier.fillMaxSize().drawWithCache {
            winnerDockingAwardLambda100Lambda99Lambda98(
                count, award, index, flight, hideRank, initial, cardStyle, accent, cardStyle,
                measurer, age, recorded, picture, this,
            )
        })
    }
}
