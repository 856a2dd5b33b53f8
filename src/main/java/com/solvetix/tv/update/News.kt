/*
 * Serializable record pairing a numeric v and a title with text lines, which default to an empty
 * list when absent.
 */
package com.solvetix.tv.update

import kotlinx.serialization.Serializable

@Serializable
data class News(val v: Long, val title: String, val lines: List<String> = emptyList())
