/*
 * Pre-renders power icons into 96×96 bitmaps so that drawing them is only a scaled blit. prepare()
 * first builds tile backs for three tiers over 32 phases, then composes each power for each phase,
 * plain and on a tile, plus steady-glow copies of powers 2, 11 and 12; the backs are recycled once
 * composing is done. draw() must come after prepare() and returns quietly for any frame that was
 * not built. matches() compares a size fingerprint of the art, so the caller can tell whether a
 * rebuild is needed. One shared Paint and RectF are changed by every helper, so calls must not
 * overlap.
 */
package com.solvetix.tv.games.lolbrick

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Pre-renders every power icon, in each of its 32 animation phases, into cached bitmaps.
 */
class BrickIcons {
    companion object {
        /**
         * Three tiers of 32 phases make the 96 tile backs.
         */
        private const val CACHE = 96
        /**
         * The fingerprint covers these images; they also supply the tile backs and power 10's
         * orbiting blocks.
         */
        private val IMAGE_KEYS = arrayOf("tile_attack", "tile_help", "block_sky", "block_cherry")
    }
    // Fingerprint of the art the caches were built from.
    private var contentKey = 0L
    // The art being composed; only held during prepare().
    private var source: BrickArt? = null
    // Backs for plain, attack and help tiles, three tiers by 32 phases; only needed while composing.
    private val underlays = arrayOfNulls<Bitmap>(CACHE)
    /**
     * A scratch source rectangle handed to every strip draw, reused to avoid allocation.
     */
    private val src = Rect()
    // 19 powers by 32 phases by plain/tile.
    private val subjectFrames = arrayOfNulls<Bitmap>(19 * 32 * 2)
    // Steady-glow variants of powers 2, 11 and 12, by 32 phases by plain/tile.
    private val calmGlows = arrayOfNulls<Bitmap>(3 * 32 * 2)
    /**
     * Helpers set its alpha and sometimes its colour; most of them reset alpha to 255 afterwards.
     */
    private val p = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val r = RectF()
    private val path = Path()
    /**
     * A 64×64 disc built once, then stretched by glow() into backs and pulses.
     */
    private val glow: Bitmap

