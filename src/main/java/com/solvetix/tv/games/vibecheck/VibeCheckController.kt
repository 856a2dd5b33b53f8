/*
 * Runs one Vibe Check match on the TV side by sitting between the host and a VibeEngine. onStart
 * picks a round count, draws the cards and builds a VibeEnv whose callbacks replace the screen
 * state and send JSON to phones, then runs the engine in a coroutine on ctx.scope. Phone messages,
 * leaves and rejoins are checked against the roster and queued as VibeEvents on one unbounded
 * channel that the engine reads. TvScreen collects the screen StateFlow and draws it: Outro
 * becomes a final board, and other states become a header, a clue box and the Scale, whose faces
 * are placed by faceSpots. Until onStart sets the roster, every incoming message and leave or
 * rejoin is dropped.
 */
package com.solvetix.tv.games.vibecheck

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import com.solvetix.tv.game.GameResult
import com.solvetix.tv.game.SubgameContext
import com.solvetix.tv.game.SubgameController
import com.solvetix.tv.state.Player
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.solvetix.tv.state.AvatarStore
import com.solvetix.tv.ui.AvatarChip
import com.solvetix.tv.ui.Backdrop
import com.solvetix.tv.ui.FinalBoard
import com.solvetix.tv.ui.FitText
import com.solvetix.tv.ui.GameArrival
import com.solvetix.tv.ui.GameKey
import com.solvetix.tv.ui.GameStage
import com.solvetix.tv.ui.GameTitle
import com.solvetix.tv.ui.SolvetixColors
import com.solvetix.tv.ui.PhaseHeader
import com.solvetix.tv.ui.WaitingChips
import com.solvetix.tv.ui.finaleStory
import com.solvetix.tv.ui.LocalAvatars
import com.solvetix.tv.ui.LocalDisplay
import com.solvetix.tv.ui.LocalMotion
import com.solvetix.tv.ui.ScreenPadH
import com.solvetix.tv.ui.ScreenPadV
import kotlinx.serialization.json.Json
import kotlin.math.max
import kotlin.math.min

/** Vibe Check controller: feeds player messages to the engine and exposes the screen state. */
class VibeCheckController(private val ctx: SubgameContext) : SubgameController {
    /**
     * Holds the engine coroutine so that onEnd can cancel it; it stays null until onStart runs.
     */
    private var job: Job? = null
    /**
     * The screen starts on Intro, and from then on only the engine's screen callback in VibeEnv
     * replaces it.
     */
    private val _screen = MutableStateFlow<VibeScreen>(VibeScreen.Intro)
    val screen: StateFlow<VibeScreen> = _screen.asStateFlow()
    /**
     * Stays empty until onStart, so the roster checks in onMessage, onPlayerLeft and
     * onPlayerRejoined turn everything away before then.
     */
    private var roster: List<Player> = emptyList()
    /**
     * With unlimited capacity, trySend never fails for lack of room, so events pile up instead of
     * being lost while the engine is busy.
     */
    private val events = Channel<VibeEvent>(Channel.UNLIMITED)
    private val engine = VibeEngine()
    /**
     * Counts every message each player has sent, including ones that later fail to decode; merge
     * on the concurrent map makes each increment atomic.
     */
    private val sent = ConcurrentHashMap<String, Int>()
    /**
     * Seeded once from SecureRandom and shared by the card draw and the engine, so a match's
     * randomness comes from this one stream.
     */
    private val rng = Random(SecureRandom().nextLong())

