/*
 * Draws the impostor game's reveal screen from a RevealPhase state: a header row above a tally
 * grid. Before unmasking, the header shows only a heading, which changes once every accusation in
 * order has been shown. After unmasking, it shows whether the impostor was caught, their name and
 * tag, and a key panel supplied by the controller. The grid counts only the first shown
 * accusations, coloured by each accuser's colour index. The caught flag picks lime or pink for
 * both the verdict text and the grid.
 */
package com.solvetix.tv.games.impostor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solvetix.tv.state.Player
import com.solvetix.tv.ui.FitText
import com.solvetix.tv.ui.GameKey
import com.solvetix.tv.ui.SolvetixColors
import com.solvetix.tv.ui.TallyGrid

/** The reveal stage: the accusations one by one, then who it really was and their task. */
@Composable
internal fun ColumnScope.RevealStage(state: ImpostorController.ScreenState.RevealPhase, accent: Color, controller: ImpostorController) {
            // Lookup for the impostor's display name and the accusers' colour indexes; if two
            // players share an id, associateBy keeps the last one.
            val byId: Map<String, Player> = state.players.associateBy { player -> player.id }
            Row(
                Modifier.fillMaxWidth().height(284.dp),
                horizontalArrangement = Arrangement.spacedBy(32.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // The state's unmasked flag switches between the verdict view and the running
                    // accusation heading.
                    if (state.unmasked) {
                        FitText(
                            if (state.caught) "caught" else "got away with it",
                            color = if (state.caught) SolvetixColors.lime else SolvetixColors.pink,
                            fontSize = 40.sp,
                            fontWeight = FontWeight.ExtraBold,
                            maxLines = 1
                        )
                        // Falls back to the raw impostor id when no player in the list has that
                        // id.
                        controller.Hero(
                            byId[state.impostorId]?.name ?: state.impostorId,
                            maxFont = 72,
                            maxLines = 1
                        )
                        controller.Label(state.tag)
                    } else {
                        // The heading switches only when shown reaches or passes the number of
                        // accusations, e.g. shown 5 of 5 gives "but it was really" while shown 4
                        // of 5 still gives "the accusations".
                        controller.Hero(
                            if (state.shown >= state.order.size) "but it was really" else "the accusations",
                            maxFont = 64,
                            maxLines = 2
                        )
                    }
                }
                // The key panel is added only after unmasking, so before that the weighted text
                // column is the row's only child and takes its full width.
                if (state.unmasked) {
                    GameKey(
                        Modifier.weight(1f).height(240.dp),
                        accent
                    ) {
                        // The panel's content comes entirely from the controller's RevealKey for
                        // this state.
                        controller.RevealKey(state)
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
            // Colour indexes of the accusers shown so far, grouped by the accused player.
            val accused = state.order.take(state.shown).groupBy { vote -> vote.targetId }
                .mapValues { (_, accusations) ->
                    accusations.map { accuse ->
                        byId[accuse.accuserId]?.colorIndex ?: 0
                    }
                }
            // winnerIds stays null before unmasking so no player is singled out. Only accusations up
            // to shown are tallied, e.g. shown 2 of 5 counts the first two.
            TallyGrid(
                players = state.players,
                tally = accused,
                winnerIds = if (state.unmasked) setOf(state.impostorId) else null,
                lime = if (state.caught) SolvetixColors.lime else SolvetixColors.pink,
                tileHeight = 224.dp,
                violet = accent
            )
}
