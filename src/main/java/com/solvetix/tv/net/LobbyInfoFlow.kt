/*
 * Wraps an upstream flow so that each element, expected to be a LobbyState, is mapped to the
 * server's LobbyInfo message through LobbyInfoMapCollector.
 */
package com.solvetix.tv.net

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class LobbyInfoFlow(
    private val upstream: Flow<Any?>,
    private val server: LobbyServer,
) : Flow<WireMessage.LobbyInfo> {
    override suspend fun collect(collector: FlowCollector<WireMessage.LobbyInfo>) { upstream.collect(LobbyInfoMapCollector(collector, server)) }
}
