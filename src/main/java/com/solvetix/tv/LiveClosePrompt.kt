package com.solvetix.tv

import androidx.compose.runtime.MutableState
import com.solvetix.tv.game.SubgameController
import kotlinx.coroutines.CoroutineScope

/** Closes the admin menu as soon as a subgame controller is live. */
internal class LiveClosePrompt(private val liveController: SubgameController?, private val activity: MainActivity, private val adminOpen: MutableState<Boolean>, private val adminOnInstall: MutableState<Boolean>, private val pairingCode: MutableState<String?>) : suspend (CoroutineScope) -> Unit { override suspend fun invoke(scope: CoroutineScope) { if (liveController != null) closeAdmin(activity, adminOpen, adminOnInstall, pairingCode) } }
