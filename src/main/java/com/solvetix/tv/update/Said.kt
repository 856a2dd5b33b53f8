package com.solvetix.tv.update

import kotlinx.serialization.Serializable

/** A line of text together with its `d` value. */
@Serializable
data class Said(val d: String, val text: String)
