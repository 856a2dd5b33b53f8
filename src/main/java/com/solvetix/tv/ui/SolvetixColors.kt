package com.solvetix.tv.ui

import androidx.compose.ui.graphics.Color

/** Shared neon palette. */
object SolvetixColors {
    val BgDeep = Color(0xFF0E0A1F)
    val BgPanel = Color(0xFF1C1438)
    /**
     * Pink through Violet also make up playerPalette below, so changing one recolors a player
     * accent too.
     */
    val Pink = Color(0xFFFF3FA4)
    val Lime = Color(0xFFB6FF4A)
    val Cyan = Color(0xFF52E6FF)
    val Yellow = Color(0xFFFFE23F)
    val Orange = Color(0xFFFF7A3F)
    val Violet = Color(0xFFB36BFF)
    val OnBg = Color(0xFFF2ECFF)
    val OnBgDim = Color(0xFFA99ECB)

    /** Player accent colors. */
    val playerPalette = listOf(Pink, Lime, Cyan, Yellow, Orange, Violet)
}
