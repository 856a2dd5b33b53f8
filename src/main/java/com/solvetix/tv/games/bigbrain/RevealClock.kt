package com.solvetix.tv.games.bigbrain

/**
 * Bound reference, so every call reads the context's clock at that moment.
 */
private fun BigBrainController.revealClock(): () -> Long = ctx::nowMillis
