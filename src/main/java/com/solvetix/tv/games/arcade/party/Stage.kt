/*
 * Converts between world metres and screen pixels for a camera tilted by elev degrees. read builds
 * a Stage from JSON text and falls back to the defaults when the text is unusable.
 */
package com.solvetix.tv.games.arcade.party

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

data class Stage(val ppm: Double = 125.0, val origin: Point = Point(960.0, 610.0), val elev: Double = 35.0) {
    // Maps world metres onto the screen, tilted by the camera elevation in degrees.
    fun project(x: Double, y: Double, z: Double = 0.0): Point {
        val rad = elev * PI / 180; return Point(origin.x + x * ppm, origin.y - ppm * (y * sin(rad) + z * cos(rad)))
    }

    /**
     * Inverts project for points on the ground (z = 0): with the defaults, project(1.0, 0.0) gives
     * (1085, 610), and ground(1085, 610) gives back (1, 0).
     */
    fun ground(sx: Double, sy: Double): Point =
        Point((sx - origin.x) / ppm, (origin.y - sy) / (ppm * sin(elev * PI / 180)))

    companion object {
        // Every failure throws inside runCatching and yields Stage(): null text, bad JSON, a
        // missing key, ppm <= 0, or elev outside 1..89.
        fun read(text: String?): Stage = runCatching {
            val root = Json.parseToJsonElement(text!!).jsonObject
            val or = root["origin"]!!.jsonArray
            Stage(root["ppm"]!!.jsonPrimitive.double, Point(or[0].jsonPrimitive.double, or[1].jsonPrimitive.double), root["elev"]!!.jsonPrimitive.double).also {
                require(it.ppm > 0.0 && it.elev in 1.0..89.0)
            }
        }.getOrDefault(Stage())
    }
}
