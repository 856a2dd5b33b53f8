/*
 * Adapts a subgame context into a millisecond clock function.
 */
package com.solvetix.tv.games.impostor

import com.solvetix.tv.game.SubgameContext

private class ContextClock(private val receiver: SubgameContext): () -> Long {

        override fun invoke(): Long = receiver.nowMillis()
}
