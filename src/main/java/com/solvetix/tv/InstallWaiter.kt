package com.solvetix.tv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.solvetix.tv.game.UpdateStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Once the room is empty, an update can be installed without asking for permission and the admin
 * menu is closed, waits a short quiet delay and then hands off to the installer.
 */
internal class InstallWaiter(private val roomEmpty: Boolean, private val activity: MainActivity, private val update: State<UpdateStatus>, private val adminOpen: MutableState<Boolean>) : suspend (CoroutineScope) -> Unit { override suspend fun invoke(scope: CoroutineScope) { if (roomEmpty && update.value.canInstall && !update.value.needsAllow && !adminOpen.value) {
                // The room, update and menu conditions are checked only before this wait, not
                // after it.
                delay(15_000)
                activity.updater.installIfWaiting()
            }
    } }
