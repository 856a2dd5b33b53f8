/*
 * Renders a rules card's labels in two passes over the same label list. First, a Compose canvas
 * laid out in 1920x1080 units draws the countdown badge, the cued pop words, and the dark
 * backgrounds of pill and round labels. Second, fitted one-line text boxes, placed by multiplying
 * label coordinates by `scale`, draw the words of pill, round, plain and count-note labels over
 * those backgrounds. One Paint and two RectF objects are reused for every label and frame, so each
 * branch sets the style, colour and size it relies on before drawing.
 */
package com.solvetix.tv.games.arcade.party

import android.graphics.Paint
import android.graphics.RectF
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvetix.tv.games.arcade.Scene
import com.solvetix.tv.ui.FitText
import kotlin.math.ceil
import kotlin.math.exp
import kotlin.math.min
import kotlin.math.sin

/**
 * ARGB colours packed as Int for android.graphics.Paint. Cream is used for the badge face, the
 * countdown digits and pill text; ink is used for the badge shadow and inner face, pop outlines,
 * pill backgrounds and plain text.
 */
private val cardCream = 0xFFFFF4D6.toInt()
private val cardInk = 0xFF140E2B.toInt()

/**
 * Draws a rules card's labels: the countdown, pops and pill backgrounds on a canvas scaled from
 * 1920x1080, and the remaining text labels as fitted text boxes on top.
 */
