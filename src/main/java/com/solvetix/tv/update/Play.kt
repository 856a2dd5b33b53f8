/*
 * Serializable record with no defaults, so decoding fails if any key is absent.
 */
package com.solvetix.tv.update

import kotlinx.serialization.Serializable

@Serializable
data class Play(val g: String, val p: Int, val d: String)
