package com.solvetix.tv.games.doodle

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solvetix.tv.ui.AvatarChip
import com.solvetix.tv.ui.FitText
import com.solvetix.tv.ui.LocalAvatars
import com.solvetix.tv.ui.SolvetixColors

@Composable
private fun GainRow(gain: DoodleScreen.Gain) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        AvatarChip(gain.player, LocalAvatars.current, size = 36.dp)
        // The name takes whatever width the chip, optional label and points leave over.
        FitText(gain.player.name, Modifier.weight(1f), SolvetixColors.onBg, fontSize = 32.sp, maxLines = 1)
        // Shown only on the drawer's row, which narrows that row's name.
        if (gain.drawer) Label("drew it")
        // Fixed width and end alignment keep the points in one right-edge column down the list.
        FitText("+${gain.points}", Modifier.width(100.dp), SolvetixColors.onBg, fontSize = 32.sp, textAlign = TextAlign.End, maxLines = 1)
    }
}
