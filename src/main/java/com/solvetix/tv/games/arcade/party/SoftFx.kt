package com.solvetix.tv.games.arcade.party

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.PorterDuffXfermode
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin

/**
 * Soft particle sprites. A few small textures do the whole job: a soft light
 * disc, a dark blot, a shaded puff and a four-point star. They are drawn big,
 * low-alpha and stacked, and depth enters through variation — size, angle and
 * falloff — instead of through sharp outlines.
 *
 * The effects derive their shapes from a fixed seed and the animation time,
 * so they never flicker or need any state of their own.
 */
object SoftFx {

    // Tint keys for [glow]/[lobe]/[cloud]/[wisps]: a multiply colour filter
    // over the sprite, and 0 keeps it untinted.
    const val CREAM = 1
    const val AMBER = 2
    const val ROSE = 3
    const val ASH = 4
    private const val DUSK = 0xff1c2a6e.toInt()

    private val tintColours = intArrayOf(0, 0xffffe58a.toInt(), 0xffffb061.toInt(), 0xffff98c8.toInt(), 0xffe3d6ee.toInt())
    private val tintFilters = arrayOfNulls<ColorFilter>(tintColours.size)
    private fun filter(tint: Int): ColorFilter? {
        if (tint <= 0 || tint >= tintColours.size) return null
        // Each filter is built on first use and then reused. Tint 0 and keys outside the table
        // give null, which clears any filter.
        return tintFilters[tint] ?: PorterDuffColorFilter(tintColours[tint], PorterDuff.Mode.MULTIPLY)
            .also { tintFilters[tint] = it }
    }

    // Shaping: a smoothstep across [0,1] inside a window, and a cheap stable hash.
    private fun ramp(from: Float, to: Float, t: Float): Float = ((t - from) / (to - from)).coerceIn(0f, 1f).let { it * it * (3f - 2f * it) }
    private fun hash(i: Int): Float {
        // The result is the fractional part, always in [0,1), even when x is negative. The same i
        // always gives the same value.
        val x = sin(i * 12.9898f + 4.1f) * 43758.5453f
        return x - floor(x)
    }

    /**
     * Projects arena coordinates onto the screen through the stage's origin,
     * scale and camera elevation. Sprites stay billboarded; only their centres
     * follow the projection.
     */
    fun projectX(stage: Stage, x: Double): Float = (stage.origin.x + stage.ppm * x).toFloat()

    /**
     * elev is in degrees. Depth y is scaled by sin(elev) and height z by cos(elev), so at 90 only
     * y moves the point. The result is subtracted because screen y grows downward.
     */
    fun projectY(stage: Stage, y: Double, z: Double = 0.0): Float =
        (stage.origin.y - stage.ppm * (y * sin(PI * stage.elev / 180.0) + z * cos(PI * stage.elev / 180.0))).toFloat()

    /**
     * Every stamp shares this paint, so drawing must not run on two threads at once.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val rect = RectF()
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND }

    /** A white disc with a small solid core, for glows. */
    private val light by lazy { softDisc(0xffffffff.toInt(), 0.1f) }

    /** A dark disc laid under a lobe as its soft edge. */
    private val blot by lazy { softDisc(DUSK, 0.25f) }

