/*
 * Shows the admin screen's people as a vertical lazy list of fixed-height tiles, sized to whole
 * rows of the box's height, or a hint line when there are none; each tile's delete callback hands
 * that person's name to the admin actions.
 */
package com.solvetix.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvetix.tv.game.AdminActions
import com.solvetix.tv.game.AdminModel

/** The list of remembered people on the admin screen, one tile per row. */
@Composable
internal fun BoxWithConstraintsScope.AdminPeopleGrid(
    listState: LazyListState,
    model: AdminModel,
    actions: AdminActions,
    back: FocusRequester,
) {
    val cell = 80.dp
    val gap = 8.dp
    // Number of whole rows that fit the available height; the list is sized to exactly that many.
    val columns = ((maxHeight + gap) / (cell + gap)).toInt().coerceAtLeast(1)
    // With a maxHeight of 360dp, (360 + 8) / (80 + 8) gives 4.18, so 4 rows, and the list is 4 ×
    // 80 + 3 × 8 = 344dp tall.
    LazyColumn(
        Modifier.fillMaxWidth().height(columns * cell + (columns - 1) * gap),
        listState,
        verticalArrangement = Arrangement.spacedBy(gap),
    ) {
        // The hint is the list's only item when people is empty, because the items call below then
        // adds nothing.
        if (model.people.isEmpty()) {
            item {
                Text(
                    "No tagged people yet. Tag someone in a photo, then Recognize — or tap " +
                        "\"Import ML Kit's tags\" to seed from Google Photos.",
                    color = SolvetixTheme.colors.textSecondary,
                    fontSize = 14.sp,
                )
            }
        }
        // Keys come from ref, so refs must be unique: Compose rejects duplicate keys in a lazy
        // list.
        items(model.people, key = { it.ref }) { person ->
            PersonTile(
                person,
                cell,
                { actions.deletePerson(person.name) },
                back,
            )
        }
    }
}