    override suspend fun onStart(players: List<Player>) {
        roster = players
        // Unknown round counts fall back to the first choice.
        val rounds = (ctx.rounds)?.takeIf { it in VIBE_ROUND_CHOICES } ?: VIBE_ROUND_CHOICES.first()
        // Draws one card per round from the pool for the current afterDark setting, keying each
        // card by its two ends joined with a bar.
        val cards = ctx.drawContent(VibeCards.pool(ctx.afterDark), rounds, rng) {
            "${it.left}|${it.right}"
        }
        // Bundles everything the engine touches: the players, the cards, the shared rng, the event
        // channel, a screen setter, a sender, and the host's clock and pause functions.
        val env = VibeEnv(
            players,
            cards,
            rounds,
            rng,
            events,
            { _screen.value = it },
            { playerId, payload ->
                runCatching {
                    // runCatching turns an exception from encoding or sending into a failed
                    // Result, so it is returned rather than thrown into the engine.
                    ctx.sendTo(playerId, wireJson.encodeToJsonElement(VibePayload.serializer(), payload))
                }
            },
            now = ctx::nowMillis,
            sleep = ctx::pause,
            drinking = ctx.drinking,
            tonight = ctx.tonight,
        )
        // The engine runs on the host's scope, not on the caller of onStart, so onStart returns as
        // soon as the match is set up.
        job = ctx.scope.launch {
            try {
                engine.run(env)
            } finally {
                // The finally block runs whether the engine returns, throws or is cancelled, and
                // endGame fires only while the scope's own Job is not cancelled; the scope must
                // carry a Job, or the `!!` throws.
                if (!ctx.scope.coroutineContext[Job]!!.isCancelled) {
                    ctx.endGame(result())
                }
            }
        }
    }

    /**
     * Builds the ranking from the engine's scores, treating a roster player with no score as 0.
     */
    private fun result(): GameResult {
        // sortedByDescending is stable, so tied players keep roster order; with scores A 12, B 12,
        // C 0, A is listed first.
        val ranked = roster.map { it to (engine.scores()[it.id] ?: 0) }.sortedByDescending { it.second }
        return GameResult(
            "vibecheck",
            ranked.firstOrNull()?.takeIf { it.second > 0 }?.first,
            leaderboard = ranked.map { GameResult.ScoreLine(it.first.id, it.second) },
        )
    }

    override suspend fun onMessage(playerId: String, payload: JsonElement) {
        // Ids outside the roster are ignored before they can count toward the cap or reach the
        // engine.
        if (roster.none { it.id == playerId }) return
        // Per-player message cap; anything beyond it is dropped.
        if (sent.merge(playerId, 1, Int::plus)!! > 300) return
        // A payload that does not decode as a VibePayload is silently dropped.
        val msg = runCatching {
            wireJson.decodeFromJsonElement(VibePayload.serializer(), payload)
        }.getOrNull() ?: return
        // Clue text is cut to 200 characters, and both events are stamped with wall-clock time
        // when they arrive; any other payload type is ignored.
        when (msg) {
            is VibePayload.Clue -> events.trySend(
                VibeEvent.Clue(playerId, msg.roundNo, msg.text.take(200), System.currentTimeMillis())
            )
            is VibePayload.Guess -> events.trySend(
                VibeEvent.Guess(playerId, msg.roundNo, msg.value, System.currentTimeMillis())
            )
            else -> Unit
        }
    }

    override suspend fun onPlayerLeft(playerId: String) {
        if (roster.any { it.id == playerId }) {
            // Only roster players produce a Left event; the engine decides what a departure means
            // for the round.
            events.trySend(VibeEvent.Left(playerId))
        }
    }

    override suspend fun onPlayerRejoined(playerId: String) {
        if (roster.any { it.id == playerId }) {
            events.trySend(VibeEvent.Rejoined(playerId))
        }
    }

    /**
     * Cancelling the job runs the finally block in onStart's coroutine; whether endGame fires
     * there depends on the scope's Job, not on this one.
     */
    override suspend fun onEnd() {
        job?.cancel()
    }

    @Composable
    override fun TvScreen() {
        VibeScreenPreview(screen.collectAsState().value, ctx.drinking)
    }
}


private const val MAX_MESSAGES_PER_PLAYER = 300
// Lenient decoder: `ignoreUnknownKeys` means a stray field never throws away the whole message.
internal val wireJson = Json { ignoreUnknownKeys = true }
/**
 * The middle colour stop of the scale's cyan-to-pink gradient.
 */
private val Violet = Color(0xFFB36BFF)
/**
 * The gap kept under the scale in every phase.
 */
private val ScaleFoot = 16.dp

