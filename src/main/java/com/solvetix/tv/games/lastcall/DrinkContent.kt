/*
 * Shows one player's drink penalty as a centred column of avatar, name and sip count, spaced 8 dp
 * apart. When few is set, the avatar grows from 72 dp to 104 dp and both text lines grow from 32
 * sp to 40 sp.
 */
package com.solvetix.tv.games.lastcall

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvetix.tv.ui.AvatarChip
import com.solvetix.tv.ui.FitText
import com.solvetix.tv.ui.LocalAvatars
import com.solvetix.tv.ui.SolvetixColors

internal class DrinkContent(private val drink: LcScreen.Drink, private val few: Boolean) {
    @Composable
    fun BoxScope.invoke() {
        Column(
            Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            AvatarChip(drink.player, LocalAvatars.current, if (few) 104.dp else 72.dp)
            FitText(drink.player.name, color = SolvetixColors.onBg, fontSize = if (few) 40.sp else 32.sp, maxLines = 1)
            // Only a count of exactly 1 reads as singular. Any other count, including 0, ends in
            // "sips", so 3 shows as "3 sips".
            FitText(
                if (drink.sips == 1) "1 sip" else "${drink.sips} sips",
                color = SolvetixColors.onBg,
                fontSize = if (few) 40.sp else 32.sp,
                maxLines = 1,
            )
        }
    }
}
