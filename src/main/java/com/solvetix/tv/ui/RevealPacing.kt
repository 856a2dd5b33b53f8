package com.solvetix.tv.ui

/** Pacing for the winner reveal. */
object RevealPacing {
    const val DRUMROLL_MS = 1_500L

    /** Spreads about 3.2 s over [count] steps, clamped to 170..480 ms per step. */
    fun stepMs(count: Int): Long = (3_200L / count.coerceAtLeast(1)).coerceIn(170L, 480L)
}