@Composable
fun VibeScreenPreview(s: VibeScreen, drinking: Boolean = false) {
    // Outro skips the Backdrop and the padding and hands the whole screen to FinalBoard; a missing
    // story falls back to finaleStory built from the same rows.
    if (s is VibeScreen.Outro) {
        val rows = s.board.map { it.player to it.score }
        FinalBoard("vibes, ranked", rows,
            accent = SolvetixColors.yellow,
            story = s.story ?: finaleStory(rows, drinking),
            game = "vibecheck", gameName = "vibe check")
        return
    }
    Backdrop {
        Box(Modifier.fillMaxSize().padding(ScreenPadH, ScreenPadV)) {
            Content(s, drinking)
        }
    }
}

/**
 * Large display-font text that FitText shrinks to fit within maxLines.
 */
@Composable
private fun Hero(
    text: String,
    modifier: Modifier = Modifier,
    size: Int = 96,
    maxLines: Int = 2,
    color: Color = SolvetixColors.onBg,
) = FitText(text, modifier, color, fontSize = size.sp, fontFamily = LocalDisplay.current, maxLines = maxLines)

@Composable
private fun Label(text: String, color: Color = SolvetixColors.onBgDim) =
    FitText(text, color = color, fontSize = 32.sp, maxLines = 1)

/**
 * Draws the bar, player faces, stems, dots and the answer, plus the two end labels below; with
 * target null, no points or verdict graphics appear.
 */
