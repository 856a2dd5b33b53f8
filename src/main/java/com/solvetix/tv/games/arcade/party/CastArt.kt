package com.solvetix.tv.games.arcade.party

import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.float
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.math.max
import kotlin.math.min

/**
 * The cast art: toy and hero sheets per cast id, plus the party's backdrop, tiles,
 * sky layers and display font.  Atlas layouts come from cast/cast.json, falling
 * back to fixed specs so a missing or broken file never crashes the show.
 */
class CastArt(val assets: AssetManager, ids: List<Int>,
              key: String, images: List<String>, sky: List<SkyLayer> = emptyList()) {

    /** Decodes an asset bitmap, or null when it is missing or unreadable. */
    fun bitmap(path: String, sample: Int = 1): Bitmap? = runCatching {
        assets.open(path).use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        }
    }.getOrNull()

    /**
     * Declared before arena and hero because spec reads it during construction; moved below them
     * it would still be null and every spec would fall back.
     */
    val json: JsonObject? = runCatching {
        Json.parseToJsonElement(assets.open("cast/cast.json").bufferedReader().use { it.readText() }).jsonObject
    }.getOrNull()

    /** Reads the atlas spec under [key] from cast.json, or [fallback] when it can't. */
    fun spec(key: String, fallback: AtlasSpec): AtlasSpec = runCatching {
        // Any missing key, wrong type or short foot array throws here and yields the fallback.
        val o = json!![key]!!.jsonObject
        val foot = o["foot"]!!.jsonArray
        AtlasSpec(
            o["cell"]!!.jsonPrimitive.int,
            o["cols"]!!.jsonPrimitive.int,
            o["span"]!!.jsonPrimitive.float,
            foot[0].jsonPrimitive.float,
            foot[1].jsonPrimitive.float,
            o["frames"]!!.jsonArray.map { it.jsonPrimitive.content }
        )
    }.getOrDefault(fallback)

    val arena: AtlasSpec = spec("arena", AtlasSpec(256, 4, 1.95f, 0.50f, 0.836f,
        (0..7).map { "d$it" } + listOf("cheer", "sad", "shock")))

    val hero: AtlasSpec = spec("hero", AtlasSpec(512, 3, 1.95f, 0.50f, 0.906f,
        listOf("idle", "cheer", "sad")))

    /**
     * Each id is decoded once; a missing or unreadable sheet maps to null.
     */
    val toys: Map<Int, Bitmap?> = ids.distinct().associateWith {
        bitmap("cast/a${it.toString().padStart(2, '0')}.webp")
    }

    val heroes: Map<Int, Bitmap?> = ids.distinct().associateWith {
        bitmap("cast/h${it.toString().padStart(2, '0')}.webp")
    }

    /** Square face crop per hero: the opaque span of the first cell, widened a little
     * and lifted 6px, clamped to the cell. */
    val faceCrops: Map<Int, Rect> = heroes.mapValues { (_, b) ->
        val cell = hero.cell
        // Inverted bounds, so any opaque pixel pulls them in; with a null or fully transparent
        // sheet they stay inverted and side becomes 1.
        var right = 0
        var left = cell
        var top = cell
        if (b != null) {
            for (y in 0 until cell) {
                for (x in 0 until cell) {
                    if (Color.alpha(b.getPixel(x, y)) > 0) {
                        left = min(left, x)
                        right = max(right, x)
                        top = min(top, y)
                    }
                }
            }
        }
        // Opaque width widened 4%, at least 1 and at most one cell: left 100, right 299 gives 200
        // and then 208.
        val side = ((right - left + 1).coerceAtLeast(1) * 1.04).toInt().coerceAtMost(cell)
        // Centres the square on the opaque span; side never exceeds cell, so the clamp range is
        // never empty.
        val x0 = ((left + right - side) / 2).coerceIn(0, cell - side)
        val y0 = (top - 6).coerceIn(0, cell - side)
        Rect(x0, y0, x0 + side, side + y0)
    }

    val bg: Bitmap? = bitmap("party/$key/bg.webp")
    val fg: Bitmap? = bitmap("party/$key/fg.webp")

    val tiles: List<Bitmap?> = images.map { bitmap("party/$key/$it") }
    val sky: List<Pair<SkyLayer, Bitmap?>> = sky.map { it to bitmap("party/$key/${it.image}", it.sample) }

    /** Bold display face, falling back to the default bold typeface. */
    val font: Typeface = runCatching {
        Typeface.createFromAsset(assets, "fonts/bricolage_extrabold.ttf")
    }.getOrDefault(Typeface.DEFAULT_BOLD)
}