@Composable
fun RulesWords(
    card: RulesCard,
    scene: Scene.Party,
    s: PartySnapshot,
    art: CastArt,
    scale: Float,
    animate: Boolean,
    clockMillis: Long,
) {
    // Rounds the remaining time up and never goes below 1, so 2.1 shows 3 and both 0.4 and 0 show
    // 1.
    val seconds = ceil(s.seconds).toInt().coerceAtLeast(1)
    //  Keyed by the whole second, so each new number remembers when it appeared and its pop
    //  animation starts from there.
    val born = remember(seconds) { clockMillis }
    // These are remembered so drawing allocates nothing per frame, and they are mutated by every
    // branch below.
    val paint = remember { Paint(Paint.ANTI_ALIAS_FLAG) }
    val rect = remember { RectF() }
    val tmp = remember { RectF() }

    Canvas(Modifier.fillMaxSize()) {
        val native = drawContext.canvas.nativeCanvas
        native.save()
        //  The card is laid out in 1920x1080 and scaled to the actual canvas size.
        native.scale(size.width / 1920f, size.height / 1080f)
        paint.typeface = art.font
        paint.textAlign = Paint.Align.CENTER

        for (label in card.labels) {
            // `rect` holds the label's box in layout units and is overwritten for each label.
            rect.set(label.x, label.y, label.x + label.w, label.y + label.h)
            val text = label.text
            when (label.kind) {
                RulesLabel.Kind.Count -> {
                    paint.style = Paint.Style.FILL
                    paint.color = cardInk
                    // This draws three rounded rects: an ink shadow shifted 8 down, a cream face,
                    // and an ink face inset by 6. The inset face leaves a 6-unit cream rim, and
                    // its 26 radius equals 32 minus 6.
                    tmp.set(rect)
                    tmp.offset(0f, 8f)
                    native.drawRoundRect(tmp, 32f, 32f, paint)
                    paint.color = cardCream
                    native.drawRoundRect(rect, 32f, 32f, paint)
                    paint.color = cardInk
                    tmp.set(rect)
                    tmp.inset(6f, 6f)
                    native.drawRoundRect(tmp, 26f, 26f, paint)

                    // Age in seconds since this number appeared. The scale starts at exactly 1
                    // because sin(0) is 0, then wobbles and decays. At age 0.08 it is about 1 +
                    // 0.18·0.999·0.571 ≈ 1.10. After 0.6 seconds it is fixed at 1.
                    val age = (clockMillis - born) / 1000.0
                    val pop = if (animate && age < 0.6) {
                        (1.0 + 0.18 * sin(19.0 * age) * exp(-age * 7.0)).toFloat()
                    } else {
                        1f
                    }
                    val str = seconds.toString()
                    // The size is first set to full so measureText measures at that size. It is
                    // then shrunk so the text fits in w minus 44. For example, size 200, w 300 and
                    // measured width 320 give 200·256/320 = 160. coerceAtLeast(1) avoids dividing
                    // by zero when the measured width is 0.
                    paint.textSize = label.size
                    paint.textSize = min(
                        label.size,
                        label.size * (label.w - 44f) / paint.measureText(str).coerceAtLeast(1f),
                    )
                    paint.color = cardCream
                    native.save()
                    native.scale(pop, pop, rect.centerX(), rect.centerY())
                    // Ascent is negative, so subtracting the average of ascent and descent centres
                    // the glyphs vertically on the box.
                    native.drawText(str, rect.centerX(), rect.centerY() - (paint.ascent() + paint.descent()) / 2, paint)
                    native.restore()
                }

                RulesLabel.Kind.Pop -> {
                    //  A cued pop draws only while an effect of its kind is present.
                    val hit = label.cue?.let { c -> s.effects.firstOrNull { it.kind == c } }
                    if (label.cue != null && hit == null) continue
                    // A pop with no cue gets age 9.0 and never animates. A cued pop uses its
                    // effect's age.
                    val age = hit?.age ?: 9.0
                    val pop = if (animate && age < 0.6) {
                        (1.0 + 0.30 * sin(19.0 * age) * exp(-age * 7.0)).toFloat()
                    } else {
                        1f
                    }
                    paint.textSize = label.size
                    paint.textSize = min(
                        label.size,
                        label.size * (label.w - 28f) / paint.measureText(text).coerceAtLeast(1f),
                    )
                    val cy = rect.centerY() - (paint.ascent() + paint.descent()) / 2
                    native.save()
                    native.rotate(label.turn, rect.centerX(), rect.centerY())
                    native.scale(pop, pop, rect.centerX(), rect.centerY())
                    // Draw order matters: a thick stroke in the shadow colour 7 below, then an ink
                    // stroke outline, then a white fill on top.
                    paint.style = Paint.Style.STROKE
                    paint.strokeWidth = 12f
                    paint.strokeJoin = Paint.Join.ROUND
                    paint.color = label.shadow
                    native.drawText(text, rect.centerX(), cy + 7f, paint)
                    paint.color = cardInk
                    native.drawText(text, rect.centerX(), cy, paint)
                    paint.style = Paint.Style.FILL
                    paint.color = 0xFFFFFFFF.toInt()
                    native.drawText(text, rect.centerX(), cy, paint)
                    native.restore()
                }

                RulesLabel.Kind.Pill, RulesLabel.Kind.Round -> {
                    //  With a blank caption the round tag is not drawn at all.
                    if (label.kind == RulesLabel.Kind.Round && scene.caption.isBlank()) continue
                    // Only the background is drawn here. Its text comes from the FitText pass
                    // below.
                    paint.style = Paint.Style.FILL
                    paint.color = cardInk
                    native.drawRoundRect(rect, 32f, 32f, paint)
                }

                else -> {}
            }
        }
        native.restore()
    }

    //  Pill, round, plain and count-note labels are laid out as fitted text over the canvas.
    for (label in card.labels) {
        if (label.kind != RulesLabel.Kind.Pill &&
            label.kind != RulesLabel.Kind.Round &&
            label.kind != RulesLabel.Kind.Plain &&
            label.kind != RulesLabel.Kind.CountNote
        ) {
            continue
        }
        // Round labels are styled as pills too: cream bold text, narrowed width.
        val pill = label.kind == RulesLabel.Kind.Pill || label.kind == RulesLabel.Kind.Round
        val words = when (label.kind) {
            //  The round tag shows the scene's caption.
            RulesLabel.Kind.Round -> scene.caption
            else -> label.text.let { if (it == "last toy up wins") "$it." else it }
        }
        // Blank words are skipped, which matches the canvas skipping the round background when the
        // caption is blank.
        if (words.isBlank()) continue
        Box(
            Modifier
                .offset((label.x * scale).dp, (label.y * scale).dp)
                .size((label.w * scale).dp, (label.h * scale).dp),
            contentAlignment = Alignment.Center,
        ) {
            FitText(
                words,
                Modifier.width(((label.w - if (pill) 56f else 0f) * scale).dp),
                color = Color(if (pill) cardCream else cardInk),
                fontSize = (label.size * scale).sp,
                fontWeight = if (pill) FontWeight.Bold else FontWeight.ExtraBold,
                textAlign = TextAlign.Center,
                lineHeight = (label.size * scale * 1.15f).sp,
                maxLines = 1,
            )
        }
    }
}
