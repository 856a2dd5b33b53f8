/*
 * Composable building blocks for game screens on a TV layout, most of them built on GameKey, which
 * wraps KeyFace. GameTimer, PhaseHeader and GameTitle stack on one another: GameTitle reuses
 * PhaseHeader with an empty round and line and no timer, then shows a large key inside GameStage.
 * GameMark, used by both PhaseHeader and GameTitle, gets its letter through SubgameRegistry.
 * Standings and WaitingChips lay out player cards with AvatarChip and FitText. Avatars, the
 * display font and the motion flag are read from composition locals rather than passed as
 * parameters.
 */
package com.solvetix.tv.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solvetix.tv.game.SubgameRegistry
import com.solvetix.tv.state.Player

/** A game key: a big, typographic control with a 3D key lip and a lit surface. */
@Composable
fun GameKey(
    modifier: Modifier = Modifier,
    color: Color = SolvetixColors.violet,
    selected: Boolean = false,
    padding: Dp = 16.dp,
    verticalPadding: Dp = padding,
    accent: Color = SolvetixColors.lime,
    content: @Composable BoxScope.() -> Unit,
) {
    // The selection border is added to the caller's modifier before KeyFace receives it, using the
    // same 24.dp rounded shape. The colors are derived: a selected key mixes 24% of color into
    // KeySlate and an unselected one 9%. The second color is color moved 65% of the way toward
    // black. The fifth argument grows from 7.dp to 10.dp when selected.
    KeyFace(
        modifier.then(
            if (selected) Modifier.border(3.dp, accent, shape = RoundedCornerShape(24.dp))
            else Modifier,
        ),
        lerp(KeySlate, color, if (selected) 0.24f else 0.09f),
        lerp(color, Color.Black, 0.65f),
        color,
        24.dp,
        if (selected) 10.dp else 7.dp,
        false,
        false,
    ) {
        // The inner Box fills the key and applies the caller's padding, with vertical padding
        // defaulting to the horizontal value. Content is aligned start-center, so callers that
        // want centering, such as GameTimer, must fill the width and center their own text.
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(horizontal = padding, vertical = verticalPadding),
            contentAlignment = Alignment.CenterStart,
        ) {
            // Content runs in BoxScope, so callers can use align on their children.
            content()
        }
    }
}

/** Scales content in from slightly smaller with a spring; snaps straight to full size when motion is off. */
@Composable
fun GameArrival(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // The motion flag is the LaunchedEffect key, so the effect restarts whenever the flag changes.
    val animated = LocalMotion.current
    // remember keeps one Animatable across recompositions, so the starting value is chosen only on
    // first composition. If motion is turned off later, the restarted effect snaps the scale to 1.
    val scale = remember { Animatable(if (animated) 0.96f else 1f) }
    LaunchedEffect(animated) {
        // A damping ratio of 1 is critical damping, so the scale rises from 0.96 to 1 without
        // overshooting.
        if (animated) scale.animateTo(1f, spring(dampingRatio = 1f, stiffness = 300f))
        else scale.snapTo(1f)
    }
    Box(
        modifier =
            modifier.graphicsLayer {
                // The scale is read inside the graphicsLayer block, so each animation frame
                // updates only the layer and does not recompose the content.
                scaleX = scale.value
                scaleY = scale.value
            },
        contentAlignment = Alignment.TopStart,
    ) {
        content()
    }
}

