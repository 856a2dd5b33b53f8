/*
 * Captures one traveler's position inputs as a function from Density to IntOffset, so the offset
 * is computed by potatoStageOffset only when a density is supplied.
 */
package com.solvetix.tv.games.arcade

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset

/** Screen offset of one traveler in the potato stage. */
internal class PotatoStageOffset(
    private val index: Int,
    private val folded: Boolean,
    private val count: Int,
    private val now: Long,
    private val w: Float,
    private val h: Float,
) : (Density) -> IntOffset {

    /**
     * Each call forwards the stored fields, in constructor order, together with the caller's
     * density.
     */
    override fun invoke(density: Density) = potatoStageOffset(
        index, folded, count, now, w, h, density,
    )
}
