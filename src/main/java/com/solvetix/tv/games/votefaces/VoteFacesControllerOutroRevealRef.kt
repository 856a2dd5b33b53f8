/*
 * Returns the context's current time in milliseconds each time it is invoked.
 */
package com.solvetix.tv.games.votefaces

import com.solvetix.tv.game.SubgameContext

private class VoteFacesControllerOutroRevealRef(@JvmField val receiver: SubgameContext) : Function0<Long> {
    override operator fun invoke(): Long = receiver.nowMillis()
}
