package com.solvetix.tv.games.lolbrick

import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import kotlin.math.ceil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.float
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The hand-drawn BrickFight art pack (assets/lolbrick/), described by
 * pack.json.
 *
 * - clips: sprite sheets from the "clips" and "sheets" sections, each a
 *   uniform cols×rows grid sliced per frame by source rect.
 * - images: single bitmaps from the "images" section.
 * - pinSurfaces: pre-composed pin-up cards built from the "pinup_" images.
 *
 * Any asset that is missing or fails to decode is simply not loaded.
 */
class BrickArt private constructor(
    /** Clip sheets by clip key. */
    private val clips: Map<String, Clip>,
    /** Decoded images by image key. */
    private val images: Map<String, Bitmap>,
    /** Brush-lettering display font. */
    val font: Typeface,
    /** Caption font; equals [font] unless given. */
    val pickFont: Typeface = font,
    /** Per-image focal point, fractions of the frame. */
    private val focuses: Map<String, FloatArray> = emptyMap(),
    /** Pre-painted pin-up card surfaces, keyed "pinup_<fighter>". */
    private val pinSurfaces: Map<String, Bitmap> = emptyMap(),
) {
    /** Decoded size of all bitmaps held by this load. */
    val bytes: Long = pinSurfaces.values.sumOf { it.allocationByteCount.toLong() } +
        clips.values.distinct().sumOf { c -> c.pages.sumOf { it.allocationByteCount.toLong() } } +
        images.values.sumOf { it.allocationByteCount.toLong() }

    /** The composed pin-up card ("pinup_<key>"), or null when the image
     *  didn't decode. */
    fun pinupSurface(name: String): Bitmap? = pinSurfaces[name]

    /** Object-position focal x for a cover-crop (0.5 = center). */
    fun focusX(name: String): Float = focuses[name]?.get(0) ?: 0.5f
    /** Object-position focal y — defaults near the top. */
    fun focusY(name: String): Float = focuses[name]?.get(1) ?: 0.22f

    /** A decoded clip sheet: frames in a [cols]-wide grid of [w]×[h] cells,
     *  split across [pages] of [pageFrames] frames each; single-page sheets
     *  have pages = listOf(bitmap). */
    class Clip(
        val bitmap: Bitmap,
        val w: Int, val h: Int, val cols: Int, val n: Int, val fps: Float,
        val pages: List<Bitmap> = listOf(bitmap),
        val pageFrames: Int = n,
    ) {
        val seconds: Float get() = if (fps > 0f) n / fps else 0f
        /** Frame index for an action `age` (s). `loop` wraps; otherwise the
         *  index is clamped so a one-shot holds its last frame. */
        fun frameAt(age: Float, loop: Boolean = false): Int {
            // Truncates toward zero, so at 12 fps an age of 0.45 s gives frame 5 (5.4).
            val f = (age * fps).toInt()
            // A clip with n = 0 throws here: floorMod by zero, and coerceIn(0, -1) rejects its
            // empty range. The loop branch also wraps negative ages back into 0..n-1.
            return if (loop) Math.floorMod(f, n) else f.coerceIn(0, n - 1)
        }
        /** Blit frame [frame] into [dst], using [src] as the reusable source
         *  rect, from page frame/pageFrames. */
        fun draw(canvas: Canvas, frame: Int, dst: RectF, paint: Paint, src: Rect) {
            val f = frame.coerceIn(0, n - 1)
            // With pageFrames 16 and cols 4, frame 37 is on page 2 at index 5, so col 1, row 1.
            val i = f % pageFrames                     // frame within its page
            val col = i % cols; val row = i / cols
            // w and h were already divided by the sample size, so this rect is in decoded pixels.
            src.set(col * w, row * h, col * w + w, row * h + h)
            canvas.drawBitmap(pages[f / pageFrames], src, dst, paint)
        }
    }

    fun clip(name: String): Clip? = clips[name]
    fun image(name: String): Bitmap? = images[name]

    /** Recycle every bitmap held. Safe to call twice. */
    fun release() {
        pinSurfaces.values.forEach { if (!it.isRecycled) it.recycle() }
        // Aliased keys hold the same pages, so the isRecycled check skips pages already recycled
        // through another key.
        clips.values.forEach { c -> c.pages.forEach { if (!it.isRecycled) it.recycle() } }
        images.values.forEach { if (!it.isRecycled) it.recycle() }
    }

    companion object {
        /** assets/ subfolder. */
        const val DIR = "lolbrick"

        /** Fighter keys in entry order. */
        val FIGHTER_KEYS = Fighter.entries.map { it.key }

        /** Signature clips owned by a fighter without carrying its key
         *  prefix: fighter key → clip key. */
        private val SIGNATURE_CLIPS = mapOf(
            "soldier" to "air_strike",
            "goon" to "ground_pound",
            "glam" to "heartbreaker",
            "dj" to "bass_drop",
        )

        /** The fighter key a clip belongs to — by key prefix, or by the
         *  signature table. */
        internal fun ownerOf(name: String): String? =
            FIGHTER_KEYS.firstOrNull { name.startsWith("${it}_") }
                ?: SIGNATURE_CLIPS.entries.firstOrNull { it.value == name }?.key

        /** No art at all, with the default bold face. */
        fun empty() = BrickArt(
            emptyMap(), emptyMap(),
            Typeface.DEFAULT_BOLD,
        )

        /**
         * Decode the pack. [fighters] limits which fighters' art loads
         * (indices into [FIGHTER_KEYS]).
         */
        suspend fun load(
            assets: AssetManager,
            fighters: Set<Int> = Fighter.entries.indices.toSet(),
            /** Skip the "clips" section and load only the stills. */
            stillsOnly: Boolean = false,
            gpu: Boolean = true,
            /** Decode clips at half size when both cell sides are even. */
            half: Boolean = false,
        ): BrickArt = withContext(Dispatchers.Default) {
            // A missing or malformed pack.json makes load throw. It does not fall back to empty().
            val pack = Json.parseToJsonElement(
                assets.open("$DIR/pack.json").bufferedReader().use { it.readText() }
            ).jsonObject
            // Each index must be a valid position in FIGHTER_KEYS, or this throws.
            val wanted = fighters.map { FIGHTER_KEYS[it] }.toSet()
            // Alias entries (alias_of) are skipped here and re-pointed once
            // the real sheets are decoded.
            coroutineScope {
                // stillsOnly skips only the "clips" section; "sheets" entries still load.
                val clipJobs = listOf("clips", "sheets").flatMap { section ->
                (pack[section]?.jsonObject ?: JsonObject(emptyMap())).entries
                   .filter { (k, _) -> keep(wanted, k) && !(stillsOnly && section == "clips") }
                   .filter { it.value.jsonObject["alias_of"] == null }
                   .map { (key, value) ->
                          val jv = value.jsonObject
                          // Only "clips" entries are halved, and only when both cell sides are
                          // even, so every cell edge still lands on a whole pixel after the 2×
                          // subsample.
                          val sample = if (half && section == "clips" &&
                              jv["w"]!!.jsonPrimitive.int % 2 == 0 &&
                              jv["h"]!!.jsonPrimitive.int % 2 == 0) 2 else 1
                          async {
                           val entry = jv
                           // "files" lists one file per page; otherwise a single "file".
                           val files = jv["files"]?.jsonArray?.map { it.jsonPrimitive.content }
                               ?: listOf(entry["file"]!!.jsonPrimitive.content)
                           val pages = ArrayList<Bitmap>()
                           for (f in files) {
                               val bmp = decode(this@withContext, assets, key, f, sample)
                                   ?: return@async null.also { pages.forEach { it.recycle() } }
                               pages.add(bmp)
                           }
                           key to Clip(
                               pages[0],
                               entry["w"]!!.jsonPrimitive.int / sample,
                               entry["h"]!!.jsonPrimitive.int / sample,
                               entry["cols"]!!.jsonPrimitive.int,
                               entry["n"]!!.jsonPrimitive.int,
                               entry["fps"]?.jsonPrimitive?.float ?: 0f,
                               pages,
                               entry["page_frames"]?.jsonPrimitive?.int
                                   ?: entry["n"]!!.jsonPrimitive.int,
                           )
                       }
                   }
               }
            val imagesObj = pack["images"]?.jsonObject ?: JsonObject(emptyMap())
            val imageJobs = imagesObj
               .filterKeys { keep(wanted, it) }
               .map { (key, value) ->
                   async {
                       key to (decode(this@withContext, assets, key,
                           value.jsonObject["file"]!!.jsonPrimitive.content, 1)
                           ?: return@async null)
                   }
               }
            val brush = runCatching {
                Typeface.createFromAsset(assets, "fonts/lolbrick_brush.ttf")
            }.getOrDefault(Typeface.DEFAULT_BOLD)
            // All clip decodes must finish before aliases resolve, since an alias may name any
            // clip.
            val clips = clipJobs.awaitAll().filterNotNull().toMap().toMutableMap()
            // Resolve after the decode joins — aliases may point at any clip.
            (pack["clips"]?.jsonObject ?: JsonObject(emptyMap())).forEach { (key, value) ->
                val target = value.jsonObject["alias_of"]?.jsonPrimitive?.content
                    ?: return@forEach
                // An alias whose target didn't load stays absent. A resolved alias shares the
                // target's Clip, so its pages appear twice in the map.
                clips[target]?.let { clips[key] = it }
            }
            // Falls back to the brush face, which itself falls back to DEFAULT_BOLD.
            val font = runCatching {
                Typeface.createFromAsset(assets, "fonts/bricolage_extrabold.ttf")
            }.getOrDefault(brush)
            // Focal points for every image entry.
            val focusMap = HashMap<String, FloatArray>()
            // A focus array needs at least two numbers (x, y as frame fractions). Extra values are
            // ignored.
            imagesObj.forEach { (key, value) ->
                val f = value.jsonObject["focus"]?.jsonArray ?: return@forEach
                if (f.size < 2) return@forEach
                focusMap[key] = floatArrayOf(
                    f[0].jsonPrimitive.float, f[1].jsonPrimitive.float)
            }
            // Pin-up cards are baked once at a 9:18 cell(4) aspect: the art
            // cover-cropped at its focal point, then a gradient darkening
            // the bottom third.
            val imagesMap = imageJobs.awaitAll().filterNotNull().toMap()
            val pinSurfaces = HashMap<String, Bitmap>()
            // If cell(4) were 20, the card would be 180×360.
            val cw = ceil(BrickDesign.cell(4) * 9).toInt()
            val ch = ceil(BrickDesign.cell(4) * 18).toInt()
            imagesMap.forEach { (key, src) ->
                if (!key.startsWith("pinup_")) return@forEach
                val bmp = Bitmap.createBitmap(cw, ch, Bitmap.Config.ARGB_8888)
                val c = Canvas(bmp)
                val pp = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
                // Cover scale: the larger ratio makes the art fill both sides. Example: a
                // 1000×1000 source into 180×360 gives 0.36, so 360×360.
                val c0 = maxOf(cw.toFloat() / src.width, ch.toFloat() / src.height)
                val iw = src.width * c0; val ih = src.height * c0
                val fk = focusMap[key]
                // ox is zero or negative. Focus 0 pins the left edge, 1 the right, and 0.5 gives
                // -90 in the example above.
                val ox = (cw - iw) * (fk?.get(0) ?: 0.5f)
                val oy = (ch - ih) * (fk?.get(1) ?: 0.22f)
                c.drawBitmap(src, null, RectF(
                    ox, oy, ox + iw, oy + ih), pp)
                // Fades from fully transparent (alpha 0) at two-thirds height to alpha 0x55 at the
                // bottom edge.
                pp.shader = LinearGradient(
                    0f, ch * 2f / 3f, 0f, ch.toFloat(),
                    0x071328, 0x55071328,
                    Shader.TileMode.CLAMP)
                // The shader is set only after the art is drawn, so it tints just this rect.
                c.drawRect(0f, ch * 2f / 3f, cw.toFloat(), ch.toFloat(), pp)
                pinSurfaces[key] = bmp
            }
            // Positional arguments: brush becomes the display font, and the bricolage face (or
            // brush as fallback) becomes pickFont.
            BrickArt(clips, imagesMap, brush, font, focusMap, pinSurfaces)
        }
        }

        /** Keep a key unless it is a cel (*_cel), an FX entry (fx_*), or
         *  belongs to a fighter that isn't wanted. Keys with no owning
         *  fighter are kept. */
        private fun keep(wanted: Set<String>, key: String): Boolean {
            val owner = ownerOf(key)
            // The cel and fx filters apply even to keys that have no owning fighter.
            return !key.endsWith("_cel") && !key.startsWith("fx_") && (owner == null || owner in wanted)
        }

        /** Decode an art asset at the given sample size; null on failure. */
        private fun decode(scope: CoroutineScope, assets: AssetManager, key: String, file: String, sample: Int): Bitmap? {
            return runCatching {
                val opts = BitmapFactory.Options().apply {
                    inSampleSize = sample
                    inPreferredConfig = Bitmap.Config.ARGB_8888
                }
                // A missing file throws inside runCatching, and undecodable data gives null; both
                // end as null.
                val bmp = assets.open("$DIR/$file").use { BitmapFactory.decodeStream(it, null, opts) }
                // Prepares the bitmap for drawing during load rather than on its first draw.
                bmp?.prepareToDraw()
                bmp
            }.getOrNull()
        }

    }
}
