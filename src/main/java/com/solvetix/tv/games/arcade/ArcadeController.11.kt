package com.solvetix.tv.games.arcade

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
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

    /**
     * The intro card shown before a mini game: round tag and game title beside the countdown,
     * then the how-to text, the house record when there is one, and who watches and who plays.
     */
    @Composable
    private fun IntroScreen(intro: ScreenState.Intro) {
        // The game is matched by its title alone. When no game matches, the result is null, and
        // the card falls back to the phone wording below.
        val game = MiniGames.all.firstOrNull { it.title == intro.title }
        // A null game counts as not live.
        val live = game != null && game.live
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
            // Top row: round tag and game title on the left, the countdown on the right.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(32.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // This takes all the width left after the fixed 280dp countdown column, so long
                // titles never push the countdown off screen.
                Column(Modifier.weight(1f)) {
                    RoundTag(intro.roundNo, intro.totalRounds)
                    Spacer(Modifier.height(20.dp))
                    StickerText(intro.title, 112.sp, Modifier.fillMaxWidth())
                }
                // "starts in" label above the countdown number.
                Column(Modifier.width(280.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Pill("starts in", Modifier.fillMaxWidth())
                    Spacer(Modifier.height(12.dp))
                    Countdown(intro.secondsLeft)
                }
            }

            // This column fills all the height under the top row, and its blocks stay centred in
            // that space.
            Column(
                Modifier.fillMaxWidth().weight(1f),
                verticalArrangement = Arrangement.spacedBy(24.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The how-to text on a plate, fitted to at most four lines.
                Box(Modifier.fillMaxWidth().plate().padding(32.dp), contentAlignment = Alignment.TopStart) {
                    val family = LocalDisplay.current
                    FitText(intro.howTo, Modifier.fillMaxWidth(), color = partyInk, baseSize = 64.sp,
                        weight = FontWeight.ExtraBold, family = family, minSize = 80.sp, lines = 4,
                        lineHeight = 0.875f)
                }
                // The house record: a label, then the record split on " · " and spaced out on one line.
                intro.houseRecord?.let { rec ->
                    val parts = rec.split(" · ", limit = 2)
                    Column(Modifier.plate().padding(24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally) {
                        FitText("house record", color = partyInk, baseSize = 32.sp, minSize = 40.sp, lines = 1)
                        Spacer(Modifier.height(8.dp))
                        // With limit 2, any further " · " stays inside the second part, and a
                        // record without the separator shows unchanged. For example, "42 · 3 wins"
                        // becomes "42   3 wins".
                        FitText(parts.joinToString("   "), color = partyInk, baseSize = 36.sp,
                            weight = FontWeight.ExtraBold, minSize = 45.sp, lines = 1)
                    }
                }
                // Who watches and who plays, depending on whether the game is live.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.Top) {
                    // Both pills have weight 1f, so they split the row into equal halves whatever
                    // their text length.
                    Pill(if (live) "eyes on the tv" else "eyes on ur phone", Modifier.weight(1f), fontSize = 40.sp)
                    Pill(if (live) "ur phone is the controller" else "ur thumbs are up next", Modifier.weight(1f),
                        fontSize = 40.sp)
                }
            }
        }
    }

}
