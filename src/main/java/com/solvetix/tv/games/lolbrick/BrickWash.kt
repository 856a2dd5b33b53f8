/*
 * Paints two sunburst backdrops and a ring of speed lines once, at construction, into 512-pixel
 * square bitmaps, then draws them scaled into a caller's box each frame. One Paint and one RectF
 * are shared by construction and both draw methods, so each draw resets the paint's alpha to 255
 * before returning. After release recycles the bitmaps, neither draw method may be called.
 */
package com.solvetix.tv.games.lolbrick

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Spinning sunburst backdrops (warm for play, cool for help) and a speed-lines
 * overlay, each pre-rendered once into a square bitmap.
 */
class BrickWash {
    /**
     * Must stay declared above warm, cool and speed, because their initializers run in order and
     * use this paint.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val rect = RectF()
    private val warm = build(false)
    private val cool = build(true)
    private val speed = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888).also { b ->
        val c = Canvas(b)
        fun ray(i: Int) {
            // 64 lines, 5.625 degrees apart, run from radius 100 to 400, and the stroke width
            // cycles through 1, 2 and 3.
            val ang = i * PI / 32.0
            paint.color = if (i % 2 == 1) 0xFFFFFFFF.toInt() else 0xFF42CEEF.toInt()
            paint.strokeWidth = (i % 3 + 1).toFloat()
            c.drawLine(SIZE / 2 + 100 * cos(ang).toFloat(), SIZE / 2 + 100 * sin(ang).toFloat(),
                SIZE / 2 + 400 * cos(ang).toFloat(), SIZE / 2 + 400 * sin(ang).toFloat(), paint)
        }
        for (i in 0 until 64) ray(i)
    }
    private fun build(help: Boolean): Bitmap {
        val b = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888)
        val c = Canvas(b)
        val wedge = Path()
        c.drawColor(if (help) 0xFF063A48.toInt() else 0xFF130E36.toInt())
        // 36 thin wedges from the centre outwards, alternately starting near and
        // far; every third one takes a colour from the palette
        fun ray(i: Int, deep: Boolean) {
            val ang = i * PI / 18.0
            // Odd wedges start at radius 70 and even ones at 170; the outer radius of 740 lies
            // past the bitmap's 256-pixel half-width, so every wedge reaches the bitmap's edge.
            val inner = if (deep) 70f else 170f
            wedge.reset()
            wedge.moveTo(SIZE / 2 + inner * cos(ang).toFloat(), SIZE / 2 + inner * sin(ang).toFloat())
            wedge.lineTo(SIZE / 2 + 740f * cos(ang + .028).toFloat(), SIZE / 2 + 740f * sin(ang + .028).toFloat())
            wedge.lineTo(SIZE / 2 + 740f * cos(ang + .070).toFloat(), SIZE / 2 + 740f * sin(ang + .070).toFloat())
            wedge.close()
            paint.color = if (i % 3 != 0) 0xFF98FFF1.toInt() else if (help) {
                val pop = intArrayOf(0xFF63F5D0.toInt(), 0xFF40C9F0.toInt(), 0xFFFFFFFF.toInt())
                pop[i % pop.size]
            } else {
                // Indices 1 to 7 skip the transparent slot 0; for example, i = 9 gives slot 3.
                BRICK_CANDY[1 + i % 7]
            }
            c.drawPath(wedge, paint)
        }
        for (i in 0 until 36) ray(i, i % 2 == 1)
        // five slanted streaks across the burst
        repeat(5) { i ->
            wedge.reset()
            val off = i * 110f
            val tilt = i * 100f
            wedge.moveTo(-80f, 80f + off)
            wedge.lineTo(SIZE + 8f, 15f + tilt)
            wedge.lineTo(SIZE - 162f, 75f + tilt)
            wedge.lineTo(SIZE - 442f, 130f + tilt)
            wedge.close()
            paint.color = if (i % 2 == 1) 0xFFFFFFFF.toInt() else 0xFFFF7544.toInt()
            c.drawPath(wedge, paint)
        }
        return b
    }

    fun draw(c: Canvas, x: Float, y: Float, w: Float, h: Float, help: Boolean, t: Float, alpha: Float, calm: Boolean) {
        c.save()
        c.clipRect(x, y, x + w, y + h)
        // turn about the centre of the box
        c.translate(x + w / 2f, y + h / 2f)
        // t is scaled by a spin rate, 0.15 when calm and 3.8 otherwise, and the result is
        // converted from radians to degrees for Canvas.rotate.
        c.rotate(t * (if (calm) 0.15f else 3.8f) * 180f / PI.toFloat())
        // The square's side follows the box height, not its width: h = 600 gives a 1020-pixel
        // square, scaled up from 512.
        val s = h * 1.7f
        rect.set(-s / 2f, -s / 2f, s / 2f, s / 2f)
        // alpha runs from 0 to 1; 0.5 gives 127, and values outside that range are clamped.
        paint.alpha = (alpha * 255).toInt().coerceIn(0, 255)
        c.drawBitmap(if (help) cool else warm, null, rect, paint)
        paint.alpha = 255
        c.restore()
    }

    /** Draws the speed lines stretched over the box. */
    fun lines(c: Canvas, x: Float, y: Float, w: Float, h: Float, alpha: Float) {
        rect.set(x, y, x + w, y + h)
        paint.alpha = (alpha * 255).toInt().coerceIn(0, 255)
        c.drawBitmap(speed, null, rect, paint)
        paint.alpha = 255
    }

    fun release() {
        warm.recycle(); cool.recycle(); speed.recycle()
    }

    companion object { private const val SIZE = 512 }
}
