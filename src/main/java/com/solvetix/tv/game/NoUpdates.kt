package com.solvetix.tv.game

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Inert [UpdateControl]: a fixed default status, and check and install do nothing. */
object NoUpdates : UpdateControl {
    /**
     * Nothing here ever sets this flow, so collectors only see the default status.
     */
    override val status: StateFlow<UpdateStatus> =
        MutableStateFlow(UpdateStatus())
    override fun check() {}
    override fun install() {}
}
