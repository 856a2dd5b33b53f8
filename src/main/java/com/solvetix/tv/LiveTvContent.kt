package com.solvetix.tv

import androidx.compose.runtime.Composable
import com.solvetix.tv.game.SubgameController

/** The TV-side content of the live subgame: delegates to [SubgameController.TvScreen]. */
@Composable
internal fun LiveTvContent(liveController: SubgameController) {
    // All TV drawing for the live subgame comes from the controller.
    liveController.TvScreen()
}
