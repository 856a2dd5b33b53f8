/*
 * Lays out a grid of player tiles showing the votes each player received, plus an entrance wrapper
 * that slams content into view. TallyGrid splits players into rows, works out each tile's state
 * from winnerIds and hands it to TallyTile, which dims or accents the tile and draws an avatar,
 * the name and a row of VoteDots. Each animated piece reads LocalMotion and, when motion is off,
 * starts at or applies its end value. TallyGrid reads LocalAvatars once and passes the store down
 * to every tile.
 */
package com.solvetix.tv.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvetix.tv.state.AvatarStore
import com.solvetix.tv.state.Player

/**
 * A null winnerIds means the count is still running, so every tile shows COUNTING. A non-null set
 * means results are in: ids in the set are CROWNED and all others are PASSED_OVER. An empty set
 * therefore dims every tile.
 */
@Composable
fun TallyGrid(
    players: List<Player>,
    tally: Map<String, List<Int>>,
    winnerIds: Set<String>?,
    lime: Color = SolvetixColors.lime,
    modifier: Modifier = Modifier,
    tileHeight: Dp = 196.dp,
    violet: Color = SolvetixColors.violet,
) {
    val avatars = LocalAvatars.current
    // Up to four players share a single row; larger groups wrap at five per row.
    val perRow = if (players.size <= 4) players.size.coerceAtLeast(1) else 5
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(20.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // For 7 players perRow is 5, giving rows of 5 and 2, and the second row gets 3 padding
        // spacers. For 0 players perRow is 1 and chunked yields no rows, so the Column stays
        // empty.
        players.chunked(perRow).forEach { rowPlayers ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(20.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The key on p.id ties each tile's remembered animation state to the player rather
                // than to its position, so reordering players does not swap fade or dot state
                // between tiles.
                rowPlayers.forEach { p ->
                    key(p.id) {
                        // A player missing from tally gets an empty list and shows no dots.
                        val votes = tally[p.id].orEmpty()
                        val state = when {
                            winnerIds == null -> TileState.COUNTING
                            p.id in winnerIds -> TileState.CROWNED
                            else -> TileState.PASSED_OVER
                        }
                        // Modifier.weight(1f) gives every tile and spacer an equal share of the
                        // row width.
                        TallyTile(p, avatars, votes, state, lime, Modifier.weight(1f), tileHeight, violet)
                    }
                }
                // Pad an underfull final row with equal-weight spacers so its tiles keep the
                // same width as a full row.
                repeat(perRow - rowPlayers.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

private enum class TileState { COUNTING, CROWNED, PASSED_OVER }

@Composable
private fun TallyTile(
    player: Player,
    avatars: AvatarStore,
    votes: List<Int>,
    state: TileState,
    lime: Color,
    modifier: Modifier,
    tileHeight: Dp,
    violet: Color,
) {
    val reduced = !LocalMotion.current
    // Passed-over tiles dim; with reduced motion the target alpha is applied directly.
    val targetAlpha = if (state == TileState.PASSED_OVER) 0.7f else 1f
    // The 350 ms fade still runs under reduced motion, but the graphicsLayer below ignores it and
    // uses targetAlpha directly.
    val alpha by animateFloatAsState(
        targetValue = targetAlpha,
        animationSpec = tween(350),
        label = "fade",
    )
    // Only a crowned tile gets the lime accent and the selected flag; the others use violet, while
    // color is lime in every state.
    GameKey(
        modifier = modifier.height(tileHeight).graphicsLayer {
            this.alpha = if (reduced) targetAlpha else alpha
        },
        accent = if (state == TileState.CROWNED) lime else violet,
        selected = state == TileState.CROWNED,
        padding = 12.dp,
        color = lime,
    ) {
        Column(
            Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            AvatarChip(player, avatars, size = 80.dp)
            Spacer(Modifier.height(6.dp))
            FitText(
                text = player.name,
                color = SolvetixColors.onBg,
                fontSize = 32.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
            Spacer(Modifier.height(8.dp))
            // One dot per vote received, coloured by the vote's palette slot.
            Row(
                Modifier.height(22.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Keying dots by index lets existing dots keep their finished pop when new votes
                // are appended, so only the newly added dots animate in.
                votes.forEachIndexed { i, vote ->
                    key(i) {
                        VoteDot(vote)
                    }
                }
            }
        }
    }
}

// A single vote dot that pops in with a spring; with reduced motion it appears at full size.
@Composable
private fun VoteDot(colorIndex: Int) {
    val reduced = !LocalMotion.current
    // The motion flag is captured only when the dot is first composed. With reduced motion the
    // start value is already 1f, so the spring has nothing to animate.
    val pop = remember { Animatable(if (reduced) 1f else 0f) }
    // The effect is keyed on Unit, so it runs once when the dot enters composition and is not
    // restarted on recomposition.
    LaunchedEffect(Unit) { pop.animateTo(1f, spring(dampingRatio = 0.4f, stiffness = 500f)) }
    // The vote value wraps around the palette by modulo, so with a palette of size N a vote of N
    // uses the first colour.
    Box(
        Modifier
            .size(20.dp)
            .graphicsLayer { scaleX = pop.value; scaleY = pop.value }
            .background(
                SolvetixColors.playerPalette[colorIndex % SolvetixColors.playerPalette.size],
                CircleShape,
            )
            .border(1.5.dp, Color(0x66FFFFFF), CircleShape),
    )
}

/**
 * Slam-in wrapper: content fades in while settling from an enlarged scale, anchored on its
 * left edge. With reduced motion it appears in place.
 */
@Composable
fun Slam(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val reduced = !LocalMotion.current
    // Both start values are fixed on first composition, so toggling LocalMotion afterwards does
    // not replay or skip an entrance already under way.
    val scale = remember { Animatable(if (reduced) 1f else 1.35f) }
    val alpha = remember { Animatable(if (reduced) 1f else 0f) }
    // The two effects run concurrently: alpha reaches full opacity within 120 ms while the scale
    // is still springing down from 1.35 with some overshoot.
    LaunchedEffect(Unit) { alpha.animateTo(1f, tween(120)) }
    LaunchedEffect(Unit) { scale.animateTo(1f, spring(dampingRatio = 0.5f, stiffness = 260f)) }
    Box(
        modifier = modifier.graphicsLayer {
            scaleX = scale.value
            scaleY = scale.value
            this.alpha = alpha.value
            // Anchor on the left edge so the scale grows rightward from the left-aligned start.
            transformOrigin = TransformOrigin(pivotFractionX = 0f, pivotFractionY = 0.5f)
        },
        contentAlignment = Alignment.TopStart,
    ) { content() }
}
