/*
 * Wraps winnerKitDrawCache as a function from CacheDrawScope to DrawResult, the shape of a cached
 * draw block, and holds the thirteen values that call needs.
 */
package com.solvetix.tv.ui

import android.graphics.Picture
import androidx.compose.runtime.MutableState
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle

class WinnerKitLambda22(val index: Int, val award: NightAward, val count: Int, val pair: Pair<kotlin.collections.List<kotlin.collections.List<Int>>, kotlin.collections.List<Int>>, val selected: Boolean, val label: String, val style: TextStyle, val color: Long, val labelStyle: TextStyle, val measurer: TextMeasurer, val onClick: () -> kotlin.Unit, val state: MutableState<Size>, val picture: Picture) : Function1<CacheDrawScope, DrawResult> {
   /**
    * Each call forwards every captured value unchanged and puts the scope last, so nothing is
    * computed here.
    */
   override fun invoke(scope: CacheDrawScope): DrawResult = winnerKitDrawCache(index, award, count, pair, selected, label, style, color, labelStyle, measurer, onClick, state, picture, scope)
}
