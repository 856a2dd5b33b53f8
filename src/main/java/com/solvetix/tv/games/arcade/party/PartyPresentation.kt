package com.solvetix.tv.games.arcade.party

import android.graphics.Bitmap
import android.graphics.Canvas

/**
 * How a party game is presented: its plates, the images its painter uses,
 * the painter itself, and the texts shown for it.
 */
data class PartyPresentation(
    val plates: PlateLayout,
    val images: List<String>,
    val painter: (Canvas, PartyProp, Stage, PartyGeometry, List<Bitmap?>, Double, Boolean) -> Unit,
    val title: String,
    val rules: String,
    val hint: String,
    val winnerLine: String,
    val sky: List<SkyLayer> = emptyList(),
    val card: RulesCard? = null,
)
