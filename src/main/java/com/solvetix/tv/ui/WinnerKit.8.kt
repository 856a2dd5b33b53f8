package com.solvetix.tv.ui

import android.graphics.Picture
import android.graphics.Rect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.text.drawText
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Draws the docking award card for the current [time]: the pose is picked from [poses] by the
 * time past 1500 ms (clamped to 300 steps), and the card's scale settles with a damped wobble
 * around its center. The face shows the avatar crop when [avatarBitmap] is set, the accent disc
 * with the initial on other cards, and the recorded [photo] on the center card once [cursorOn]
 * is set.
 */
private fun DrawScope.drawDockPose(
    time: () -> Long,
    poses: Array<DockPose>,
    accentColor: Color,
    bodyTint: Color,
    cornerRadius: CornerRadius,
    stroke: Stroke,
    avatarBitmap: Pair<ImageBitmap, Rect>?,
    avatarOffset: IntOffset?,
    avatarSize: IntSize?,
    isCenter: Boolean,
    scope: CacheDrawScope,
    cursorOn: MutableState<Boolean>,
    cursorBorder: Stroke,
    photo: Picture,
) {
    val t = time()
    // Picks pose (t - 1500) clamped to 0..300, so poses needs at least 301 entries; before 1500 ms
    // pose 0 is held and after 1800 ms pose 300 is held. For example, t = 1620 gives pose 120.
    val driftPose = poses[(t - 1500L).coerceIn(0, 300).toInt()]
    // Progress is in seconds. The scale starts at 0.88 when t = 0, and by 0.5 s the wobble is
    // under 0.007.
    val progress = t.toFloat() / 1000f
    // Damped spring on the card's scale.
    val scale =
        1f - exp(-10f * progress) * 0.12f * cos(progress * 16f)
    val nc = drawContext.canvas.nativeCanvas
    withTransform({
        translate(driftPose.x, driftPose.y)
        // The pivot is in card-local units because the translate runs first, so the card scales
        // about its own center.
        scale(scale, scale, Offset(driftPose.width / 2f, driftPose.height / 2f))
    }) {
        // Everything on the card is clipped to the card's outline.
        withTransform({
            clipPath(driftPose.clip)
        }) {
            val faceSize = Size(driftPose.width, driftPose.height)
            // The body is 3 px shorter than the face, which leaves a 3 px accent strip at the
            // bottom. Coercing to zero keeps a very small card from getting a negative height.
            val bodySize = Size(
                driftPose.width,
                (driftPose.height - px(scope, 3f)).coerceAtLeast(0f),
            )
            // Paint order matters: base, shifted accent, body, tint, sheen, then the outline
            // stroke on top of all of them.
            drawRoundRect(Color(0xFF090515), size = faceSize, cornerRadius = cornerRadius)
            drawRoundRect(
                accentColor,
                topLeft = Offset(0f, px(scope, 3f)),
                size = faceSize,
                cornerRadius = cornerRadius,
            )
            drawRoundRect(Color(0xFF1B1533), size = bodySize, cornerRadius = cornerRadius)
            drawRoundRect(
                bodyTint,
                size = bodySize,
                cornerRadius = cornerRadius,
            )
            drawRoundRect(brush = driftPose.sheen, size = bodySize, cornerRadius = cornerRadius)
            drawRoundRect(
                Color.White.copy(alpha = 0.24f),
                size = faceSize,
                cornerRadius = cornerRadius,
                style = stroke,
            )
            drawText(driftPose.title.layout, accentColor, Offset(rounded(scope, 12f), rounded(scope, 12f) + driftPose.title.drop))

            val cx = driftPose.faceX
            val cy = driftPose.faceY
            when {
                avatarBitmap != null -> {
                    // The crop is centered horizontally and sits on the bottom of the face.
                    val (bmp, src) = avatarBitmap
                    // Fits the crop inside the face square and keeps its aspect. For example, face
                    // 120 and src 240x160 give scale 0.5 and 120x80, drawn 40 px down from the
                    // face top.
                    val aScale = min(driftPose.face / src.width(), driftPose.face / src.height())
                    val dw = (src.width() * aScale).roundToInt()
                    val dh = (src.height() * aScale).roundToInt()
                    // avatarOffset and avatarSize must be non-null whenever avatarBitmap is set,
                    // or this throws.
                    drawImage(bmp, srcOffset = avatarOffset!!, srcSize = avatarSize!!, dstOffset = IntOffset((cx + ((driftPose.face - dw) / 2f).roundToInt()).toInt(), (cy + (driftPose.face - dh).roundToInt()).toInt()), dstSize = IntSize(dw, dh))
                }
                !isCenter -> {
                    drawCircle(
                        accentColor,
                        radius = driftPose.face / 2f,
                        center = Offset(cx + driftPose.face / 2f, cy + driftPose.face / 2f),
                    )
                    driftPose.initial?.let { letter ->
                        drawText(
                            letter.layout,
                            SolvetixColors.bgDeep,
                            topLeft = Offset(
                                cx + ((driftPose.face - letter.layout.size.width) / 2f).roundToInt(),
                                cy + ((driftPose.face - letter.height) / 2f).roundToInt() + letter.drop,
                            ),
                        )
                    }
                }
                // The center card shows no face until cursorOn is set.
                !cursorOn.value -> {}
                else -> withTransform({
                    translate(cx, cy)
                }) {
                    val faceCenter = Offset(driftPose.face / 2f, driftPose.face / 2f)
                    drawCircle(SolvetixColors.bgDeep, driftPose.face / 2f, faceCenter)
                    // The ring radius is 1.5 px inside the disc edge.
                    drawCircle(accentColor, (driftPose.face - px(scope, 3f)) / 2f, faceCenter, style = cursorBorder)
                    clipPath(driftPose.photoClip) {
                        // Scales the photo about its inset corner so its inner part fills the face.
                        val photoScale = (driftPose.face - px(scope, 10f)) / (photo.width - px(scope, 10f))
                        // save and restore keep the photo transform from reaching the draws that
                        // come after.
                        nc.save()
                        val inset = px(scope, 5f)
                        val rest = 1f - photoScale
                        // Translating by inset * (1 - s) before scaling fixes the point (5 px, 5
                        // px) in place.
                        nc.translate(inset * rest, px(scope, 5f) * rest)
                        nc.scale(photoScale, photoScale)
                        nc.drawPicture(photo)
                        nc.restore()
                    }
                }
            }

            drawText(
                driftPose.name.layout,
                SolvetixColors.onBg,
                Offset(driftPose.nameStart, driftPose.height - rounded(scope, 52f) - driftPose.name.height + driftPose.name.drop),
            )
            drawText(
                driftPose.detail.layout,
                SolvetixColors.onBgDim,
                Offset(rounded(scope, 16f), driftPose.height - rounded(scope, 8f) - driftPose.detail.height + driftPose.detail.drop),
            )
        }
    }
}

private fun countValue(state: State<Int>): Int = state.value

private fun dockingCountValue(state: State<Int>): Int = state.value
