package com.solvetix.tv.ui

/** Visual state of a tile. */
internal enum class TileState { COUNTING, CROWNED, PASSED_OVER }
