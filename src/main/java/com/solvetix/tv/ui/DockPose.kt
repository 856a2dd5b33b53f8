/*
 * Immutable holder with no logic that groups one dock item's position, size and offsets with its
 * laid-out DockText labels, two clip paths and a sheen brush; only initial may be null.
 */
package com.solvetix.tv.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Path

internal class DockPose(
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
    val face: Float,
    val faceX: Float,
    val faceY: Float,
    val nameStart: Float,
    val title: DockText,
    val name: DockText,
    val detail: DockText,
    val initial: DockText?,
    val clip: Path,
    val photoClip: Path,
    val sheen: Brush,
)