/** The beat clock — a big lit key that turns pink in the last five seconds. */
@Composable
fun GameTimer(seconds: Int) {
    // The fixed 168×112 dp size matches the timer slot reserved in PhaseHeader. The color switches
    // at seconds <= 5: 6 is yellow, while 5 down to 0 and any negative value are pink.
    GameKey(
        modifier = Modifier.width(168.dp).height(112.dp),
        color = if (seconds <= 5) SolvetixColors.pink else SolvetixColors.yellow,
    ) {
        // The "tnum" feature gives digits equal widths, so the text does not shift as the count
        // changes.
        FitText(
            "${seconds}s",
            style = TextStyle(fontFeatureSettings = "tnum"),
            color = SolvetixColors.onBg,
            fontSize = 64.sp,
            fontFamily = LocalDisplay.current,
            textAlign = TextAlign.Center,
            maxLines = 1,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/** Phase header: optional game key and name, the round and line, and a slot for the timer. */
@Composable
fun PhaseHeader(
    round: String,
    line: String,
    seconds: Int?,
    modifier: Modifier = Modifier,
    gameId: String = "",
    name: String = "",
    accent: Color = SolvetixColors.pink,
) {
    // The row is 132 dp tall without a game key and 120 dp with one.
    Row(
        modifier = modifier.fillMaxWidth().height(if (gameId.isEmpty()) 132.dp else 120.dp),
        horizontalArrangement = Arrangement.spacedBy(24.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The key and name appear only for a non-empty gameId. The name gets a fixed 440 dp width,
        // so the round column starts at the same place on every header.
        if (gameId.isNotEmpty()) {
            GameKey(modifier = Modifier.size(112.dp), color = accent) {
                GameMark(gameId, accent, Modifier.fillMaxSize())
            }
            FitText(
                name,
                color = SolvetixColors.onBg,
                fontSize = 52.sp,
                fontFamily = LocalDisplay.current,
                maxLines = 1,
                minScale = 0.7f,
                modifier = Modifier.width(440.dp),
            )
        }
        // weight(1f) gives this column all the width left between the name and the timer slot.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // An empty round is skipped entirely, while the line is always drawn, even when empty,
            // as it is from GameTitle.
            if (round.isNotEmpty()) {
                FitText(round, color = SolvetixColors.onBgDim, fontSize = 28.sp, maxLines = 1)
            }
            FitText(line, color = accent, fontSize = 36.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1)
        }
        // The slot is always reserved, even when seconds is null, so the columns to its left do
        // not resize when the timer appears or disappears.
        Box(modifier = Modifier.width(168.dp).height(112.dp)) {
            if (seconds != null) {
                GameTimer(seconds)
            }
        }
    }
}

/** A game's own opening key — its mark enshrined in a lit arcade key, name beside it. */
@Composable
fun GameTitle(
    gameId: String,
    name: String,
    tagline: String,
    accent: Color,
) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // With an empty round and line and no seconds, the header shows only the key and name, an
        // empty line and an empty timer slot.
        PhaseHeader(round = "", line = "", seconds = null, gameId = gameId, name = name, accent = accent)
        // weight(1f) lets the stage take all the height left below the header.
        GameStage(modifier = Modifier.weight(1f)) {
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.spacedBy(64.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                GameKey(
                    modifier = Modifier.size(360.dp),
                    color = accent,
                ) {
                    GameMark(gameId, accent, Modifier.fillMaxSize())
                }
                // The 360 dp key, the 64 dp gap and this fixed 1000 dp column make 1424 dp of
                // content, centered horizontally.
                Column(
                    modifier = Modifier.width(1000.dp),
                    verticalArrangement = Arrangement.spacedBy(32.dp),
                ) {
                    FitText(
                        name,
                        color = accent,
                        fontSize = 112.sp,
                        fontFamily = LocalDisplay.current,
                        maxLines = 1,
                    )
                    FitText(
                        tagline,
                        color = SolvetixColors.onBg,
                        fontSize = 40.sp,
                        lineHeight = 48.sp,
                        maxLines = 3,
                        minScale = 1f,
                    )
                }
            }
        }
    }
}

/** A full-width panel holding a phase's main content. */
@Composable
fun GameStage(
    modifier: Modifier = Modifier,
    stagePadding: Dp = 24.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // panel() comes before padding in the chain, so the stage padding lies inside whatever panel
    // draws.
    Column(
        modifier = modifier.fillMaxWidth().panel().padding(stagePadding),
        verticalArrangement = Arrangement.Top,
    ) {
        content()
    }
}

/** Players ranked by score in one or two columns; the leader's card is lit in lime. */
@Composable
fun Standings(
    rows: List<Pair<Player, Int>>,
    modifier: Modifier = Modifier,
    notes: Map<String, String> = emptyMap(),
) {
    // More than 6 rows split into two columns, with the first column taking the odd row: 7 rows
    // give 4 and 3. Up to 6 rows stay in one column. Zero rows count as 1 so the height division
    // below never divides by zero.
    val perColumn = if (rows.size > 6) (rows.size + 1) / 2 else rows.size.coerceAtLeast(1)
    BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
        val gap = 14.dp
        // The available height minus the gaps is shared among the cards of one column, then
        // clamped to 64–124 dp. For example, 600 dp with 4 per column gives (600−42)/4 = 139.5 dp,
        // which clamps to 124 dp.
        val cardHeight = ((maxHeight - gap * (perColumn - 1)) / perColumn).coerceIn(64.dp, 124.dp)
        val columns = if (rows.size > 6) 2 else 1
        // The wide layout needs cards at least 100 dp tall and each column at least 700 dp wide
        // after the 32 dp gap. For example, a 1400 dp width in two columns gives (1400−32)/2 = 684
        // dp, which is not wide.
        val wide = cardHeight >= 100.dp &&
            (maxWidth - 32.dp * (columns - 1)) / columns >= 700.dp
        Row(
            modifier = Modifier.width(maxWidth),
            horizontalArrangement = Arrangement.spacedBy(32.dp),
        ) {
            // chunked fills the first column top to bottom before the second. Rows keep the order
            // given; nothing here sorts them, while each rank comes from the scores.
            rows.chunked(perColumn).forEach { column ->
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(gap),
                ) {
                    column.forEach { (player, score) ->
                        key(player.id) {
                            // Rank counts only strictly higher scores, so ties share a rank:
                            // scores 10, 8, 8, 5 rank 1, 2, 2, 4. Every player tied on the top
                            // score is lit as a leader.
                            val rank = rows.count { it.second > score } + 1
                            val leader = rank == 1
                            val shape = RoundedCornerShape(24.dp)
                            // The lime tint comes before panel in the chain and the border after
                            // it, so the tint sits under whatever panel draws and the border over
                            // it.
                            Row(
                                modifier =
                                    Modifier
                                        .fillMaxWidth()
                                        .height(cardHeight)
                                        .then(
                                            if (leader) {
                                                Modifier.background(SolvetixColors.lime.copy(alpha = 0.1f), shape)
                                            } else {
                                                Modifier
                                            },
                                        ).panel(radius = 24.dp)
                                        .then(
                                            if (leader) {
                                                Modifier.border(3.dp, SolvetixColors.lime, shape)
                                            } else {
                                                Modifier
                                            },
                                        ).padding(horizontal = if (wide) 24.dp else 18.dp),
                                horizontalArrangement = Arrangement.spacedBy(if (wide) 16.dp else 12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The fixed rank width keeps avatars and names aligned from card
                                // to card.
                                FitText(
                                    "$rank.",
                                    fontWeight = FontWeight.ExtraBold,
                                    color = if (leader) SolvetixColors.lime else SolvetixColors.onBgDim,
                                    fontSize = 32.sp,
                                    maxLines = 1,
                                    modifier = Modifier.width(if (wide) 56.dp else 46.dp),
                                )
                                // Narrow cards cap the avatar at 60 dp or 66% of the card height,
                                // whichever is smaller: a 64 dp card gives about 42 dp.
                                AvatarChip(
                                    player,
                                    LocalAvatars.current,
                                    if (wide) 76.dp else minOf(60.dp, cardHeight * 0.66f),
                                )
                                FitText(
                                    player.name,
                                    fontWeight = FontWeight.ExtraBold,
                                    color = SolvetixColors.onBg,
                                    fontSize = if (wide) 44.sp else 34.sp,
                                    maxLines = 1,
                                    minScale = 0.7f,
                                    modifier = Modifier.weight(1f),
                                )
                                // A note appears only for players whose id is a key in notes.
                                notes[player.id]?.let {
                                    FitText(
                                        it,
                                        color = SolvetixColors.onBgDim,
                                        fontSize = 30.sp,
                                        maxLines = 1,
                                    )
                                }
                                // Tabular digits and a 64 dp minimum width keep the scores in a
                                // steady right-aligned column.
                                FitText(
                                    score.toString(),
                                    style = TextStyle(fontFeatureSettings = "tnum"),
                                    fontWeight = FontWeight.ExtraBold,
                                    color = if (leader) SolvetixColors.lime else SolvetixColors.onBg,
                                    fontSize = if (wide) 48.sp else 36.sp,
                                    textAlign = TextAlign.End,
                                    maxLines = 1,
                                    modifier = Modifier.widthIn(min = 64.dp),
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Avatar chips for the players a phase waits on: pending ones are dimmed once anyone is done, finished ones show a check.
 *  Chips lead, label trails. */
@Composable
fun WaitingChips(
    players: List<Player>,
    done: Set<String>,
    label: String,
) {
    Row(
        modifier = Modifier.fillMaxWidth().height(76.dp).panel(radius = 24.dp)
            .padding(horizontal = 20.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        players.forEach { player ->
            key(player.id) {
                Box(modifier = Modifier.size(56.dp)) {
                    // Dimming starts as soon as done is non-empty, even if done holds only ids
                    // that are not among players.
                    Box(modifier = Modifier.alpha(if (player.id !in done && done.isNotEmpty()) 0.7f else 1f)) {
                        AvatarChip(player, LocalAvatars.current, 48.dp)
                    }
                    // The 30 dp badge sits at the bottom-end of the 56 dp box, so it overlaps the
                    // corner of the 48 dp chip.
                    if (player.id in done) {
                        Box(
                            modifier =
                                Modifier
                                    .align(Alignment.BottomEnd)
                                    .size(30.dp)
                                    .background(SolvetixColors.lime, CircleShape),
                            contentAlignment = Alignment.Center,
                        ) {
                            FitText("\u2713", color = SolvetixColors.bgDeep, fontSize = 28.sp, maxLines = 1)
                        }
                    }
                }
            }
        }
        // The label is measured after every chip, so a long player list leaves it little room.
        FitText(
            label,
            color = SolvetixColors.onBg,
            fontSize = 32.sp,
            maxLines = 1,
            modifier = Modifier.weight(1f),
        )
    }
}

/** A game's mark inside its key: the first letter of the game's name, in its accent, as large as the key allows. */
@Composable
fun GameMark(gameId: String, accent: Color, modifier: Modifier) {
    // The lookup falls back to the raw gameId when the registry has no entry. An empty name yields
    // an empty mark, because take(1) returns nothing.
    val name = SubgameRegistry.byId(gameId)?.displayName ?: gameId
    BoxWithConstraints(modifier, contentAlignment = Alignment.Center) {
        // The font size in sp is numerically 70% of the box's smaller side in dp, so a 328 dp
        // square gives 229.6 sp. Because sp follows the user's font scale, the letter can grow
        // past that proportion.
        FitText(
            name.take(1).lowercase(),
            color = accent,
            fontSize = (minOf(maxWidth, maxHeight).value * 0.7f).sp,
            fontFamily = LocalDisplay.current,
            fontWeight = FontWeight.ExtraBold,
            textAlign = TextAlign.Center,
            maxLines = 1,
        )
    }
}
