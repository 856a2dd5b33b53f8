/*
 * Draws a bold notice in a panel near the bottom of the screen, warning that pressing back again
 * quits the game and no one gets points.
 */
package com.solvetix.tv.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

@Composable
internal fun ExitGameNotice() {
    // The Box fills the whole screen so that BottomCenter alignment puts the notice 48dp above the
    // bottom edge.
    Box(Modifier.fillMaxSize().padding(bottom = 48.dp), contentAlignment = Alignment.BottomCenter) {
        Text(
            "press back again to quit this game. nobody gets points.",
            modifier = Modifier.panel(999.dp)
                .padding(horizontal = 36.dp, vertical = 18.dp),
            color = SolvetixColors.onBg, fontSize = 30.sp, fontWeight = FontWeight.Bold,
        )
    }
}