    /** A white puff with a soft edge, its lower part shaded toward blue. */
    private val puff by lazy {
        val n = 96
        val b = Bitmap.createBitmap(n, n, Bitmap.Config.ARGB_8888)
        val c = Canvas(b)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        val h = n / 2f
        p.shader = RadialGradient(
            h, h, h, intArrayOf(0xffffffff.toInt(), 0xffffffff.toInt(), 0x00ffffff),
            floatArrayOf(0f, 0.56f, 1f), Shader.TileMode.CLAMP,
        )
        c.drawCircle(h, h, h, p)
        p.shader = LinearGradient(
            0f, n * 0.34f, 0f, n.toFloat(), 0x0091a9ec, 0x5c91a9ec, Shader.TileMode.CLAMP
        )
        // SRC_ATOP paints the blue only where the disc already has alpha, so the soft edge stays
        // intact. The gradient is clear at 34% of the height and reaches alpha 0x5c at the bottom.
        p.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP)
        c.drawRect(0f, 0f, n.toFloat(), n.toFloat(), p)
        b
    }

    /** A rounded four-point star with an amber outline over a soft warm halo. */
    private val star by lazy {
        val n = 64
        val b = Bitmap.createBitmap(n, n, Bitmap.Config.ARGB_8888)
        val c = Canvas(b)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        p.shader = RadialGradient(
            32f, 32f, 32f,
            intArrayOf(0xd0ffd21f.toInt(), 0x70ffd21f, 0x00ffd21f),
            floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP,
        )
        c.drawCircle(32f, 32f, 32f, p)
        // Clearing the shader lets the stroke and fill use the plain colour.
        p.shader = null
        val path = Path().apply {
            moveTo(32f, 3f)
            quadTo(34.5f, 29.5f, 61f, 32f)
            quadTo(34.5f, 34.5f, 32f, 61f)
            quadTo(29.5f, 34.5f, 3f, 32f)
            quadTo(29.5f, 29.5f, 32f, 3f)
            close()
        }
        p.style = Paint.Style.STROKE
        p.strokeWidth = 3f
        p.strokeJoin = Paint.Join.ROUND
        p.color = 0xffffb300.toInt()
        c.drawPath(path, p)
        // The white fill covers the inner half of the 3px stroke, leaving about 1.5px of amber
        // outside the path.
        p.style = Paint.Style.FILL
        p.color = 0xffffffff.toInt()
        c.drawPath(path, p)
        b
    }

    /** Draws [image] stretched over the box of radii [rx], [ry] around (x, y);
     *  nearly invisible or tiny stamps are skipped. */
    private fun stamp(c: Canvas, image: Bitmap, x: Float, y: Float, rx: Float, ry: Float, alpha: Float) {
        if (alpha <= 0.004f || rx <= 0.25f || ry <= 0.25f) return
        // Alpha above 1 is clamped, then scaled to 0..255.
        paint.alpha = (alpha.coerceAtMost(1f) * 255).toInt()
        rect.set(x - rx, y - ry, x + rx, y + ry)
        c.drawBitmap(image, null, rect, paint)
    }

    /** A soft point of light, multiplied by [tint] when one is given. */
    fun glow(c: Canvas, x: Float, y: Float, radius: Float, alpha: Float, tint: Int = 0) {
        paint.colorFilter = filter(tint)
        stamp(c, light, x, y, radius, radius, alpha)
        paint.colorFilter = null
    }

    /** One puff, optionally with a faint dark blot under it as its edge. */
    fun lobe(c: Canvas, x: Float, y: Float, r: Float, alpha: Float, tint: Int = 0, edged: Boolean = true) {
        if (alpha <= 0.004f || r <= 0.5f) return
        if (edged) {
            val rim = r * 1.12f
            // The blot sits 12% of r lower and 12% wider than the puff, at 17% of its alpha.
            stamp(c, blot, x, y + r * 0.12f, rim, rim, alpha * 0.17f)
        }
        // The filter is set after the blot is stamped, so the dark edge is never tinted.
        paint.colorFilter = filter(tint)
        stamp(c, puff, x, y, r, r, alpha)
        // Reset so the next stamp through the shared paint is untinted.
        paint.colorFilter = null
    }

    /**
     * A puff of smoke: a ring of lobes around a central one. At the start the
     * lobes are packed tight; as [t] runs from 0 to 1 they spread out in
     * seeded directions, drift upward and fade.
     */
    fun cloud(c: Canvas, x: Float, y: Float, radius: Float, t: Float, seed: Int, alpha: Float = 0.86f, tint: Int = 0) {
        // t outside [0,1) draws nothing.
        if (t < 0f || t >= 1f) return
        val growth = open(t)
        val fade = fade(t) * alpha
        // At t = 0.5, growth is 0.875, so inflate is (0.55 + 0.4375) * 0.89 ≈ 0.88.
        val inflate = (0.55f + 0.5f * growth) * (1f - 0.22f * t)
        val drift = radius * 0.3f * t
        val nLobes = 5
        for (i in 0 until nLobes) {
            // 1.2566 is 2π/5, so the five lobes are evenly spaced, then jittered by up to 0.5 rad.
            val a = seed * 1.7f + i * 1.2566f + 0.5f * hash(seed * 5 + i)
            val spread = radius * (0.1f + 0.38f * growth) * (0.7f + 0.3f * hash(seed * 7 + i))
            val lx = x + cos(a) * spread
            val ly = y + sin(a) * spread * 0.6f - drift
            val lr = radius * (0.4f + 0.16f * hash(seed * 3 + i)) * inflate
            lobe(c, lx, ly, lr, fade, tint)
        }
        // The centre lobe is drawn last so it sits over the ring.
        lobe(c, x, y - radius * 0.12f - drift, radius * 0.52f * inflate, fade, tint)
    }

    /** Dust kicked up on both sides of a point on the floor, spreading out
     *  sideways as it rises. */
    fun dust(c: Canvas, x: Float, y: Float, t: Float) {
        if (t < 0f || t >= 1f) return
        val growth = open(t)
        val fade = fade(t, 0.25f) * 0.72f
        for (i in 0 until 3) {
            val spread = (26f + i * 17f) * growth + 22f
            val dy = y - (4f + i * 8f * growth + t * 10f)
            val r = (24f - i * 5f) * (0.6f + 0.6f * growth) * (1f - 0.3f * t)
            lobe(c, x - spread, dy, r, fade)
            lobe(c, x + spread, dy, r, fade)
        }
    }

    /**
     * An explosion: a brief flash under a ring of lobes puffing outward and
     * fading, with a few smaller lobes further out.
     */
    fun boom(c: Canvas, x: Float, y: Float, radius: Float, t: Float, seed: Int = 0, tint: Int = 0) {
        if (t < 0f || t >= 1f) return
        val growth = open(t)
        val fade = fade(t) * 0.8f
        // A short flash at the centre, gone after the first quarter.
        val flash = (1f - t / 0.24f).coerceAtLeast(0f) * 0.9f
        glow(c, x, y, radius * (0.5f + 0.5f * growth), flash, 0)

        // The main body: eight lobes around the centre.
        val n = 8
        for (i in 0 until n) {
            val a = i * (2 * PI / n).toFloat() + 0.4f + seed * 0.9f
            val spread = radius * (0.14f + 0.5f * growth) * (0.8f + 0.2f * hash(seed * 11 + i))
            val blump = radius * (0.26f + 0.16f * hash(seed * 13 + i)) * (0.6f + 0.55f * growth) * (1f - 0.25f * t)
            lobe(c, x + cos(a) * spread, y + sin(a) * spread * 0.82f - radius * 0.14f * t, blump, fade, tint)
        }
        // A few smaller lobes further out break up the outline.
        for (i in 0 until 4) {
            val a = (i + hash(seed * 41 + i)) * (PI / 2.0).toFloat() + seed * 0.9f
            val spread = radius * (0.3f + 0.72f * growth)
            lobe(c, x + cos(a) * spread, y + sin(a) * spread * 0.82f - radius * 0.2f * t, radius * 0.13f * (0.7f + 0.4f * growth) * (1f - 0.4f * t), fade, tint)
        }
    }

    /**
     * A flat ring snapping outward on impact, with short spokes beyond it. A
     * dark underline under a light core keeps the line legible against both
     * dark and bright ground.
     */
    fun boomRing(c: Canvas, x: Float, y: Float, radius: Float, t: Float, seed: Int = 0) {
        if (t < 0f || t >= 1f) return
        val expand = open(t)
        val fade = (1f - t) * (1f - t)
        val r = radius * (0.22f + 0.82f * expand)
        val stroke = 1.5f + 0.04f * radius * (1f - t)
        // setColor also replaces the alpha, so the alpha must be set after the colour.
        line.color = DUSK ; line.alpha = (64 * fade).toInt()
        line.strokeWidth = stroke + 4f
        c.drawCircle(x, y, r, line)
        line.color = 0xffffffff.toInt(); line.alpha = (240 * fade).toInt()
        line.strokeWidth = stroke
        c.drawCircle(x, y, r, line)

        // Spokes, dark pass first and light pass over it; each angle is
        // jittered off the even grid by the seed's hash.
        for (pass in 0 until 2) {
            // The dark pass runs first so the light pass is drawn on top of it.
            if (pass == 0) { line.color = DUSK ; line.alpha = (64 * fade).toInt(); line.strokeWidth = stroke + 5f }
            else { line.color = 0xffffffff.toInt(); line.alpha = (240 * fade).toInt(); line.strokeWidth = stroke + 1f }
            val seg = 7
            for (i in 0 until seg) {
                val a = (i + 0.7f * hash(seed * 15 + i)) * (2 * PI / seg).toFloat() + seed * 0.9f
                val inner = r + radius * 0.08f
                val out = inner + radius * (0.08f + 0.3f * hash(seed * 17 + i)) * (1f - t)
                c.drawLine(x + cos(a) * inner, y + sin(a) * inner, x + cos(a) * out, y + sin(a) * out, line)
            }
        }
    }

    /**
     * Smoke streaming upward: three plumes curling up and outward from
     * (x, y), each a chain of lobes swelling toward its tip.
     */
    fun wisps(c: Canvas, x: Float, y: Float, radius: Float, t: Float, seed: Int = 0, alpha: Float = 0.8f, tint: Int = 0) {
        if (t < 0f || t >= 1f) return
        val rise = open(t)
        val fade = fade(t, 0.2f) * alpha
        // Left, centre and right plumes; the centre one is taller and leans
        // to a side picked by the seed.
        for (i in 0 until 3) {
            // The side plumes get h = -1 and +1. The centre one gets ±0.5.
            val h = when (i) { 1 -> if (hash(seed * 37 + i) > 0.5f) 0.5f else -0.5f; else -> (i - 1f) }
            val height = radius * (0.32f + 0.2f * hash(seed * 29 + i)) * (if (i == 1) 1.3f else 1f)
            val rate = (0.82f + 0.3f * hash(seed * 31 + i)) * (0.25f + 1.6f * rise)
            val bindX = x + h * radius * 0.1f
            // Lobes along the arc; only the tip gets a dark edge.
            val n = 10
            // The loop counts down so the tip (k = 0, f = 0) is drawn last, on top, and is the
            // only lobe with a blot.
            for (k in n - 1 downTo 0) {
                val f = k.toFloat() / (n - 1)
                // The clamp holds the base lobes at the bind point until rate exceeds 0.8 * f.
                val arc = (rate - 0.8f * f).coerceAtLeast(0f)
                val dx = bindX + (1f - cos(arc)) * height * 1.1f * h
                val dy = y - sin(arc) * height * 1.5f
                val r = radius * 0.115f * (1f - f * 0.6f) * (1f - 0.3f * t) * (0.75f + 0.35f * rise)
                lobe(c, dx, dy, r, fade * (1f - 0.4f * f), tint, k == 0)
            }
        }
    }

    /**
     * Sparkle: twinkling, turning stars scattered around (x, y) over a soft
     * warm glow. The stars shrink as [t] runs out.
     */
    fun sparkle(c: Canvas, x: Float, y: Float, radius: Float, t: Float, seed: Int = 0) {
        if (t < 0f || t >= 1f) return
        val out = open(t)
        val fade = fade(t, 0.4f)
        glow(c, x, y, radius * (0.7f + 0.5f * out), fade * 0.5f, 1)
        val n = 8
        for (i in 0 until n) {
            val a = i * (2 * PI / n).toFloat() + 0.3f + seed * 0.7f
            val spread = radius * (0.5f + 0.62f * out) * (0.72f + 0.28f * hash(seed * 19 + i))
            val sx = x + cos(a) * spread
            val sy = y + sin(a) * spread * 0.72f - radius * 0.16f * t
            val phase = 20f * t + i * 1.9f
            val tw = 0.62f + 0.38f * sin(phase)
            val r = radius * (0.16f + 0.08f * hash(seed * 23 + i)) * tw * (1f - 0.45f * t)
            // Each rotation is wrapped in save and restore so it turns only its own star and
            // doesn't accumulate. Even and odd stars turn opposite ways.
            c.save()
            c.rotate(80f * t * if (i % 2 == 0) 1f else -1f, sx, sy)
            stamp(c, star, sx, sy, r, r, fade)
            c.restore()
        }
    }

    /**
     * A fireball: two flashes of light, five plumes turning about the centre
     * and two rings of lobes whose warm tints give way to ash, closed by a
     * ring burst. [t] runs from 0 to 1.
     */
    fun fireball(c: Canvas, x: Float, y: Float, radius: Float, t: Float) {
        if (t < 0f || t >= 1f) return
        val grow = open(t)
        val fade = fade(t, 0.45f) * 0.8f
        // flame passes 0.5 exactly at t = 0.5, which is where the plumes switch from AMBER to ASH.
        val flame = ramp(0.2f, 0.8f, t)

        // A short white flash, then a longer cream one.
        glow(c, x, y, radius * (0.9f + 0.7f * grow), (1f - t / 0.13f).coerceAtLeast(0f) * 0.95f, 0)
        glow(c, x, y, radius * (0.5f + 0.6f * grow), (1f - t / 0.55f).coerceAtLeast(0f) * 0.9f, 1)

        // Plumes set around the centre, amber early and ash later.
        for (i in 0 until 5) {
            c.save()
            c.rotate(20f + i * 72f, x, y)
            // wisps draws inside the rotated canvas, so each plume's "up" points along its own
            // rotation. Each plume gets its own seed from the loop index.
            wisps(c, x, y - radius * (0.25f + 0.55f * grow), radius * 0.5f, t, i, 0.7f, if (flame < 0.5f) AMBER else ASH)
            c.restore()
        }

        // An outer and an inner ring of lobes, each cross-fading from warm
        // tints to ash.
        for (pass in 0 until 2) {
            val count = if (pass == 0) 9 else 5
            for (i in 0 until count) {
                val a = i * (2 * PI.toFloat() / count) + 0.3f + pass * 0.5f
                val spread = radius * (if (pass == 0) 0.16f + 0.5f * grow else 0.04f + 0.2f * grow) * (0.84f + 0.16f * hash(pass * 40 + i))
                val r = radius * (if (pass == 0) 0.3f else 0.36f) * (0.86f + 0.3f * hash(pass * 50 + i)) * (0.5f + 0.62f * grow) * (1f - 0.18f * t)
                val px = x + cos(a) * spread
                val py = y + sin(a) * spread * 0.86f - radius * 0.22f * t
                // Both lobes share a spot and their alphas add up to fade, so warm gives way to
                // ash without changing density. The tint cycles through keys 1 to 3: CREAM, AMBER,
                // ROSE.
                lobe(c, px, py, r, fade * (1f - flame), 1 + (i + pass) % 3)
                lobe(c, px, py, r, fade * flame, ASH)
            }
        }

        // The ring runs 1.6 times faster than the fireball, and the cap at 1 makes boomRing draw
        // nothing from t = 0.625 onward.
        boomRing(c, x, y, radius * 1.15f, (t * 1.6f).coerceAtMost(1f), 3)
    }

    /** Stay opaque for the first stretch of life, then fade out evenly. */
    private fun fade(t: Float, hold: Float = 0.3f): Float {
        if (t <= hold) return 1f
        // Continuous at hold. Example: hold 0.3 and t = 0.65 give (1 - 0.5)² = 0.25.
        return ((1f - (t - hold) / (1f - hold)).let { it * it })
    }

    /** Quick burst outward at the start of a particle's life. */
    private fun open(t: Float): Float {
        val u = 1f - t
        // Example: t = 0.5 gives 0.875. The curve is steepest at t = 0.
        return 1f - u * u * u
    }
}

/** One soft disc. [core] sets how far the solid middle runs before it fades
 *  to the transparent rim, so the same texture can be a bright point of light
 *  or a faint wash. */
fun softDisc(colour: Int, core: Float): Bitmap {
    val size = 64
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val p = Paint(Paint.ANTI_ALIAS_FLAG)
    p.shader = RadialGradient(
        size / 2f, size / 2f, size / 2f,
        intArrayOf(colour, colour, colour and 0x00ffffff),
        floatArrayOf(0f, core, 1f), Shader.TileMode.CLAMP,
    )
    Canvas(bitmap).drawCircle(size / 2f, size / 2f, size / 2f, p)
    return bitmap
}
