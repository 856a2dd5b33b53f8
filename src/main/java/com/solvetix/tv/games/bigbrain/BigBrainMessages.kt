/*
 * Builds trivia JSON messages from a type tag plus loosely typed fields, converting nested maps,
 * lists and scalars through wireValue.
 */
package com.solvetix.tv.games.bigbrain

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// Converts plain values, maps and iterables into JSON elements, recursively.
private fun wireValue(value: Any?): JsonElement = when (value) {
    // Map keys go through toString, so two keys that print alike collapse to one entry; any
    // unlisted type, such as a Char, throws IllegalStateException.
    null -> JsonNull
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Map<*, *> -> JsonObject(value.entries.associate { it.key.toString() to wireValue(it.value) })
    is Iterable<*> -> JsonArray(value.map(::wireValue))
    else -> error("unsupported wire value")
}

/**
 * A field named type replaces the tag, since plus keeps the right map's value.
 */
fun brainRoundMessage(type: String, fields: Map<String, Any?>): JsonObject = JsonObject(
    mapOf("type" to JsonPrimitive(type)) + fields.mapValues { (_, value) -> wireValue(value) },
)
