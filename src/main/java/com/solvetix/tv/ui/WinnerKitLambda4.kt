/*
 * Wraps winnerKitDrawStroke as a function from DrawScope to Unit, the shape of a draw block, so
 * the fourteen values captured at construction reach it on every draw.
 */
package com.solvetix.tv.ui

import android.graphics.Picture
import androidx.compose.runtime.MutableState
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

class WinnerKitLambda4(val onDone: () -> kotlin.Unit, val poses: Array<DockPose>, val color1: Long, val color2: Long, val color3: Long, val stroke: Stroke, val range: Pair<kotlin.collections.List<kotlin.collections.List<Int>>, kotlin.collections.List<Int>>, val offset: IntOffset, val size: IntSize, val visible: Boolean, val cacheScope: CacheDrawScope, val state: MutableState<Size>, val outlineStroke: Stroke, val picture: Picture) : Function1<DrawScope, kotlin.Unit> {
   /**
    * The incoming DrawScope is passed last, so the callee gets both the captured cacheScope and
    * the scope of the current draw.
    */
   override fun invoke(outer: DrawScope) {
      return winnerKitDrawStroke(onDone, poses, color1, color2, color3, stroke, range, offset, size, visible, cacheScope, state, outlineStroke, picture, outer)
   }
}
