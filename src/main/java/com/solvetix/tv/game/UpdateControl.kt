package com.solvetix.tv.game

import kotlinx.coroutines.flow.StateFlow

/** Lets the UI trigger an update check and install, and observe the update status. */
interface UpdateControl {
    /**
     * Collectors get the current status at once, then every change.
     */
    val status: StateFlow<UpdateStatus>
    fun check()
    fun install()
}
