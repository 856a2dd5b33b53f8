package com.solvetix.tv.game

import kotlinx.serialization.Serializable

/** One page of game instructions: a title and a few short lines. */
@Serializable
data class HowToPage(val title: String, val lines: List<String>)
