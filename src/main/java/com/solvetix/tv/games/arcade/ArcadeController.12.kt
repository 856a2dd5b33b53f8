package com.solvetix.tv.games.arcade

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvetix.tv.games.arcade.party.localJiggleAt
import com.solvetix.tv.games.arcade.party.partyCream
import com.solvetix.tv.games.arcade.party.partyInk
import com.solvetix.tv.games.arcade.party.plate
import com.solvetix.tv.game.SubgameController
import com.solvetix.tv.ui.FitText
import com.solvetix.tv.ui.localMotion

class ArcadeController : SubgameController {
    @Composable
    private fun Landing(key: Any): Float {
        // Animates only while motion is enabled and no jiggle target is set;
        // otherwise the scale stays at 1.
        val animate = localMotion.current && localJiggleAt.current == null
        val scale = remember { Animatable(1f) }
        // Keyed on both values, so each new key restarts the pop from 1.5 down to 1, and toggling
        // animate cancels any run in flight.
        LaunchedEffect(key, animate) {
            if (!animate) {
                scale.snapTo(1f)
                return@LaunchedEffect
            }
            scale.snapTo(1.5f)
            scale.animateTo(
                1f,
                tween(easing = FastOutSlowInEasing),
            )
        }
        // The effect runs only after composition, so returning 1 directly keeps a frame from
        // showing a leftover mid-animation scale once animation turns off.
        return if (animate) scale.value else 1f
    }

    @Composable
    private fun Countdown(n: Int) {
        // Passing n as the key replays the pop each time the number changes.
        val scale = Landing(n)
        Box(
            modifier = Modifier
                .size(width = 280.dp, height = 192.dp)
                .plate(partyInk, 32.dp, partyCream)
                .padding(24.dp),
            contentAlignment = Alignment.Center,
        ) {
            FitText(
                text = n.toString(),
                color = partyCream,
                fontSize = 108.sp,
                fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.Center,
                lineHeight = 124.sp,
                maxLines = 1,
                modifier = Modifier
                    .fillMaxWidth()
                    .graphicsLayer {
                        // A graphicsLayer scale changes drawing only, not layout, so FitText fits
                        // the digit at normal size and at 1.5 it can draw past its bounds.
                        scaleX = scale
                        scaleY = scale
                    },
            )
        }
    }
}
