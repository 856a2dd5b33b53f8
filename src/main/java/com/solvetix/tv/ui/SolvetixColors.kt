package com.solvetix.tv.ui

import androidx.compose.ui.graphics.Color

/** Shared neon palette. */
object SolvetixColors {
    val bgDeep = Color(0xFF0E0A1F)
    val bgPanel = Color(0xFF1C1438)
    /**
     * pink through violet also make up playerPalette below, so changing one recolors a player
     * accent too.
     */
    val pink = Color(0xFFFF3FA4)
    val lime = Color(0xFFB6FF4A)
    val cyan = Color(0xFF52E6FF)
    val yellow = Color(0xFFFFE23F)
    val orange = Color(0xFFFF7A3F)
    val violet = Color(0xFFB36BFF)
    val onBg = Color(0xFFF2ECFF)
    val onBgDim = Color(0xFFA99ECB)

    /** Player accent colors. */
    val playerPalette = listOf(pink, lime, cyan, yellow, orange, violet)
}
