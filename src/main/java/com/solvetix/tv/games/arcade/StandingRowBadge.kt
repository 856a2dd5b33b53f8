/*
 * Draws one standings row inside a Compose Row as a callable object, so it can be passed wherever
 * a RowScope lambda taking the face size is expected. It emits the face, name, value and then the
 * bonus or a spacer, left to right in that fixed order. The name takes whatever width the
 * fixed-size pieces leave.
 */
package com.solvetix.tv.games.arcade

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solvetix.tv.games.arcade.party.ToyFace
import com.solvetix.tv.games.arcade.party.partyCream
import com.solvetix.tv.games.arcade.party.partyInk
import com.solvetix.tv.ui.FitText

/** One standings row: face, name and value, then the bonus badge when the row scored,
 *  otherwise a transparent spacer. */
internal class StandingRowBadge(
    private val row: ArcadeController.ResultRow,
    private val height: Dp,
    private val mood: String,
    private val narrow: Boolean,
    private val roomy: Boolean,
    private val type: TextUnit,
    private val lineHeight: TextUnit,
    private val valueText: String,
    private val scored: Boolean,
    private val bonus: String?,
    private val tail: Dp,
) : @Composable RowScope.(Dp) -> Unit {
    @Composable
    override fun invoke(scope: RowScope, faceSize: Dp) {
        ToyFace(row.player, height, mood, faceSize)
        // The gap narrows to 12dp unless the layout is both wide and roomy.
        Spacer(Modifier.width(if (narrow || !roomy) 12.dp else 16.dp))
        // Weight 1f lets the name absorb the leftover width, and weight needs the row scope, hence
        // the with.
        FitText(
            row.player.name, with(scope) { Modifier.weight(1f) }, partyInk, type, FontWeight.Bold,
            lineHeight = lineHeight, maxLines = 1,
        )
        // After an 8dp gap, the value sits in a fixed column: 128dp when narrow, otherwise 272dp
        // when roomy or 236dp. Narrow wins even when roomy is also true, and tabular figures keep
        // every digit the same width.
        Spacer(Modifier.width(8.dp))
        // An em dash means no value has been recorded yet.
        FitText(
            if (valueText == "\u2014") "nothing yet" else valueText,
            Modifier.width(if (narrow) 128.dp else if (roomy) 272.dp else 236.dp),
            partyInk, type, FontWeight.ExtraBold, textAlign = TextAlign.End, lineHeight = lineHeight,
            maxLines = 1, style = TextStyle(fontFeatureSettings = "tnum"),
        )
        // The bonus is force-unwrapped here, so callers must pass a non-null bonus whenever scored
        // is true.
        if (scored) {
            Spacer(Modifier.width(16.dp))
            FitText(
                bonus!!, Modifier.width(tail)
                    .padding(start = 12.dp, end = if (roomy) 22.dp else 18.dp),
                partyCream, if (roomy) 36.sp else 30.sp, FontWeight.ExtraBold,
                textAlign = TextAlign.Center,
                lineHeight = if (roomy) 45.sp else 37.5.sp,
                maxLines = 1,
            )
        } else {
            // Without a score, a spacer of 24, 28 or 22dp takes the place of the badge.
            Spacer(Modifier.width(if (narrow) 24.dp else if (roomy) 28.dp else 22.dp))
        }
    }
}
