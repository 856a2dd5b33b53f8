package com.solvetix.tv.game

import kotlinx.serialization.Serializable

/**
 * Updater state as seen by any viewer.
 *
 * - [text]: the headline line.
 * - [canInstall]: an update is ready to install.
 * - [busy]: an update check or fetch is in progress.
 * - [ready]: which version is ready.
 * - [needsAllow]: the install permission still has to be allowed.
 */
@Serializable
data class UpdateStatus(
    val text: String = "",
    val canInstall: Boolean = false,
    val busy: Boolean = false,
    val ready: String = "",
    val needsAllow: Boolean = false,
) {
    /** Install hint: the allow hint while permission is missing, else the close note. */
    val installNote: String
        get() = if (needsAllow) "first time? set solvetix to allowed." else "closes briefly to install."
}
