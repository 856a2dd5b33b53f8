/*
 * Calls the server's pushAdminInfo on every upstream emission and ignores the emitted Unit.
 */
package com.solvetix.tv.net

import kotlinx.coroutines.flow.FlowCollector

internal class AdminInfoCollector(private val server: LobbyServer) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) { server.pushAdminInfo() }
}
