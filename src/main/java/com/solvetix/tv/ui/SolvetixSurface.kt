package com.solvetix.tv.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** TV surface vocabulary: panel tints, the shared corner radius and the panel brushes. */
object SolvetixSurface {
    // Tints.
    val PanelTop = Color(0x24FFFFFF)
    /**
     * Every tint is white with only alpha varying: 0x24 is about 14% opacity, 0x12 about 7%, so
     * the bottom is half as bright.
     */
    val PanelBottom = Color(0x12FFFFFF)
    /**
     * At 0x4D, about 30%, this is the most opaque tint.
     */
    val PanelRaised = Color(0x4DFFFFFF)
    val Hairline = Color(0x38FFFFFF)

    /** The shared corner radius. */
    val Radius = 32.dp

    /** Panel fill: brighter at the top, fading downward. */
    val panelBrush = Brush.verticalGradient(
        listOf(Color(0x2EFFFFFF), Color(0x0FFFFFFF)),
    )

    /** Vertical rim gradient for panel borders. */
    val rimBrush = Brush.verticalGradient(
        listOf(
            Color(0x8CFFFFFF),
            Color(0x1AFFFFFF),
            Color(0x29FFFFFF),
        ),
    )
}
