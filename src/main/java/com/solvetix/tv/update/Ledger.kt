/*
 * Serializable update state: an optional batch, waiting lists, a list of strings, and a counter
 * paired with a day string.
 */
package com.solvetix.tv.update

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding substitutes that default for any missing key.
 */
@Serializable
internal data class Ledger(
    val batch: Batch? = null,
    val waiting: Lists = Lists(),
    val told: List<String> = emptyList(),
    val saidDay: String = "",
    val saidCount: Int = 0,
)