@Composable
private fun Scale(
    card: VibeCard,
    marks: List<VibeScreen.Mark>,
    target: Int?, // null: no answer to show
    shown: Int = marks.size, // marks land one at a time on the reveal
) {
    val avatars = LocalAvatars.current
    // Animates from 0 to 1 over 450 ms once a target exists, and fades in both the beam and the
    // strike.
    val land by animateFloatAsState(if (target == null) 0f else 1f,
        animationSpec = tween(450), label = "beam")
    Column(Modifier.fillMaxWidth()) {
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // Returns the dp number itself, not pixels, so the spots are dp values and are turned
            // back with spots[i].dp when drawn.
            fun px(dp: Dp): Float = dp.value
            // Face spots: left to right, at least one pitch apart, as close to each
            // mark as they can sit.
            val spots = remember(marks, maxWidth) {
                faceSpots(
                    values = marks.map { it.value * px(maxWidth) / 100f },
                    pitch = px(MarkPitch),
                    lo = px(MarkSize) / 2,
                    hi = px(maxWidth) - px(MarkSize) / 2,
                )
            }
            // Faces get their own band above the bar.
            val stem = if (marks.isEmpty()) 0.dp else PointsHeight + MarkSize + StemHeight
            // The track: a gradient pill.
            Box(Modifier.fillMaxWidth().height(stem + BarHeight)) {
                // The bar sits at the bottom of the box, and the top stem band is left for the
                // faces and their points.
                Canvas(Modifier.fillMaxSize()) {
                    val y = size.height - BarHeight.toPx()
                    val bar = Path().apply {
                        addRoundRect(RoundRect(0f, y, size.width, y + BarHeight.toPx(),
                            CornerRadius(BarHeight.toPx() / 2)))
                    }
                    drawPath(bar, Brush.horizontalGradient(
                        listOf(SolvetixColors.cyan, Violet, SolvetixColors.pink)), alpha = 0.9f)
                    // The truth beam, clipped to the bar.
                    if (target != null && land > 0f) {
                        // The beam is centred on the target and spreads 28 percent of the width to
                        // each side, fading out at both edges.
                        val centerPx = size.width * target / 100f
                        val bandPx = size.width * 28 / 100f
                        // Clipping to the rounded bar path keeps the glow inside the pill's curved
                        // ends.
                        withTransform({ clipPath(bar) }) {
                            drawRect(
                                brush = Brush.horizontalGradient(
                                    listOf(Color.Transparent,
                                        Color.White.copy(alpha = 0.5f * land), Color.Transparent),
                                    startX = centerPx - bandPx, endX = centerPx + bandPx),
                                topLeft = Offset(centerPx - bandPx, y),
                                size = Size(bandPx * 2, BarHeight.toPx()))
                        }
                    }
                    // Three ticks splitting the bar into quarters.
                    repeat(3) { i ->
                        val x = size.width * (i + 1) / 4f
                        // Each tick covers only the middle half of the bar's height.
                        drawLine(SolvetixColors.bgDeep.copy(alpha = 0.55f),
                            Offset(x, y + BarHeight.toPx() * 0.25f), Offset(x, y + BarHeight.toPx() * 0.75f),
                            strokeWidth = 3.dp.toPx())
                    }
                    // Stems from each face down to its mark on the bar, in the player's color.
                    marks.take(shown).forEachIndexed { i, m ->
                        val color = SolvetixColors.playerPalette[m.player.colorIndex % SolvetixColors.playerPalette.size]
                        // The mark's true spot on the bar; the stem joins this point to the face,
                        // which faceSpots may have moved sideways.
                        val home = Offset(size.width * m.value / 100f, y + BarHeight.toPx() / 2)
                        // faceSpots returns positions in input order, so spots[i] belongs to
                        // marks[i]; the stem starts 4 dp above the face's bottom edge.
                        drawLine(color,
                            Offset(spots[i].dp.toPx(), (PointsHeight + MarkSize).toPx() - 4.dp.toPx()), home,
                            strokeWidth = 4.dp.toPx())
                    }
                    // The answer's strike over the bar.
                    if (target != null && land > 0f) {
                        val centerPx = size.width * target / 100f
                        // The strike is 3 percent of the width on each side of the target and
                        // sticks out 8 dp above and below the bar.
                        val bandPx = size.width * 3 / 100f
                        drawRoundRect(SolvetixColors.lime,
                            topLeft = Offset(centerPx - bandPx, y - 8.dp.toPx()),
                            size = Size(bandPx * 2, BarHeight.toPx() + 16.dp.toPx()),
                            cornerRadius = CornerRadius(10.dp.toPx()), alpha = 0.92f * land)
                        drawLine(Color.White, Offset(centerPx, y - 8.dp.toPx()),
                            Offset(centerPx, y + BarHeight.toPx() + 8.dp.toPx()),
                            strokeWidth = 4.dp.toPx(), alpha = land)
                    }
                    // A dot on the bar where each mark sits.
                    marks.take(shown).forEach { m ->
                        val home = Offset(size.width * m.value / 100f, y + BarHeight.toPx() / 2)
                        // A dark 11 dp disc behind the 7 dp coloured dot gives each dot an outline
                        // against the gradient.
                        drawCircle(SolvetixColors.bgDeep, radius = 11.dp.toPx(), center = home)
                        drawCircle(SolvetixColors.playerPalette[m.player.colorIndex % SolvetixColors.playerPalette.size],
                            radius = 7.dp.toPx(), center = home)
                    }
                }
                // Faces land one at a time on the reveal.
                marks.take(shown).forEachIndexed { i, m ->
                    key(m.player.id) {
                        // Points appear only once a target exists, and the offset centres each
                        // face on its spot; keying by player id keeps each face's drop animation,
                        // so faces already shown don't replay it when shown grows.
                        Marker(m, target?.let { m.points }, avatars,
                            Modifier.offset(x = spots[i].dp - MarkSize / 2))
                    }
                }
            }
        }
        Spacer(Modifier.height(18.dp))
        // The end labels take equal halves, with left in cyan and right in pink to match the
        // gradient's ends.
        Row(Modifier.fillMaxWidth().height(EndsHeight)) {
            FitText(card.left, Modifier.weight(1f).padding(end = 24.dp),
                color = SolvetixColors.cyan,
                fontSize = 50.sp, fontWeight = FontWeight.ExtraBold, maxLines = 2)
            FitText(card.right, Modifier.weight(1f).padding(start = 24.dp),
                color = SolvetixColors.pink,
                fontSize = 50.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.End, maxLines = 2)
        }
    }
}

