package com.solvetix.tv.games.bigbrain

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import kotlin.math.min

/**
 * Measures the single child at a fixed 1920×1080 stage size, centres it in the
 * available space and scales it uniformly so the stage fits.
 */
internal object BrainScreenPreviewMeasurePolicy : MeasurePolicy {
    override fun MeasureScope.measure(
        children: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        val sw = 1920.dp.roundToPx()
        val sh = 1080.dp.roundToPx()
        val placeable = children.single().measure(Constraints.fixed(sw, sh))
        // Uniform scale from the tighter axis. For example, 960×540 px available for a 1920×1080
        // px stage gives 0.5.
        val scale = min(constraints.maxWidth / sw.toFloat(), constraints.maxHeight / sh.toFloat())
        return layout(constraints.maxWidth, constraints.maxHeight) {
            // Offsets use the unscaled size and may be negative. The layer scales about its centre
            // by default, so the shrunk stage stays centred.
            placeable.placeWithLayer(
                x = (constraints.maxWidth - sw) / 2,
                y = (constraints.maxHeight - sh) / 2,
            ) {
                scaleX = scale
                scaleY = scale
            }
        }
    }
}
