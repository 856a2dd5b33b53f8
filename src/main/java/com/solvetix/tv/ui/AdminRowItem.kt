/*
 * Renders the admin-screen row for the player at index i of items as one fixed-height panel, with
 * a weighted text column on the left and confirm keys on the right. The unpair key appears only
 * when the player's admin flag is set, while the clear-record key appears on every row. Each key's
 * confirm callback is a remembered request object that carries actions, the player and the back
 * focus requester.
 */
package com.solvetix.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.solvetix.tv.game.AdminActions
import com.solvetix.tv.game.Remembered

/**
 * One player row on the admin screen: their name (lime while admin), a wins/points line, an
 * un-pair key while they are admin, and a clear-record key.
 */
@Composable
internal fun AdminRowItem(
    items: List<Remembered>,
    rowHeight: Float,
    actions: AdminActions,
    back: FocusRequester,
    i: Int,
) {
    run {
        // items[i] throws if i is outside the list's range, so the caller must pass a valid index.
        val p = items[i]
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(rowHeight.dp)
                    .panel(18.dp)
                    .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text column whatever width is left after the fixed 112 dp and
            // 160 dp keys and the 12 dp gaps.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                AdminText(
                    text = p.name,
                    modifier = Modifier.fillMaxWidth(),
                    color =
                        if (p.admin) {
                            SolvetixColors.lime
                        } else {
                            SolvetixColors.onBg
                        },
                    size = 32,
                )
                // For example, wins 3 and points 40 reads "3 wins / 40 pts".
                AdminText(
                    text = "${p.wins} wins / ${p.points} pts",
                    color = SolvetixColors.onBgDim,
                    size = 28,
                )
            }
            // For a non-admin player only the clear-record key is shown, so the text column gains
            // the 112 dp key width plus one gap.
            if (p.admin) {
                // The callback is remembered with actions and p as keys and is rebuilt when either
                // changes; back is not a key, so a new requester alone keeps the old callback.
                AdminConfirmKey(
                    label = "unpair",
                    modifier = Modifier.width(112.dp),
                    armedLabel = "sure?",
                    onConfirm = remember(actions, p) { RevokeAdminRequest(actions, p, back) },
                )
            }
            AdminConfirmKey(
                label = "clear record",
                modifier = Modifier.width(160.dp),
                armedLabel = "sure?",
                onConfirm = remember(actions, p) { ClearScoresRequest(actions, p, back) },
            )
        }
    }
}
