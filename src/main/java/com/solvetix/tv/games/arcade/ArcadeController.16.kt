package com.solvetix.tv.games.arcade

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvetix.tv.game.SubgameController
import com.solvetix.tv.games.arcade.party.Pill
import com.solvetix.tv.games.arcade.party.StickerText
import com.solvetix.tv.games.arcade.party.partyInk
import com.solvetix.tv.games.arcade.party.plate
import com.solvetix.tv.ui.FitText
import com.solvetix.tv.ui.LocalDisplay

class ArcadeController : SubgameController {

    /** The round's results: the winner (or a placeholder card), the standings and the last-place note. */
    @Composable
    private fun ResultsScreen(results: ScreenState.Results) {
        Column(Modifier.fillMaxSize()) {
            RoundTag(results.roundNo, results.totalRounds)
            Spacer(Modifier.height(8.dp))
            StickerText(results.title, 72.sp, Modifier.fillMaxWidth())
            Spacer(Modifier.height(12.dp))
            val winners = roundWinners(results.rows)
            // The winner is only featured once every row has been revealed.
            val allShown = results.shown >= results.rows.size
            Row(
                Modifier.fillMaxWidth().weight(1f).padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(32.dp),
            ) {
                if (winners.isNotEmpty() && allShown) {
                    // The headline name and points come from the first winner only; the full list
                    // is still passed.
                    WinnerFeature(
                        winners,
                        winners.first().display,
                        "+" + ptsWords(winners.first().points),
                        emptyList(),
                        Modifier.width(760.dp).fillMaxHeight(),
                    )
                } else {
                    // With no rows, Standings is not drawn, so the placeholder takes the whole row
                    // by weight; otherwise it keeps the same 760dp width as WinnerFeature so the
                    // layout doesn't shift at the reveal.
                    Box(
                        (if (results.rows.isEmpty()) Modifier.weight(1f) else Modifier.width(760.dp))
                            .fillMaxHeight()
                            .plate()
                            .padding(32.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Empty winners means no one scored; otherwise winners exist but are held
                        // back until every row is shown.
                        if (winners.isEmpty()) {
                            FitText(
                                "nobody scored. impressive, honestly.",
                                color = partyInk,
                                fontSize = 64.sp,
                                fontFamily = LocalDisplay.current,
                                lineHeight = 76.sp,
                                maxLines = 3,
                            )
                        } else {
                            StickerText("and the winner is", 64.sp, Modifier.fillMaxWidth())
                        }
                    }
                }
                if (results.rows.isNotEmpty()) {
                    // The third argument is how many rows are still hidden: with 5 rows and shown
                    // = 2 it is 3, and it reaches zero (or below) once shown catches up with
                    // rows.size.
                    Standings(results.rows, Modifier.weight(1f), results.rows.size - results.shown) {
                        it.display to "+" + it.points
                    }
                }
            }
            // The pill row and its spacer appear only after the full reveal, and only when at
            // least one pill has something to show.
            if (allShown && (results.newRecord != null || results.drinker != null)) {
                Spacer(Modifier.height(16.dp))
                Row(
                    Modifier.fillMaxWidth().height(56.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    if (results.newRecord != null) {
                        Pill("new house record", Modifier.width(360.dp))
                    }
                    val drinker = results.drinker
                    if (drinker != null) {
                        Pill(
                            if (results.drinkerCount > 2) "$drinker tied for last. drink." else "$drinker came last. drink.",
                            Modifier.weight(1f),
                        )
                    }
                }
            }
        }
    }
}
