package com.solvetix.tv.games.bigbrain

import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.CoroutineScope

/**
 * Runs [load] inside the coroutine scope and returns the frame it produces.
 */
internal suspend fun CoroutineScope.loadAssetFrame(
    load: () -> ImageBitmap,
): ImageBitmap = load()