    /**
     * The gradient fades from a nearly opaque centre to a transparent rim at radius 32.
     */
    init {
        val bmp = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)
        p.shader = RadialGradient(32f, 32f, 32f,
                intArrayOf(0xccecf8f7.toInt(), 0xaac1dce3.toInt(), 0x0088b1c5),
                floatArrayOf(0f, 0.35f, 1f), Shader.TileMode.CLAMP)
        Canvas(bmp).drawRect(0f, 0f, 64f, 64f, p)
        p.shader = null
        glow = bmp
    }

    /** Whether the caches were built from art whose sprites and images have the same sizes as [art]. */
    fun matches(art: BrickArt): Boolean = contentKey == key(art)

    /** Hash over each power sprite's width, height and frame count, then each image's width and height. */
    private fun key(art: BrickArt): Long {
        // A multiply-by-31 hash over sizes alone, with 0 for a missing clip or image, so art with
        // different pixels but the same dimensions still matches.
        var k = 17L
        for (power in Power.entries) {
            val clip = art.clip("${power.key}_loop")
            k = k * 31 + (clip?.w ?: 0)
            k = k * 31 + (clip?.h ?: 0)
            k = k * 31 + (clip?.n ?: 0)
        }
        for (name in IMAGE_KEYS) {
            val bmp = art.image(name)
            k = k * 31 + (bmp?.width ?: 0)
            k = k * 31 + (bmp?.height ?: 0)
        }
        return k
    }

    /**
     * Stretches the disc over a square of side s; an alpha of 0.15 becomes 38, and values outside
     * 0..1 are clamped.
     */
    fun glow(c: Canvas, x: Float, y: Float, s: Float, a: Float) {
        r.set(x, y, x + s, y + s)
        p.alpha = (a * 255).toInt().coerceIn(0, 255)
        c.drawBitmap(glow, null, r, p)
        p.alpha = 255
    }

    /** Composes every frame from [art]; on failure all caches are released. */
    fun prepare(art: BrickArt) {
        // Set only after everything is composed, so any exception makes the finally block release
        // every cache.
        var recyclable = false
        try {
        source = art
        contentKey = key(art)
        // Backs, by tier: plain, attack tile, help tile.
        for (level in 0..2) for (phase in 0 until 32) {
            val bmp = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888)
            val cv = Canvas(bmp)
            // Phase 12 gives t = 1, so the 32 phases cover t from 0 to about 2.58.
            val t = phase / 12f
            // Drawing happens in 160-unit space centred at (80, 80), which lands on pixel 48; the
            // icon bobs ±4 units and rocks by up to 0.06 rad.
            cv.scale(0.6f, 0.6f)
            cv.translate(80f, 80f + sin(2f * t) * 4f)
            cv.rotate(sin(1.7f * t) * 0.06f * 180f / PI.toFloat())
            // The back glow breathes between about 0.07 and 0.23 alpha.
            glow(cv, -78f, -78f, 156f, 0.15f + sin(3f * t) * 0.08f)
            if (level > 0) image(cv, if (level == 1) "tile_attack" else "tile_help", -65f, -65f, 130f, 130f)
            underlays[level * 32 + phase] = bmp
        }
        for (power in 0 until 19) {
        for (phase in 0 until 32) {
            for (tile in 0..1) {
                val key = Power.entries[power].key + "_loop"
                // For example, power 3 at phase 5 on a tile is stored at (3×32+5)×2+1 = 203.
                subjectFrames[(power * 32 + phase) * 2 + tile] = compose(key, power, phase, false, tile == 1)
                val glowIndex = when (power) { 2 -> 0; 11 -> 1; 12 -> 2; else -> -1 }
                if (glowIndex >= 0) {
                    calmGlows[(glowIndex * 32 + phase) * 2 + tile] = compose(key, power, phase, true, tile == 1)
                }
            }
        }
        }
        // Backs are only read while composing, so they are freed here; compose() skips a back that
        // is null.
        for (i in underlays.indices) { underlays[i]?.recycle(); underlays[i] = null }
        source = null
        recyclable = true
        } finally { if (!recyclable) release() }
    }

    private fun image(c: Canvas, key: String, x: Float, y: Float, w: Float, h: Float) {
        // A missing image is skipped without drawing anything.
        val bmp = source?.image(key) ?: return
        p.alpha = 255
        r.set(x, y, x + w, y + h)
        c.drawBitmap(bmp, null, r, p)
    }

    private fun clip(c: Canvas, key: String, frame: Int, x: Float, y: Float, w: Float, h: Float) {
        val strip = source?.clip(key) ?: return
        p.alpha = 255
        r.set(x, y, x + w, y + h)
        strip.draw(c, frame, r, p, src)
    }

    private fun compose(key: String, power: Int, phase: Int, calm: Boolean, tile: Boolean): Bitmap {
        val bmp = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888)
        val cv = Canvas(bmp)
        val t = phase / 12f
        // Tier 0 is used when there is no tile, tier 1 for attack powers and tier 2 for helps.
        val tier = when { !tile -> 0; Power.entries[power].attack -> 1; else -> 2 }
        p.alpha = 255
        val under = underlays[tier * 32 + phase]
        if (under != null) cv.drawBitmap(under, 0f, 0f, p)
        cv.scale(0.6f, 0.6f)
        cv.translate(80f, 80f + sin(2f * t) * 4f)
        cv.rotate(sin(1.7f * t) * 0.06f * 180f / PI.toFloat())
        // The power's animated sprite if there is one, else its cell of the shared icon strip (none for power 10).
        if (source?.clip(key) != null) {
            // The sprite loops twice over the 32 phases and is drawn 110 units wide.
            clip(cv, key, phase % 16, -55f, -55f, 110f, 110f)
        } else if (power != 10) {
            // The shared strip is indexed by the power's ordinal.
            clip(cv, "icons", power, -65f, -65f, 130f, 130f)
        }
        if (power == 1 || power == 17) {
            val n2 = if (power == 17) 3 else 1
            for (i in 0 until n2) {
                // Dots rise through y 18 to 58; with t = 1 and i = 0, tt = 18 + 35 = 53.
                val tt = 18 + (35 * t + i * 18) % 40
                p.color = if (power == 17) 0xff42ceef.toInt() else 0xfff0b008.toInt()
                r.set(17 + i * 12f, tt - 6f, 23 + i * 12f, tt + 6f); cv.drawOval(r, p)
            }
        }
        if (power == 14) {
            for (i in 0 until 3) {
                // Three dashes at x −20, 0 and 20 cycle through y 20 to 60.
                val tt = 20 + (25 * t + i * 19) % 40
                p.color = 0xffcfffff.toInt(); p.strokeWidth = 2f
                cv.drawLine(i * 20 - 20f, tt - 3f, i * 20 - 20f, tt + 3f, p)
            }
        }
        if (power == 18) {
            p.color = 0xffdeffff.toInt()
            // The scale by −1 mirrors one oval onto each side, and the two ovals flap by up to
            // 0.35 rad.
            for (s in -1..1 step 2) { cv.save(); cv.scale(s.toFloat(), 1f); cv.translate(26f, 0f)
                cv.rotate(sin(5f * t) * 0.35f * 180f / PI.toFloat())
                r.set(-10f, -6f, 26f, 6f); cv.drawOval(r, p); cv.restore() }
        }
        if (power == 2 || power == 11 || power == 12) {
            // Calm variants hold a steady glow instead of pulsing.
            val pulse = if (calm) 0.25f else 0.35f + sin(5f * t) * 0.3f
            glow(cv, 10f, 65f - 120f, 65f, pulse)
        }
        if (power == 10) for (i in 0 until 2) {
            // The two blocks sit half a turn apart on a 30-by-20 ellipse.
            val a = t * 3 + i * PI
            image(cv, if (i == 1) "block_sky" else "block_cherry", (cos(a).toFloat() * 30 - 15), (sin(a).toFloat() * 20 - 15), 30f, 30f)
        }
        // Catch-light sweeping across the round icon.
        cv.save(); path.reset(); path.addCircle(0f, 0f, 54f, Path.Direction.CW); cv.clipPath(path)
        // A 7-unit bar sweeps from x −80 once every 2.5 of t, clipped to the radius-54 circle.
        p.color = 0x3bffffff; val sx = -80 + (t % 2.5f) * 65f; cv.drawRect(sx, -60f, sx + 7, 60f, p); cv.restore()
        // A sparkle cross appears only on phases 0–2 and 24–26.
        if (phase % 24 < 3) { p.color = 0xffffffff.toInt(); p.strokeWidth = 3f
            cv.drawLine(40f, -52f, 40f, -36f, p); cv.drawLine(32f, -44f, 48f, -44f, p) }
        return bmp
    }

    /**
     * Phase is expected to be in 0..31, matching how the caches were filled.
     */
    fun draw(c: Canvas, power: Int, x: Float, y: Float, size: Float, tile: Boolean, alpha: Int, phase: Int, calm: Boolean) {
        if (power < 0 || power >= 19) return
        val glowIndex = when (power) { 2 -> 0; 11 -> 1; 12 -> 2; else -> -1 }
        val side = if (tile) 1 else 0
        val bmp = (if (calm && glowIndex >= 0) calmGlows[(glowIndex * 32 + phase) * 2 + side]
            else subjectFrames[(power * 32 + phase) * 2 + side]) ?: return
        // The bitmap overhangs the cell by 11.5% on each side; size 100 draws a 123-pixel square
        // starting at x − 11.5.
        r.set(x - size * 0.115f, y - size * 0.115f, x + size * 1.115f, y + size * 1.115f)
        p.alpha = alpha
        c.drawBitmap(bmp, null, r, p)
        p.alpha = 255
    }

    private fun clear() {
        for (i in subjectFrames.indices) { subjectFrames[i]?.recycle(); subjectFrames[i] = null }
        for (i in calmGlows.indices) { calmGlows[i]?.recycle(); calmGlows[i] = null }
    }
    /**
     * This also recycles the glow disc, which only the constructor creates.
     */
    fun release() { clear(); for (bmp in underlays) bmp?.recycle(); source = null; glow.recycle() }
}
