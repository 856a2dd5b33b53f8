/*
 * Wraps an upstream flow so that EndOfNightMapCollector turns each element into the lobby's
 * endOfNight flag.
 */
package com.solvetix.tv.net

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class EndOfNightFlow(
    private val upstream: Flow<Any?>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) { upstream.collect(EndOfNightMapCollector(collector)) }
}
