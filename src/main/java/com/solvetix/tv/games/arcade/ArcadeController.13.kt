package com.solvetix.tv.games.arcade

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvetix.tv.game.SubgameController
import com.solvetix.tv.games.arcade.party.Pill
import com.solvetix.tv.games.arcade.party.StickerText
import com.solvetix.tv.games.arcade.party.partyCream
import com.solvetix.tv.games.arcade.party.partyInk
import com.solvetix.tv.games.arcade.party.plate
import com.solvetix.tv.ui.FitText
import com.solvetix.tv.ui.LocalMotion
import kotlin.math.abs

class ArcadeController(private val room: ArcadeRoom) : SubgameController {

    @Composable
    private fun PlayScreen(play: ScreenState.Play) {
        // When a scene is set it takes the whole screen and the scoreboard below is never drawn.
        play.scene?.let { scene ->
            // The stage's band carries the room title and the round count.
            val title = "${room.title}, round ${play.roundNo} of ${play.totalRounds}"
            // Every scene but Party has its title replaced by the room band text, for example
            // "<room title>, round 2 of 5".
            SceneStage(
                when (scene) {
                    is Scene.Nerve -> scene.copy(title = title)
                    is Scene.Unique -> scene.copy(title = title)
                    is Scene.Potato -> scene.copy(title = title)
                    is Scene.Missing -> scene.copy(title = title)
                    is Scene.Party -> scene
                },
            )
            return
        }
        Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(32.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                ) {
                    RoundTag(roundNo = play.roundNo, totalRounds = play.totalRounds)
                    Spacer(Modifier.height(8.dp))
                    StickerText(play.title, fontSize = 72.sp, modifier = Modifier.fillMaxWidth())
                }
                // Only the last five seconds make the number land.
                val landing = Landing(if (play.secondsLeft <= 5) play.secondsLeft else -1)
                Column(
                    modifier = Modifier.width(260.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Pill("seconds left", modifier = Modifier.fillMaxWidth())
                    Spacer(Modifier.height(12.dp))
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(104.dp)
                            .plate(fill = partyInk, rim = partyCream)
                            .padding(12.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        FitText(
                            play.secondsLeft.toString(),
                            modifier = Modifier
                                .fillMaxWidth()
                                .graphicsLayer { scaleX = landing; scaleY = landing },
                            color = partyCream,
                            fontSize = 64.sp,
                            fontWeight = FontWeight.ExtraBold,
                            textAlign = TextAlign.Center,
                            maxFontSize = 76.sp,
                            maxLines = 1,
                        )
                    }
                }
            }
            Spacer(Modifier.height(24.dp))
            // Bars are scaled against the leading score. Floored at 1 so an all-zero or empty
            // board never divides by zero. Scores 30 and 15 give widths 1.0 and 0.5.
            val top = play.rows.maxOfOrNull { it.score }?.coerceAtLeast(1) ?: 1
            // Up to six players get the taller bars.
            val compact = play.rows.size <= 6
            // The container is sized from the row count, so eight players take 8 × 76 = 608 dp.
            val barHeight = (if (compact) 112 else 76).toFloat()
            // With motion on, bars slide between places and the clock runs; off, both stand still.
            val motionOn = LocalMotion.current
            // Each bar's vertical place is animated from its current index. Keying by player id
            // keeps the spring attached to the player rather than the slot, so a reordered player
            // slides from their old place.
            val targets = play.rows.mapIndexed { i, row ->
                val at = i.toFloat()
                key(row.player.id) {
                    val place = animateFloatAsState(
                        at,
                        spring(dampingRatio = 0.85f, stiffness = 260f), label = "race place",
                    )
                    // The spring still runs with motion off, but its value is ignored and the bar
                    // jumps straight to its index.
                    if (motionOn) place.value else at
                }
            }
            // True while any bar is still sliding toward its place.
            val motion = motionOn && targets.withIndex().any { (i, v) -> abs(v - i) > 0.01f }
            // With motion off the clock reads 1 and stays there.
            fun clockNow(): Float =
                if (motionOn) raceClock(System.currentTimeMillis(), play.startedAt, play.durationMs, play.finished) else 1f
            val clock = remember { Animatable(clockNow()) }
            // Restarts whenever the race timing or the motion setting changes.
            LaunchedEffect(play.startedAt, play.durationMs, play.finished, motionOn) {
                // Follows the race clock frame by frame while motion is on.
                while (true) {
                    // Snapping before the exit check means the final clock value is written even
                    // on the pass that stops the loop.
                    clock.snapTo(clockNow())
                    if (!motionOn || play.finished) break
                    // Suspends until the next frame, so the clock advances once per frame.
                    withFrameMillis { }
                }
            }
            Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                Box(modifier = Modifier.fillMaxWidth().height((play.rows.size * barHeight).dp), contentAlignment = Alignment.TopStart) {
                    play.rows.forEachIndexed { i, row ->
                    key(row.player.id) {
                        // Ranks are one-based. A bar counts as done once its row is done or the
                        // whole race has finished.
                        LiveBar(
                            i + 1,
                            row,
                            row.score.toFloat() / top,
                            compact,
                            motion,
                            row.done || play.finished,
                            { clock.value },
                            Modifier.offset(y = (targets[i] * barHeight).dp),
                        )
                    }
                }
                }
            }
        }
    }

}
