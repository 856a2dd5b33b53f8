package com.solvetix.tv.ui

import android.graphics.Picture
import android.graphics.Rect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

// Records the content into the picture once; later frames leave the cached picture as it is.
private fun winnerDockingAwardLambda100Lambda81Lambda80(
    picture: Picture,
    state: MutableState<Boolean>,
    scope: ContentDrawScope
) {
    if (!winnerDockingAwardLambda78(state)) {
        val previousCanvas = scope.drawContext.canvas
        scope.drawContext.canvas = androidx.compose.ui.graphics.Canvas(picture.beginRecording(
            scope.size.width.toInt(),
            scope.size.height.toInt()
        ))
        scope.drawContent()
        // The previous canvas is restored before the recording ends, so drawing after this call
        // reaches the screen rather than the picture.
        scope.drawContext.canvas = previousCanvas
        picture.endRecording()
        winnerDockingAwardLambda79(state, true)
    }
}
private fun winnerDockingAwardLambda100Lambda99Lambda98Px(scope: CacheDrawScope, value: Float): Float {
    return scope.run { value.dp.toPx() }
}
private fun winnerDockingAwardLambda100Lambda99Lambda98Rounded(
    scope: CacheDrawScope,
    value: Float
): Float = winnerDockingAwardLambda100Lambda99Lambda98Px(scope, value).roundToInt().toFloat()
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
    // Constraints rejects negative widths. The width passed in can drop below zero when padding
    // exceeds the card width.
    val boundedMaxWidthPx = maxWidthPx.coerceAtLeast(0)
    // fixedWidth makes the layout exactly as wide as the space, so centered text centers on the
    // whole width. Otherwise the layout may shrink to the text.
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
    if (!designed.hasVisualOverflow) {
        return DockText(designed, designed.size.height.toFloat(), 0f)
    }

    val baselineShift: Float
    val fitted = if (!winnerDockingAwardLambda100Lambda99Lambda98FitStyleAt(
            measurer = measurer,
            text = text,
            style = style,
            constraints = constraints,
            scale = minimumScale
        ).hasVisualOverflow
    ) {
        // Bisection keeps one rule: highScale always fits and lowScale always overflows. Six
        // halvings leave a gap of (1 - minimumScale) / 64, which is about 0.008 for minimumScale
        // 0.5.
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
        // This measures again at highScale, the last scale known to fit, because the loop keeps no
        // layout.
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
    // The designed height is reported even after shrinking, so the line keeps the same height at
    // any scale.
    return DockText(fitted, designed.size.height.toFloat(), baselineShift)
}
/**
 * Scale 1 returns the style itself. Only sp line height and letter spacing are scaled, since em
 * values already follow the font size.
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
private fun winnerDockingAwardLambda100Lambda99Lambda98Fit(
    style: TextStyle,
    measurer: TextMeasurer,
    text: String,
    size: Int,
    maxWidthPx: Int,
    centered: Boolean
): DockText {
    val lineHeightSp = size.sp
    // The size number is reused as a float here without density conversion, only for the line
    // height and the minimum scale.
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
    flight: Pair<*, Rect?>?,
    hideRank: Boolean,
    rankText: String,
    rankStyle: TextStyle,
    accent: Color,
    cardStyle: TextStyle,
    measurer: TextMeasurer,
    onDraw: () -> Unit,
    state: MutableState<Boolean>,
    picture: Picture,
    scope: CacheDrawScope
): DrawResult {
    // 301 steps give progress 0, 1/300, ..., 1, including both ends.
    val poses = Array(301) { step ->
        val progress = step / 300f
        // This is the slot width in dp: screen width less 120 dp of margin and 16 dp between
        // columns. A 960 dp screen with 4 columns gives (960 - 120 - 48) / 4 = 198 dp.
        val slotWidthDp = (scope.size.width / scope.density - 120f - (columnCount - 1) * 16f) / columnCount
        // Width runs linearly from 1000 dp at progress 0 to the slot width at progress 1.
        val widthDp = (slotWidthDp - 1000f) * progress + 1000f
        val width = winnerDockingAwardLambda100Lambda99Lambda98Rounded(scope, widthDp)
        // Height runs from 620 dp down to 180 dp.
        val height = winnerDockingAwardLambda100Lambda99Lambda98Rounded(scope, 620f - 440f * progress)
        val title = award.title
        val titlePadding = winnerDockingAwardLambda100Lambda99Lambda98Rounded(scope, 12f)
        val titleText = winnerDockingAwardLambda100Lambda99Lambda98Fit(
            cardStyle, measurer, title, 36,
            (width - titlePadding * 2).toInt(), true
        )
        val avatarSize = winnerDockingAwardLambda100Lambda99Lambda98Rounded(scope, progress * 80f + 20f)
        // The name shrinks from size 84 to 34 and stays centered only for the first half. The
        // detail swaps to compactDetail at the same point.
        val nameText = winnerDockingAwardLambda100Lambda99Lambda98Fit(
            cardStyle, measurer, award.player.name, (84 - 50 * progress).roundToInt(),
            (width - avatarSize - winnerDockingAwardLambda100Lambda99Lambda98Rounded(scope, 20f)).toInt(),
            progress < 0.5f
        )
        val detailText = winnerDockingAwardLambda100Lambda99Lambda98Fit(
            cardStyle, measurer, if (progress < 0.5f) award.detail else award.compactDetail, 28,
            (width - winnerDockingAwardLambda100Lambda99Lambda98Rounded(scope, 16f) * 2).toInt(), true
        )
        val cardPath = Path().apply {
            addRoundRect(
                RoundRect(
                    0f, 0f, width, height,
                    CornerRadius(winnerDockingAwardLambda100Lambda99Lambda98Px(scope, 28f))
                )
            )
        }
        // x runs from 460 dp to 80 dp plus one slot and gap for each column before this one.
        val x = winnerDockingAwardLambda100Lambda99Lambda98Rounded(
            scope,
            ((slotWidthDp + 16f) * columnIndex + 80f - 460f) * progress + 460f
        )
        // y runs from 160 dp to 296 dp above the bottom edge.
        val y = winnerDockingAwardLambda100Lambda99Lambda98Rounded(
            scope,
            (scope.size.height / scope.density - 456f) * progress + 160f
        )
        val badgeSizeDp = 420f - 350f * progress
        val badgeSize = winnerDockingAwardLambda100Lambda99Lambda98Rounded(scope, badgeSizeDp)
        // At progress 0 the badge is centered across the 1000 dp card, (1000 - 420) / 2 = 290 dp
        // in. At progress 1 it is 12 dp from the edge.
        val badgeInset = winnerDockingAwardLambda100Lambda99Lambda98Rounded(
            scope,
            (widthDp - badgeSizeDp) / 2 * (1f - progress) + 12f * progress
        )
        val captionOffset = winnerDockingAwardLambda100Lambda99Lambda98Rounded(scope, 54f - progress * 4f)
        // The rank is laid out only when there is no flight and the rank is not hidden. Its font
        // is 46% of the badge diameter and may shrink to 60% of that.
        val rankLayout = if (flight == null && !hideRank) {
            winnerDockingAwardLambda100Lambda99Lambda98FitStyle(
                measurer, rankText,
                rankStyle.merge(TextStyle(fontSize = (0.46f * badgeSizeDp).sp, fontWeight = FontWeight.Black)),
                winnerDockingAwardLambda100Lambda99Lambda98Rounded(scope, badgeSizeDp).toInt(), 0.6f,
                false
            )
        } else {
            null
        }
        // The oval is inset 5 dp on every side of the badge square.
        val badgePath = Path().apply {
            addOval(
                androidx.compose.ui.geometry.Rect(
                    winnerDockingAwardLambda100Lambda99Lambda98Px(scope, 5f),
                    winnerDockingAwardLambda100Lambda99Lambda98Px(scope, 5f),
                    winnerDockingAwardLambda100Lambda99Lambda98Rounded(scope, badgeSizeDp)
                        - winnerDockingAwardLambda100Lambda99Lambda98Px(scope, 5f),
                    winnerDockingAwardLambda100Lambda99Lambda98Rounded(scope, badgeSizeDp)
                        - winnerDockingAwardLambda100Lambda99Lambda98Px(scope, 5f)
                )
            )
        }
        val sheen = Brush.verticalGradient(
            listOf(Color.White.copy(alpha = 0.07f), Color.Transparent),
            endY = height
        )
        DockPose(
            x, y, width, height, badgeSize, badgeInset, captionOffset, avatarSize,
            titleText, nameText, detailText, rankLayout, cardPath, badgePath, sheen
        )
    }
    val cornerRadius = CornerRadius(winnerDockingAwardLambda100Lambda99Lambda98Px(scope, 28f))
    val hairline = Stroke(width = winnerDockingAwardLambda100Lambda99Lambda98Px(scope, 1f))
    val accentStroke = Stroke(width = winnerDockingAwardLambda100Lambda99Lambda98Px(scope, 3f))
    val panelColor = lerp(Color(0xFF1B1533), accent, 0.07f).copy(alpha = 0.92f)
    // The flight rectangle is split into offset and size once here, not on every frame. Both are
    // null when flight or its rectangle is null.
    val flightOffset = flight?.second?.let { IntOffset(it.left, it.top) }
    val flightSize = flight?.second?.let { IntSize(it.width(), it.height()) }
    return scope.onDrawBehind {
        winnerDockingAwardLambda100Lambda99Lambda98Lambda97(
            onDraw, poses, cornerRadius, accent, panelColor, hairline, flight, flightOffset, flightSize,
            hideRank, scope, state, accentStroke, picture, this
        )
    }
}