// Spreads sorted positions at least `pitch` apart (shrunk to fit between lo and hi),
// pooling neighbours so each group sits as close to its values as it can.
fun faceSpots(values: List<Float>, pitch: Float, lo: Float, hi: Float): List<Float> {
    // An empty list returns at once, so the step below never divides by zero.
    if (values.isEmpty()) return emptyList()
    // Indices sorted by value; tied values keep their input order.
    val order = values.indices.sortedBy { values[it] }
    // The pitch shrinks when n faces can't fit: with 5 faces between lo 0 and hi 400, the step is
    // min(124, 100) = 100.
    val step = if (order.size > 1) min(pitch, (hi - lo) / (order.size - 1)) else pitch
    val sums = ArrayList<Float>()
    val counts = ArrayList<Int>()
    // Subtracting rank times step turns the minimum gap into a rule that the shifted values never
    // decrease, and each value starts as its own block.
    order.forEachIndexed { rank, idx ->
        var sum = values[idx] - rank * step
        var count = 1
        // While the previous block's mean is above the new one, the blocks merge and each takes
        // the pooled mean, which keeps the block means in order.
        while (sums.isNotEmpty() && sums.last() / counts.last() > sum / count) {
            sum += sums.removeAt(sums.lastIndex)
            count += counts.removeAt(counts.lastIndex)
        }
        sums.add(sum)
        counts.add(count)
    }
    val out = FloatArray(values.size)
    // The largest start the first face can take so that the last face still ends at hi.
    val top = hi - (order.size - 1) * step
    var rank = 0
    for (block in sums.indices) {
        repeat(counts[block]) {
            // Worked case with values 50, 52 and 200, pitch 124, lo 52 and hi 1548: the blocks
            // pool to a mean of -23.3, which is clamped to 52, so the spots come out at 52, 176
            // and 300; max(lo, top) keeps the range valid if hi falls below lo.
            out[order[rank]] = (sums[block] / counts[block]).coerceIn(lo, max(lo, top)) + rank * step
            rank++
        }
    }
    return out.toList()
}

/**
 * 104 dp of face plus a 20 dp gap.
 */
private val MarkPitch = 124.dp // face plus a gap
private val MarkSize = 104.dp
/**
 * Also part of the stem band height in Scale, so changing it moves where stems start.
 */
private val PointsHeight = 52.dp
private val StemHeight = 76.dp
private val BarHeight = 60.dp
private val EndsHeight = 112.dp

@Composable
private fun Marker(m: VibeScreen.Mark, pointsShown: Int?, avatars: com.solvetix.tv.state.AvatarStore, modifier: Modifier) {
    // Each mark drops in with a spring; with motion off it starts in place.
    val still = !LocalMotion.current
    // A damping ratio below 1 lets the spring overshoot past 1, so the scale briefly grows beyond
    // full size while alpha is held to 0..1; LaunchedEffect(Unit) runs the drop once, when the
    // marker enters.
    val drop = remember { Animatable(if (still) 1f else 0f) }
    LaunchedEffect(Unit) { drop.animateTo(1f, spring(0.45f, 420f)) }
    Column(modifier.width(MarkSize).graphicsLayer {
        scaleX = drop.value
        scaleY = drop.value
        alpha = drop.value.coerceIn(0f, 1f)
    }, horizontalAlignment = Alignment.CenterHorizontally) {
        // The points slot keeps its height even when empty, so faces stay where Scale's stem math
        // expects them.
        Box(Modifier.height(PointsHeight), contentAlignment = Alignment.Center) {
            if (pointsShown != null) {
                Text(
                    text = if (pointsShown > 0) "+$pointsShown" else "0",
                    color = if (pointsShown > 0) SolvetixColors.lime else SolvetixColors.onBgDim,
                    fontSize = 36.sp, fontWeight = FontWeight.ExtraBold,
                )
            }
        }
        AvatarChip(m.player, avatars, MarkSize)
    }
}

@Composable
private fun ClueLine(giver: com.solvetix.tv.state.Player, clue: String, font: Int) {
    // Guess passes font 84 and gets the 264 dp box, while Reveal passes 64 and gets 220 dp.
    GameKey(Modifier.fillMaxWidth().height(if (font > 64) 264.dp else 220.dp), SolvetixColors.yellow) {
        Row(horizontalArrangement = Arrangement.spacedBy(28.dp),
            verticalAlignment = Alignment.CenterVertically) {
            AvatarChip(giver, LocalAvatars.current, 96.dp)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Label(giver.name + " says")
                Hero("“$clue”", size = font, maxLines = 2)
            }
        }
    }
}

