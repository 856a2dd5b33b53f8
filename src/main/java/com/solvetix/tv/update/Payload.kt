/*
 * Serializable update payload; every property has a default, so input missing any key still
 * decodes.
 */
package com.solvetix.tv.update

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class Payload(
    @SerialName("for")
    val forId: String = "",
    val day: String = "",
    val n: String = "",
    val h: String = "",
    val b: String? = null,
    val motd: Motd? = null,
    val news: News? = null,
    val off: List<String> = emptyList(),
    val hold: Boolean = false,
)
