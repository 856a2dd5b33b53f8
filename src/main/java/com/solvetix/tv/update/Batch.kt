package com.solvetix.tv.update

import kotlinx.serialization.Serializable

/**
 * Internal: HelloBook builds and reads it through the [Ledger].
 */
@Serializable
internal data class Batch(val id: String, val lists: Lists)