@Composable
private fun Content(screen: VibeScreen, drinking: Boolean) {
    val yellow = SolvetixColors.yellow
    // Intro shows only the title card and skips the phase header.
    if (screen == VibeScreen.Intro) {
        GameTitle("vibecheck", "vibe check",
            "one of u gets a secret spot on a scale and one clue. " +
                "everyone else guesses the spot.", yellow)
        return
    }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // Every round phase shows "round n / total"; any other state gets an empty tag and
        // "final".
        val (roundTag, sub) = when (screen) {
            is VibeScreen.Clue -> "round ${screen.roundNo} / ${screen.rounds}" to
                    "one clue. no numbers."
            is VibeScreen.Guess -> "round ${screen.roundNo} / ${screen.rounds}" to
                    "where does it land? slide it on ur phone."
            is VibeScreen.Reveal -> "round ${screen.roundNo} / ${screen.rounds}" to
                    if (screen.target == null) "where did everyone land?" else "the verdict:"
            is VibeScreen.Skipped -> "round ${screen.roundNo} / ${screen.rounds}" to
                    "no clue. no points. moving on."
            else -> "" to "final"
        }
        // Only the clue and guess phases show a countdown.
        val windowSeconds = when (screen) {
            is VibeScreen.Clue -> screen.secondsLeft
            is VibeScreen.Guess -> screen.secondsLeft
            else -> null
        }
        PhaseHeader(roundTag, sub, windowSeconds,
            gameId = "vibecheck", name = "vibe check", accent = yellow)

        GameStage(Modifier.weight(1f)) {
            when (screen) {
                is VibeScreen.Clue -> {
                    GameKey(Modifier.fillMaxWidth().height(280.dp), yellow) { ClueContent(screen) }
                    Spacer(Modifier.weight(1f))
                    // An empty scale with no target, so only the bar and the end labels appear
                    // while the clue is written.
                    Scale(screen.card, emptyList(), null)
                    Spacer(Modifier.height(ScaleFoot))
                }

                is VibeScreen.Guess -> {
                    ClueLine(screen.giver, screen.clue, 84)
                    Spacer(Modifier.weight(1f))
                    Scale(screen.card, emptyList(), null)
                    Spacer(Modifier.height(ScaleFoot))
                }

                is VibeScreen.Reveal -> {
                    ClueLine(screen.giver, screen.clue, 64)
                    Spacer(Modifier.weight(1f))
                    // The 56 dp slot is kept even before the target arrives, so the scale doesn't
                    // jump when the verdict appears.
                    Box(Modifier.fillMaxWidth().height(56.dp), contentAlignment = Alignment.CenterStart) {
                        if (screen.target != null) {
                            GameArrival { VerdictContent(screen) }
                        }
                    }
                    Spacer(Modifier.height(20.dp))
                    // shown is passed through, so faces, stems and dots appear one at a time as
                    // the reveal advances it.
                    Scale(screen.card, screen.marks, screen.target, screen.shown)
                    Spacer(Modifier.height(ScaleFoot))
                }

                is VibeScreen.Skipped -> {
                    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally) {
                        AvatarChip(screen.giver, LocalAvatars.current, 160.dp)
                        Spacer(Modifier.height(28.dp))
                        Hero("${screen.giver.name} choked.", size = 96, maxLines = 1)
                    }
                }

                else -> {} // Outro renders its own board; it never lands in GameStage
            }
        }

        if (screen is VibeScreen.Guess) {
            // The caption counts guessers whose ids are in the locked set, for example "2 / 4
            // locked in".
            WaitingChips(screen.guessers, screen.locked,
                "${screen.guessers.count { it.id in screen.locked }} / ${screen.guessers.size} locked in")
        }
    }
}

/** The yellow key during the clue phase: who is writing. */
@Composable
private fun ClueContent(screen: VibeScreen.Clue) {
    Row(horizontalArrangement = Arrangement.spacedBy(28.dp),
        verticalAlignment = Alignment.CenterVertically) {
        AvatarChip(screen.giver, LocalAvatars.current, 128.dp)
        Hero("${screen.giver.name} is writing a clue…", Modifier.weight(1f), size = 72)
    }
}

/** The verdict line once the target is known: the spot and the giver's share. */
@Composable
private fun VerdictContent(screen: VibeScreen.Reveal) {
    // The target number and the points the giver earned this round, taken from the Reveal state.
    Label("the spot: ${screen.target}   ·   ${screen.giver.name} +${screen.giverPoints}", SolvetixColors.lime)
}
