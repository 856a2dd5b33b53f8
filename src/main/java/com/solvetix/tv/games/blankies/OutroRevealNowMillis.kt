package com.solvetix.tv.games.blankies

import com.solvetix.tv.game.SubgameContext
import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to SubgameContext::nowMillis.
internal class OutroRevealNowMillis(boundReceiver: Any?) :
    FunctionReferenceImpl(0, boundReceiver, SubgameContext::class.java, "nowMillis", "nowMillis()J", 0),
    () -> Long {
    /**
     * The receiver must be a SubgameContext. Each call reads the time afresh.
     */
    override fun invoke(): Long {
        return (receiver as SubgameContext).nowMillis()
    }
}
