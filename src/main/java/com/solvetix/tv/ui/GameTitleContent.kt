package com.solvetix.tv.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Content of a game title's key: the game's mark, filling the key with a 40dp inset. */
internal fun gameTitleContent(
    gameId: String,
    accent: Color,
): @Composable BoxScope.() -> Unit = {
    GameMark(gameId, accent, Modifier.fillMaxSize().padding(40.dp))
}
