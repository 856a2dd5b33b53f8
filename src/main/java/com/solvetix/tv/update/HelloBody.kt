/*
 * Serializable payload with required id, version, nonce, kind, sdk and updated values, plus an
 * optional batch and optional lists.
 */
package com.solvetix.tv.update

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Id, version and nonce use the keys i, v and n; fields defaulting to null may be absent when
 * decoding.
 */
@Serializable
data class HelloBody(
    @SerialName("i") val id: String,
    @SerialName("v") val version: Long,
    @SerialName("n") val nonce: String,
    val batch: String? = null,
    val kind: String,
    val sdk: Int,
    val updated: Boolean,
    val shown: List<String>? = null,
    val ok: List<String>? = null,
    val plays: List<Play>? = null,
    val crashes: List<Crash>? = null,
    val feedback: List<Said>? = null,
)
