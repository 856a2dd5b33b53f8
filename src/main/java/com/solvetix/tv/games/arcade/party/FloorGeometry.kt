package com.solvetix.tv.games.arcade.party

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

// =============================================================================
//  FloorGeometry
//
//  The floor game's tile grid: its size, tile spacing and tile image layout.
//  [read] parses it from JSON and falls back to the defaults below when the
//  text is missing or invalid.
// =============================================================================

data class FloorGeometry(
    val cols: Int = 6,
    val rows: Int = 4,
    /** Distance between adjacent tile centres. */
    val pitch: Double = 1.7,
    val tile: Double = 1.56,
    val thick: Double = 0.50,
    val anchor: Point = Point(0.5, 0.36),
    val imageWidth: Double? = null,
) : PartyGeometry {
    /** The centre of tile [index]. */
    fun center(index: Int): Point = Point(
        (index % cols - (cols - 1) / 2.0) * pitch,
        (index / cols - (rows - 1) / 2.0) * pitch,
    )

    companion object {
        // Any failure returns the defaults rather than throwing: null text, a missing key, a wrong
        // type or a failed range check.
        fun read(text: String?): FloorGeometry = try {
            val o = Json.parseToJsonElement(text!!).jsonObject
            // tileAnchor is optional. When given, it must hold at least two numbers, or parsing
            // falls back to the defaults.
            val anchor = o["tileAnchor"]?.jsonArray
            val g = FloorGeometry(
                cols = o["cols"]!!.jsonPrimitive.int,
                rows = o["rows"]!!.jsonPrimitive.int,
                pitch = o["pitch"]!!.jsonPrimitive.double,
                tile = o["tile"]!!.jsonPrimitive.double,
                thick = o["thick"]!!.jsonPrimitive.double,
                anchor = if (anchor == null) Point(0.5, 0.36)
                    else Point(anchor[0].jsonPrimitive.double, anchor[1].jsonPrimitive.double),
                imageWidth = o["tileImage"]?.jsonPrimitive?.double,
            )
            // Both axes are bounded to 2..12, and pitch and tile must be positive. thick, anchor
            // and imageWidth are not checked.
            require(g.cols in 2..12 && g.rows in 2..12 && g.pitch > 0 && g.tile > 0)
            g
        } catch (e: Throwable) { FloorGeometry() }
    }
}
