/*
 * Serializable record of one Long and three Strings for kotlinx.serialization.
 */
package com.solvetix.tv.update

import kotlinx.serialization.Serializable

@Serializable
data class Crash(
   val v: Long,
   val d: String,
   val what: String,
   val trace: String,
)
