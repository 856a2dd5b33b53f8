/*
 * Holds every argument of lobbyScreenContent as fields and acts as a two-argument function:
 * calling it forwards the stored values plus the caller's two arguments to lobbyScreenContent and
 * returns that result.
 */
package com.solvetix.tv.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.ImageBitmap
import com.solvetix.tv.state.AvatarStore
import com.solvetix.tv.state.GameState
import com.solvetix.tv.state.Player

class LobbyScreenLambda8(val state: GameState.LobbyState, val bitmap: ImageBitmap?, val store: AvatarStore, val onSelect: (Player) -> Unit, val onA: () -> Unit, val onB: () -> Unit, val onC: () -> Unit, val items: List<Triple<String, String, Boolean>>, val onD: () -> Unit, val name: String, val detail: String, val onE: (() -> Unit)?, val others: List<Player>, val first: Int, val second: Int, val third: Int, val fourth: Int) : Function2<Any?, Any?, Any?> {

    override fun invoke(p1: Any?, p2: Any?): Any? {
        // p1 must be a Composer and p2 an Int, or these casts throw ClassCastException.
        return lobbyScreenContent(state, bitmap, store, onSelect, onA, onB, onC, items, onD, name, detail, onE, others, first, second, third, fourth, p1 as Composer, p2 as Int)
    }
}
