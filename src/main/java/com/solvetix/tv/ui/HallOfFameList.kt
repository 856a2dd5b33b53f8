package com.solvetix.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import com.solvetix.tv.game.AdminActions
import com.solvetix.tv.game.AdminModel

/** The remembered people on the admin screen, one [AdminRowItem] per row, in a list of whole rows. */
@Composable
internal fun BoxWithConstraintsScope.HallOfFameList(
    listState: LazyListState,
    model: AdminModel,
    actions: AdminActions,
    back: FocusRequester,
) {
    val cell = 80.dp
    val gap = 8.dp
    // Number of whole rows that fit the available height; the list is sized to exactly that many.
    val rows = ((maxHeight + gap) / (cell + gap)).toInt().coerceAtLeast(1)
    LazyColumn(
        Modifier.fillMaxWidth().height(rows * cell + (rows - 1) * gap),
        listState,
        verticalArrangement = Arrangement.spacedBy(gap),
    ) {
        if (model.people.isEmpty()) item(content = ComposableSingletonsAdminScreenKt.lambda1)
        // Keys must be unique in a LazyColumn, so two people sharing a ref would make it throw.
        items(model.people.size, key = { model.people[it].ref }) { i ->
            AdminRowItem(model.people, cell.value, actions, back, i)
        }
    }
}

/** Moves focus to [back] first, since the pressed key may vanish with the action, then runs it. */
internal fun performAdminAction(back: FocusRequester, action: () -> Unit) {
    back.requestFocus()
    action()
}
