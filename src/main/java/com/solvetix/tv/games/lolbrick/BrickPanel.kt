/*
 * Paints decorative chrome around a playfield of 9 by 18 cells, with every size and position
 * scaled by the cell size s and measured from the playfield's top-left corner. premiumPanel builds
 * a backing slab from a shadowed base, shaded right and bottom bands, an inset face with sheen and
 * highlight, an outline and a fading dot texture, then clears the playfield rectangle; anything
 * drawn there before it is erased. premiumBezel fills only the ring just outside the playfield,
 * and premiumRecess shades the floor inside it. nextTab draws a raised square tab with help from
 * stage.box. All methods share one Paint, RectF and Path, so each helper resets the shader, style
 * or path it relies on, and calls must not overlap.
 */
package com.solvetix.tv.games.lolbrick

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.RectF
import android.graphics.Shader
import kotlin.math.roundToInt

/** Draws the decorative panel, tab, bezel and recess artwork onto a canvas. */
class BrickPanel(private val stage: BrickStage) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()
    private val path = Path()

    /**
     * Blends each RGB channel from a toward b by t and builds alpha from the alpha fraction,
     * ignoring the input alphas. For example, channels 0x00 and 0xFF at t .5 give 127.5, which
     * rounds to 128.
     */
    private fun mix(a: Int, b: Int, t: Float, alpha: Float = 1f): Int {
        fun ch(shift: Int): Int {
            val ca = (a ushr shift) and 0xff
            val cb = (b ushr shift) and 0xff
            return (ca + (cb - ca) * t).roundToInt()
        }
        return (((alpha * 255).roundToInt() shl 24) or (ch(16) shl 16) or (ch(8) shl 8) or ch(0))
    }

    /**
     * A fill or stroke of 0 skips that pass, so a fully transparent color can't be drawn here. The
     * shader is cleared so a leftover gradient can't tint the shape.
     */
    private fun round(c: Canvas, x: Float, y: Float, w: Float, h: Float, r: Float, fill: Int, stroke: Int = 0, lw: Float = 2f) {
        rect.set(x, y, x + w, y + h)
        paint.shader = null
        paint.style = Paint.Style.FILL
        paint.color = fill
        if (fill != 0) c.drawRoundRect(rect, r, r, paint)
        if (stroke != 0) {
            paint.style = Paint.Style.STROKE
            paint.color = stroke
            paint.strokeWidth = lw
            c.drawRoundRect(rect, r, r, paint)
            // Style goes back to FILL because later circles and rects rely on it.
            paint.style = Paint.Style.FILL
        }
    }

    /**
     * This narrows the current clip, so callers wrap it in save/restore to undo it.
     */
    private fun clip(c: Canvas, x: Float, y: Float, w: Float, h: Float, r: Float) {
        rect.set(x, y, x + w, y + h)
        path.reset()
        path.addRoundRect(rect, r, r, Path.Direction.CW)
        c.clipPath(path)
    }

    private fun gradient(c: Canvas, x: Float, y: Float, w: Float, h: Float, x0: Float, y0: Float, x1: Float, y1: Float, colors: IntArray, stops: FloatArray? = null) {
        // White gives full paint alpha, so the gradient's own alpha is all that shows. CLAMP
        // extends the end colors past the gradient line.
        paint.color = Color.WHITE
        paint.shader = LinearGradient(x0, y0, x1, y1, colors, stops, Shader.TileMode.CLAMP)
        c.drawRect(x, y, x + w, y + h, paint)
        paint.shader = null
    }

    fun premiumPanel(c: Canvas, s: Float, color: Int, light: Int, deep: Int) {
        // With s 40 the slab spans x from -38 to 398 and y from -156 to 852. a is the right band's
        // width, and b, which is .38 of a, is the bottom band's height.
        val x = -s * .95f
        val y = -s * 3.9f
        val w = s * 10.9f
        val h = s * 25.2f
        val r = s * .4f
        val a = s * .38f
        val b = a * .38f
        val right = x + w
        val bottom = y + h
        // The shadow applies only to the next draw and is cleared straight after.
        paint.setShadowLayer(s * .42f, s * .16f, s * .22f, mix(deep, 0xFF0A0A4A.toInt(), .5f, .3f))
        round(c, x, y, w, h, r, deep)
        paint.clearShadowLayer()
        c.save()
        clip(c, x, y, w, h, r)
        // Left of right-a, CLAMP repeats the first color; the inset face drawn later covers most
        // of that area.
        gradient(
            c, x, y, w, h, right - a, 0f, right, 0f,
            intArrayOf(mix(deep, color, .18f), deep, mix(deep, 0xFF0A0A4A.toInt(), .38f)),
            floatArrayOf(0f, .45f, 1f)
        )
        gradient(c, x, bottom - b, w, b, 0f, bottom - b, 0f, bottom, intArrayOf(mix(deep, 0xFF0A0A4A.toInt(), .1f), mix(deep, 0xFF0A0A4A.toInt(), .48f)))
        round(c, x, y, w - a, h - b, r, color)
        c.save()
        clip(c, x, y, w - a, h - b, r)
        // The sheen fades to zero alpha over the first 1.2s by 3.4s, diagonally.
        gradient(
            c, x, y, w - a, h - b, x, y, x + s * 1.2f, y + s * 3.4f,
            intArrayOf(mix(light, Color.WHITE, .38f, .24f), mix(light, Color.WHITE, .18f, .12f), mix(light, Color.WHITE, .18f, 0f)),
            floatArrayOf(0f, .35f, 1f)
        )
        // This pops only the inner clip, so the slab clip stays until the restore that follows the
        // highlight.
        c.restore()

        // Traces an open stroke down the face's right edge, around its bottom-right corner and
        // along the bottom. arcTo joins each arc to the current point with a line.
        path.reset()
        path.moveTo(x + w - a - r, y)
        rect.set(x + w - a - 2 * r, y, x + w - a, y + 2 * r)
        path.arcTo(rect, -90f, 90f)
        path.lineTo(x + w - a, y + h - b - r)
        rect.set(x + w - a - 2 * r, y + h - b - 2 * r, x + w - a, y + h - b)
        path.arcTo(rect, 0f, 90f)
        path.lineTo(x + r, y + h - b)
        paint.shader = LinearGradient(
            0f, y, 0f, y + h - b,
            intArrayOf(mix(light, Color.WHITE, .55f, .72f), mix(light, Color.WHITE, .25f, .28f), mix(light, deep, .5f, .12f)),
            floatArrayOf(0f, .5f, 1f),
            Shader.TileMode.CLAMP
        )
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = s * .035f
        c.drawPath(path, paint)
        paint.style = Paint.Style.FILL
        paint.shader = null
        c.restore()
        // Outlined after the clip is restored so the stroke's outer half isn't cut away.
        round(c, x, y, w, h, r, 0, 0xFF0A0A4A.toInt(), s * .22f)
        c.save()
        clip(c, -s * .84f, -s * 3.78f, s * 10.68f, s * 24.96f, s * .3f)
        // A grid of 24 by 52 dots, spaced .45s across and .5s down. Alpha starts at 71 at (0,0)
        // and clamps to 0 once i+j reaches 47.
        for (i in 0..23) for (j in 0..51) {
            // Setting the color resets alpha to 255, so alpha is set again after it.
            paint.color = 0xFF0A0A4A.toInt()
            paint.alpha = ((0.28f - (i + j) * .006f).coerceAtLeast(0f) * 255).toInt()
            c.drawCircle(-s * .7f + i * s * .45f, -s * 3.5f + j * s * .5f, s * .055f, paint)
        }
        paint.alpha = 255
        c.restore()
        c.save()
        // The 9s by 18s rectangle matches the playfield that premiumBezel and premiumRecess draw
        // around.
        c.clipRect(0f, 0f, 9 * s, 18 * s)
        // Clear the playfield area back to transparent.
        c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        c.restore()
    }

    fun nextTab(c: Canvas, s: Float, color: Int, light: Int, deep: Int) {
        // d grows the tab by .42s on every side of its 2.9s base square.
        val d = s * .42f
        val x = s * 7.75f - d
        val y = s * -5.35f - d
        val size = s * 2.9f + 2 * d
        // The shadow's offset of 10.8 by 13.2 is in raw pixels and does not scale with s.
        round(c, x + 10.8f, y + 13.200001f, size, size, s * .5f, 0xFF0A0A4A.toInt())
        round(c, x, y, size, size, s * .5f, color, 0xFF0A0A4A.toInt(), s * .22f)
        c.save()
        clip(c, x + s * .11f, y + s * .11f, size - s * .22f, size - s * .22f, s * .4f)
        // These draw a light strip .26s tall along the top and a deep strip .4s wide down the
        // right edge, both inside the inset clip.
        stage.box(c, x, y, size, s * .26f, light, 0f)
        stage.box(c, x + size - s * .4f, y, s * .4f, size, deep, 0f)
        c.restore()
        // Fills the base 2.9s square with the fixed color 0xFF0A0A4A as the tab's window.
        round(c, s * 7.75f, s * -5.35f, s * 2.9f, s * 2.9f, s * .22f, 0xFF0A0A4A.toInt())
    }

    fun premiumBezel(c: Canvas, s: Float, color: Int, light: Int, deep: Int) {
        // coerceIn leaves .3 unchanged, so thick is always .3s.
        val front = .3f.coerceIn(.02f, .45f)
        val thick = front * s
        val r = s * .2f
        val x = 0f
        val y = 0f
        val w = s * 9f
        val h = s * 18f
        c.save()
        path.reset()
        // With EVEN_ODD the nested rectangles cancel inside the inner one, so the clip is only the
        // ring of width thick.
        path.fillType = Path.FillType.EVEN_ODD
        rect.set(x - thick, y - thick, x + w + thick, y + h + thick)
        path.addRoundRect(rect, r + thick, r + thick, Path.Direction.CW)
        rect.set(x, y, x + w, y + h)
        path.addRoundRect(rect, r, r, Path.Direction.CW)
        c.clipPath(path)
        // Reset so later paths fill with the default rule.
        path.fillType = Path.FillType.WINDING

        // fs holds x,y pairs and is closed into a polygon; the gradient runs across the bezel's
        // thickness.
        fun face(fs: FloatArray, x0: Float, y0: Float, x1: Float, y1: Float, c0: Int, c1: Int) {
            path.reset()
            path.moveTo(fs[0], fs[1])
            var i = 2
            while (i < fs.size) {
                path.lineTo(fs[i], fs[i + 1])
                i += 2
            }
            path.close()
            paint.color = Color.WHITE
            paint.shader = LinearGradient(x0, y0, x1, y1, c0, c1, Shader.TileMode.CLAMP)
            c.drawPath(path, paint)
            paint.shader = null
        }

        // Blends a 22% toward b after b is pulled toward target by t; with t 0 and target b, this
        // is just mix(a, b, .22).
        fun tone(a: Int, b: Int, target: Int, t: Float) = mix(a, mix(b, target, t), .22f)

        // The four trapezoids meet the inner edge at the corner-radius points, giving a bevel.
        face(
            floatArrayOf(x - thick, y - thick, x + w + thick, y - thick, x + w - r, y + r, x + r, y + r),
            x - thick, y - thick, x - thick, y,
            tone(color, light, Color.WHITE, .32f),
            tone(color, light, light, 0f)
        )
        face(
            floatArrayOf(x - thick, y - thick, x + r, y + r, x + r, y + h - r, x - thick, y + h + thick),
            x - thick, y - thick, x, y - thick,
            tone(color, light, Color.WHITE, .18f),
            tone(color, light, color, .35f)
        )
        face(
            floatArrayOf(x + w + thick, y - thick, x + w + thick, y + h + thick, x + w - r, y + h - r, x + w - r, y + r),
            x + w, y, x + w + thick, y,
            tone(color, deep, 0xFF0A0A4A.toInt(), .35f),
            tone(color, deep, deep, 0f)
        )
        face(
            floatArrayOf(x - thick, y + h + thick, x + r, y + h - r, x + w - r, y + h - r, x + w + thick, y + h + thick),
            x, y + h, x, y + h + thick,
            tone(color, deep, 0xFF0A0A4A.toInt(), .42f),
            tone(color, deep, deep, 0f)
        )
        c.restore()
    }

    fun premiumRecess(c: Canvas, s: Float, deep: Int) {
        val x = 0f
        val y = 0f
        val w = s * 9f
        val h = s * 18f
        c.save()
        val r = s * .2f
        clip(c, x, y, w, h, r)
        stage.box(c, x, y, w, h, 0xA6050C23.toInt(), 0f)

        // The faint grid lines are 1.2 raw pixels wide, and drawLine strokes whatever the style.
        paint.color = 0x0BFFFFFF
        paint.strokeWidth = 1.2f
        // Rows 0 to 18 and columns 0 to 9 give lines on every cell edge, borders included.
        for (row in 0..18) {
            val yy = y + row * s
            c.drawLine(x, yy, x + w, yy, paint)
        }
        for (col in 0..9) {
            val xx = x + col * s
            c.drawLine(xx, y, xx, y + h, paint)
        }

        // Darken both side edges.
        gradient(
            c, x, y, w, h, x, y, x + w, y,
            intArrayOf(0xAA020818.toInt(), 0x00020818, 0x00020818, 0xAA020818.toInt()),
            floatArrayOf(0f, .12f, .88f, 1f)
        )

        // Shade the top and left edges of the floor.
        val depth = s * .55f
        // The shade fades from .32 alpha to zero across depth, and CLAMP keeps it transparent
        // beyond that.
        val shade = intArrayOf(mix(deep, 0xFF0A0A4A.toInt(), .72f, .32f), mix(deep, 0xFF0A0A4A.toInt(), .72f, .0f))
        gradient(c, x, y, w, h, x, y, x, y + depth, shade)
        gradient(c, x, y, w, h, x, y, x + depth, y, shade)
        c.restore()
        // Drawn after the restore so the edge stroke isn't halved by the clip.
        round(c, x, y, w, h, r, 0, mix(deep, 0xFF0A0A4A.toInt(), .65f, .45f), s * .035f)
    }
}
