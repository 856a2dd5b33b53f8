package com.solvetix.tv.update

import kotlinx.serialization.Serializable

/**
 * The update manifest: the version as a code and as a name, the APK file name, its SHA-256 and its size.
 */
@Serializable
data class UpdateManifest(
    val versionCode: Int,
    val versionName: String,
    val apk: String = "solvetix.apk",
    val sha256: String,
    val size: Long = 0,
)
