/*
 * Lays out measured faces in one row from the left, spaced evenly and overlapping once the row
 * would be wider than the maximum width.
 */
package com.solvetix.tv.ui

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

private object WinnerSharedLastPolicy : MeasurePolicy {
   override fun MeasureScope.measure(faces: List<Measurable>, constraints: Constraints): MeasureResult {
      // Unbounded constraints let each face take its own size.
      val placeables = faces.map { it.measure(Constraints()) }
      val faceWidth = placeables.firstOrNull()?.width ?: 0
      // Faces sit at most 6dp apart and overlap when they would not fit into the max width.
      val step = if (placeables.size < 2) 0 else minOf(faceWidth + 6.dp.roundToPx(), (constraints.maxWidth - faceWidth) / (placeables.size - 1))
      return layout(constraints.maxWidth, constraints.maxHeight) {
         placeables.forEachIndexed { index, placeable ->
            placeable.place(index * step, 0)
         }
      }
   }
}
