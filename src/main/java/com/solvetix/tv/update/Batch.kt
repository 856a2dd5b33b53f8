package com.solvetix.tv.update

import kotlinx.serialization.Serializable

/**
 * Private, so only this file can build or read a Batch.
 */
@Serializable
private data class Batch(val id: String, val lists: Lists)
