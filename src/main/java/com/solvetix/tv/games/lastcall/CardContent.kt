/*
 * Draws a card screen as a single centred Hero built from the card's kind, number and go flag.
 */
package com.solvetix.tv.games.lastcall

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

internal class CardContent(private val screen: LcScreen) {
    @Composable
    fun BoxScope.invoke() {
        // The caller must pass a Card, because any other LcScreen makes this cast throw.
        val card = screen as LcScreen.Card
        Hero(mark(card.kind, card.number, card.go), 140, modifier = Modifier.align(Alignment.Center))
    }
}
