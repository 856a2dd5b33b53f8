package com.solvetix.tv

import kotlinx.coroutines.CoroutineScope

/** Sends an admin action about a target occupant through the lobby server, if one is running. */
internal class AdminAskAction(private val activity: MainActivity, private val action: String, private val target: String?) : suspend (CoroutineScope) -> Unit { override suspend fun invoke(scope: CoroutineScope) { activity.server?.admin(action, target) } }
