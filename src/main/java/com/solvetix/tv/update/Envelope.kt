/*
 * Serializable holder of two strings, p and s; kotlinx.serialization fills in empty strings when
 * either is absent from input.
 */
package com.solvetix.tv.update

import kotlinx.serialization.Serializable

@Serializable
internal data class Envelope(val p: String = "", val s: String = "")
