package com.solvetix.tv.games.lolbrick

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import kotlin.math.ceil
import kotlin.math.round

/**
 * Raised, outlined text drawn with [Paint].
 *
 * With [css] the text keeps its case and gets flat drop shadows; otherwise it is
 * uppercased, tilted and built up from stacked outlines (see [bubble]).
 * [get] renders words into bitmaps and keeps the most recently used ones.
 */
class BrickText(font: Typeface, private val css: Boolean = false) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = font
        strokeJoin = Paint.Join.ROUND
    }
    private val metrics = Paint.FontMetrics()

    // access-ordered, so the first entry is the least recently used
    private val cache = LinkedHashMap<Key, Bitmap>(96, 0.75f, true)

    /**
     * Results are cached by the requested size, colour and width, not the final size. A bitmap
     * returned earlier is recycled once 96 newer keys push it out, so callers should not keep it.
     */
    fun get(text: String, size: Float, color: Int = BRICK_INK, width: Int = 1800): Bitmap {
        val key = Key(text, size, color, width)
        cache[key]?.let { return it }
        // Sizes below 28 are raised to 28 before measuring, here and in raised().
        var s = maxOf(28f, size)
        paint.textSize = s
        paint.textScaleX = 1f
        val w = paint.measureText(if (css) text else text.uppercase())
        if (width > 0) {
            // The extra 0.28 of the size leaves room for the strokes drawn outside the glyphs. For
            // example, with size 100, width 1800 and a word measuring 2000, full is 2028 and the
            // size becomes 88.76.
            val full = w + 0.28f * s
            if (full > width.toFloat()) {
                // shrink to fit, rounded to hundredths, never below 28
                s = maxOf(28f, round(s * width / full * 100f) / 100f)
                paint.textSize = s
            }
        }
        // The bitmap is the text width plus 0.7 of the size plus 8 pixels wide, and twice the size
        // tall, so the tilted, stroked word drawn at its centre fits.
        val b = Bitmap.createBitmap(
            ceil(paint.measureText(if (css) text else text.uppercase()) + 0.7f * s + 8f).toInt().coerceAtLeast(1),
            ceil(s * 2f).toInt().coerceAtLeast(1),
            Bitmap.Config.ARGB_8888
        )
        // color is passed as the rim colour; the face is always white.
        bubble(Canvas(b), text, b.width / 2f, b.height / 2f, s, color)
        cache[key] = b
        // The first entry is the least recently used, so it is removed from the map before its
        // bitmap is recycled.
        if (cache.size > 96) {
            val entries = cache.entries.iterator()
            val oldest = entries.next()
            entries.remove()
            oldest.value.recycle()
        }
        return b
    }

    /** size is cap height; everything else follows. */
    fun raisedWidth(label: String, size: Float): Float {
        // This leaves textSize changed on the shared paint; bubble() sets it again before drawing.
        paint.textSize = size
        paint.textScaleX = 1f
        return paint.measureText(if (css) label else label.uppercase())
    }

    /**
     * Draws [label] vertically centred on [y]. When [max] is positive and the word
     * would not fit, the size is reduced (never below 28) and the rest is squeezed
     * horizontally. [align] places [x] at the "left", "right" or centre of the word.
     */
    fun raised(c: Canvas, label: String, x: Float, y: Float,
               size: Float, deep: Int,
               align: String = "center",
               max: Float = 0f) {
        var s = maxOf(28f, size)
        var w = raisedWidth(label, s) + s * 0.28f

        if (max > 0f && w > max) {
            // Unlike get(), the shrunken size is not rounded. If the floor of 28 still leaves the
            // word wider than max, kx squeezes it.
            s = maxOf(28f, s * max / w)
            w = raisedWidth(label, s) + s * 0.28f
        }
        val kx = if (max > 0f) minOf(1f, max / w) else 1f
        // Left and right alignment use the squeezed width.
        val cx = when (align) {
            "left" -> x + w * kx / 2
            "right" -> x - w * kx / 2
            else -> x
        }
        // The save and restore keep the translate and scale from leaking into the caller's canvas.
        c.save()
        c.translate(cx, y)
        c.scale(kx, 1f)
        bubble(c, label, 0f, 0f, s, deep)
        c.restore()
    }

    fun draw(canvas: Canvas, text: String, x: Float, y: Float,
             size: Float, color: Int = BRICK_INK, width: Int = 1800) {
        // color becomes the rim colour. A width of zero or less turns off both shrinking and
        // squeezing.
        raised(canvas, text, x, y, size, color, max = width.toFloat())
    }

    fun bubble(c: Canvas, label: String, x: Float, y: Float, size: Float, deep: Int) {
        val s = if (css) label else label.uppercase()
        paint.textSize = size
        paint.textScaleX = 1f
        // With centre alignment, x is the horizontal middle of the word.
        paint.textAlign = Paint.Align.CENTER
        paint.getFontMetrics(metrics)
        // y is where the letterforms are visually centred, not the baseline
        val base = y - (metrics.ascent + metrics.descent) / 2f

        if (css) {
            // the waiting words are drawn flat, in ink, with no shadow
            if (label.startsWith("eyeing ") || label.startsWith("locked in ")) {
                paint.style = Paint.Style.FILL
                paint.color = BRICK_INK
                c.drawText(s, x, base, paint)
                return
            }
            // Layers are drawn back to front: pink shadow, then ink shadow, then white face.
            paint.style = Paint.Style.FILL
            paint.color = 0xFFFFFFFF.toInt()
            // the drop shadow's offset grows with the text size
            val fx = if (size >= 72.96f) 4.8f else if (size >= 48f) 3.8400002f else 3.072f
            if (size >= 88.32f) {
                // large text gets a second, pink shadow further out
                paint.color = 0xFFFF4FA3.toInt()
                c.drawText(s, x + 8.64f, base + 8.64f, paint)
            }
            paint.color = BRICK_INK
            c.drawText(s, x + fx, base + fx, paint)
            paint.color = 0xFFFFFFFF.toInt()
            c.drawText(s, x, base, paint)
            return
        }
        // The css branch returns before this save, so every save here has a matching restore.
        c.save()
        // the whole word tilts slightly anticlockwise about its centre
        c.rotate(-3.4377468f, x, y)

        // offset ink shadow, then the coloured rim, the ink outline and the white face
        paint.style = Paint.Style.STROKE
        paint.color = BRICK_INK
        paint.strokeWidth = size * 0.25f
        c.drawText(s, x + 4.8f, base + size * 0.1f, paint)

        // The rim stroke is wider than the ink outline, so a band of the colour shows outside it.
        paint.color = deep
        paint.strokeWidth = size * 0.23f
        c.drawText(s, x, base, paint)

        paint.color = BRICK_INK
        paint.strokeWidth = size * 0.14f
        c.drawText(s, x, base, paint)

        // The fill goes last so the white face covers the inner halves of both strokes.
        paint.style = Paint.Style.FILL
        paint.color = 0xFFFFFFFF.toInt()
        c.drawText(s, x, base, paint)
        c.restore()
    }

    fun release() {
        // Bitmaps handed out by get() become unusable after this.
        for (b in cache.values) b.recycle()
        cache.clear()
    }

    /**
     * Sizes must match exactly as floats for a cache hit.
     */
    private data class Key(val text: String, val size: Float, val color: Int, val width: Int)
}
