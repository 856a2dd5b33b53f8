/*
 * Bundles four numbers, two integers and a string list into one immutable value with generated
 * equality.
 */
package com.solvetix.tv.games.arcade.party

data class AtlasSpec(
    val cell: Int,
    val cols: Int,
    val span: Float,
    val footX: Float,
    val footY: Float,
    val frames: List<String>,
)
