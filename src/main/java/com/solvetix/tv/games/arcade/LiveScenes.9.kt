package com.solvetix.tv.games.arcade

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.solvetix.tv.games.arcade.party.ToyFace

// Shows the member's player face, or a colored circle with their emoji when no player is attached.
@Composable
private fun CastFace(member: Scene.Missing.Member, size: Dp) {
    // Reading player once into a local lets the null check smart-cast it for ToyFace.
    val p = member.player
    // Emoji font size is half the circle's diameter in sp, so 40.dp gives 20.sp; a null emoji
    // shows "?".
    if (p != null) ToyFace(p, size) else Box(Modifier.size(size).background(palette(member.colorIndex), CircleShape), contentAlignment = Alignment.Center) { Text(member.emoji ?: "?", fontSize = (size.value * 0.5f).sp) }
}
