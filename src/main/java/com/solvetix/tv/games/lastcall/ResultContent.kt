/*
 * Draws a result screen as a single centred Hero at size 96, smaller than the card screen's 140.
 */
package com.solvetix.tv.games.lastcall

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

internal class ResultContent(private val screen: LcScreen) {
    @Composable
    fun BoxScope.invoke() {
        val result = screen as LcScreen.Result
        // Shows next when it is not null and falls back to number otherwise. The third argument is
        // always true here.
        Hero(mark(result.kind, result.next ?: result.number, true), 96, modifier = Modifier.align(Alignment.Center))
    }
}
