package com.solvetix.tv.games.votefaces

import com.solvetix.tv.game.SubgameContext
import com.solvetix.tv.game.SubgameController
import kotlinx.coroutines.flow.MutableStateFlow

// The intro screen text left here describes another game; the class stands in VoteFacesController.kt.
class VoteFacesController(private val ctx: SubgameContext) : SubgameController {

    private val _screen = MutableStateFlow<ScreenState>(ScreenState.Intro(
        rules = "A random panel of AI 'players' is shown. Everyone votes (tap a panelist's icon) for the person the panel says wrote it. The most votes wins the round.",
        header = "Vote Faces",
        subheader = "Tap panelists on the shared screen friends look at",
    ))
}
