package com.solvetix.tv.ui

// What the finale shows at one point of its reveal.
data class FinaleFrame(
  val title: Float,
  val visibleRows: Set<Int>, // rows revealed so far
  val suspense: Boolean,
  val winner: Boolean,
  val count: Float,
  val how: Boolean,
  val awards: Int,          // awards revealed so far
  val roast: Boolean,
)
