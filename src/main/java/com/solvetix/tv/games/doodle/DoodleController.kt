/*
 * Runs the cursed doodles game on the TV host. DoodleController filters and rate-limits player
 * messages into an unbounded event channel, and a DoodleEngine coroutine consumes those events.
 * The engine pushes DoodleScreen states through a StateFlow and sends payloads back to phones.
 * onStart must run first, since it sets the roster and launches the engine; onMessage and the
 * leave and rejoin hooks only enqueue events, and onEnd cancels the engine, whose finally block
 * reports the scores. The composables below render each screen: the doodle on tilted paper, the
 * word as blank or lettered tiles, the curse badge, the guess feed and the per-turn gains.
 */
package com.solvetix.tv.games.doodle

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
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvetix.tv.ui.AvatarChip
import com.solvetix.tv.ui.Backdrop
import com.solvetix.tv.ui.FinalBoard
import com.solvetix.tv.ui.FitText
import com.solvetix.tv.ui.GameArrival
import com.solvetix.tv.ui.GameKey
import com.solvetix.tv.ui.GameStage
import com.solvetix.tv.ui.GameTitle
import com.solvetix.tv.ui.LocalAvatars
import com.solvetix.tv.ui.LocalDisplay
import com.solvetix.tv.ui.SolvetixColors
import com.solvetix.tv.ui.PhaseHeader
import com.solvetix.tv.ui.WaitingChips
import com.solvetix.tv.ui.finaleStory
import com.solvetix.tv.ui.ScreenPadH
import com.solvetix.tv.ui.ScreenPadV
import kotlinx.serialization.json.Json
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import kotlin.comparisons.minOf
import com.solvetix.tv.ui.KeyFace
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import java.util.Locale

/**
 * Wires the wire protocol to the engine, which holds the game state.
 */
class DoodleController(private val ctx: SubgameContext) : SubgameController {

  /**
   * Written only by the engine's show callback; the TV observes it through screen.
   */
  private val _screen = MutableStateFlow<DoodleScreen>(DoodleScreen.Intro)
  val screen: StateFlow<DoodleScreen> = _screen.asStateFlow()

  private var roster: List<Player> = emptyList()
  /**
   * Unlimited capacity, so trySend from the message handlers never fails for lack of room; the
   * engine reads it through DoodleEnv.events.
   */
  private val events = Channel<DoodleEvent>(Channel.UNLIMITED)
  private val engine = DoodleEngine()
  /**
   * Set by onStart and cancelled by onEnd.
   */
  private var job: Job? = null

  // Coarse anti-spam counters, so a noisy client can't flood the channel.
  private val inkSent = ConcurrentHashMap<String, Int>()
  /**
   * Counts Pick and Guess messages together per player; neither map is reset anywhere here, so
   * each budget spans the whole game.
   */
  private val otherSent = ConcurrentHashMap<String, Int>()

  override suspend fun onStart(players: List<Player>) {
    roster = players
    // One seed from SecureRandom drives every random choice of the game: the word draw, the
    // fallback shuffle and the curses.
    val rng = Random(SecureRandom().nextLong())
    // A requested round count outside DOODLE_ROUND_CHOICES falls back to the first choice.
    val rounds = ctx.rounds?.takeIf { it in DOODLE_ROUND_CHOICES }
      ?: DOODLE_ROUND_CHOICES.first()
    val pool = DoodleWords.pool(ctx.afterDark)
    val drinking = ctx.drinking
    val tonight = ctx.tonight
    // Asks for two words per round; if fewer than two come back, the whole pool, shuffled with the
    // same rng, is used instead.
    val words = ctx.drawContent(pool, rounds * 2, rng) { it }
      .takeIf { it.size >= 2 }
      ?: pool.shuffled(rng)
    // Bundles everything the engine needs; show and send are its only paths to the TV and the
    // phones, and send swallows encoding or sending failures through runCatching.
    val env = DoodleEnv(
      players = players,
      rng = rng,
      events = events,
      turns = rounds,
      words = words,
      curses = doodleCurses(rounds, rng),
      show = { s: DoodleScreen -> _screen.value = s },
      send = { id: String, p: DoodlePayload ->
        runCatching { ctx.sendTo(id, wireJson.encodeToJsonElement(DoodlePayload.serializer(), p)) }
      },
      now = { ctx.nowMillis() },
      sleep = { ms: Long -> ctx.pause(ms) },
      drinking = drinking,
      tonight = tonight,
    )
    // Runs the engine on the host's scope, so onStart returns right after the launch.
    job = ctx.scope.launch {
      try {
        // The finally below also runs when onEnd cancels this job, so ending the game still
        // reports a result as long as the host scope is alive.
        engine.run(env)
      } finally {
        // Report the result unless the hosting scope itself has been cancelled.
        if (!ctx.scope.coroutineContext[Job]!!.isCancelled) ctx.endGame(result())
      }
    }
  }

  /**
   * Ranks roster players by engine score, counting a missing score as 0; sortedByDescending is
   * stable, so ties keep roster order. The winner is the top player only if their score is above
   * zero: with A=0 and B=0 there is no winner, and with A=300 and B=300, A wins.
   */
  private fun result(): GameResult {
    val totals = roster.map { it to (engine.scores()[it.id] ?: 0) }.sortedByDescending { it.second }
    val winner = totals.firstOrNull()?.takeIf { it.second > 0 }?.first
    return GameResult("doodle", winner, leaderboard = totals.map { (p, s) -> GameResult.ScoreLine(p.id, s) })
  }

  override suspend fun onMessage(playerId: String, payload: JsonElement) {
    // Messages from anyone outside the roster set in onStart are dropped before decoding.
    if (roster.none { it.id == playerId }) return
    // Payloads that fail to decode are ignored; wireJson tolerates unknown keys.
    val msg = runCatching { wireJson.decodeFromJsonElement(DoodlePayload.serializer(), payload) }.getOrNull() ?: return
    // Receipt time on the wall clock, attached to each queued event.
    val at = System.currentTimeMillis()
    // Read on arrival, so ink is judged against whoever the engine holds as inker at that moment.
    val inker = engine.inkFrom == playerId
    // Pick and Guess draw on the shared other budget, Ink and Clear on the ink budget; guess text
    // is cut to 64 characters before queuing.
    when (msg) {
      is DoodlePayload.Pick -> if (otherOk(playerId)) events.trySend(DoodleEvent.Pick(playerId, msg.turnNo, msg.index, at))
      is DoodlePayload.Ink -> if (msg.p.size <= 200 && inkOk(inker, playerId)) // drop oversized segments
        // The size check runs first, so an oversized segment is dropped without spending ink
        // budget; a list of 200 values is the largest accepted.
        events.trySend(DoodleEvent.Ink(playerId, msg.turnNo, msg.stroke, msg.p, at))
      is DoodlePayload.Clear -> if (inkOk(inker, playerId)) events.trySend(DoodleEvent.Clear(playerId, msg.turnNo, at))
      is DoodlePayload.Guess -> if (otherOk(playerId)) events.trySend(DoodleEvent.Guess(playerId, msg.turnNo, msg.text.take(64), at))
      else -> Unit
    }
  }

  // Per-player send budgets; ink only counts when it comes from the current inker.
  private fun inkOk(inker: Boolean, playerId: String) = inker && inkSent.merge(playerId, 1, Int::plus)!! <= INK_BUDGET
  /**
   * merge adds 1 before the comparison, so the 1,500th message passes and the 1,501st fails;
   * rejected calls still count, so a player over budget stays over. In inkOk the inker test comes
   * first, so ink from anyone else is neither counted nor queued.
   */
  private fun otherOk(playerId: String) = otherSent.merge(playerId, 1, Int::plus)!! <= OTHER_BUDGET

  companion object {
    /**
     * Per-player caps for the whole game, checked by inkOk and otherOk.
     */
    private const val INK_BUDGET = 20_000
    private const val OTHER_BUDGET = 1_500
  }

  /**
   * Leave and rejoin are forwarded only for roster players; the engine decides what they mean for
   * the current turn.
   */
  override suspend fun onPlayerLeft(playerId: String) {
    if (roster.any { it.id == playerId }) events.trySend(DoodleEvent.Left(playerId))
  }
  override suspend fun onPlayerRejoined(playerId: String) {
    if (roster.any { it.id == playerId }) events.trySend(DoodleEvent.Rejoined(playerId))
  }
  /**
   * Cancelling the engine job triggers the reporting finally block in onStart.
   */
  override suspend fun onEnd() { job?.cancel() }

  @Composable
  override fun TvScreen() {
    // collectAsState recomposes the TV each time the engine shows a new screen.
    DoodleScreenPreview(screen.collectAsState().value, ctx.drinking)
  }
}

private const val MAX_INK_PER_PLAYER = 500 * 40
private const val MAX_OTHER_PER_PLAYER = 1500

/**
 * Shared by encoding and decoding; ignoreUnknownKeys lets a payload with extra fields still
 * decode.
 */
internal val wireJson = Json { ignoreUnknownKeys = true }

// Paper and ink colours of every drawing.
private val PaperColor = Color(0xFFFFF6E0)
/**
 * Used for both the single-point dots and the lines in Paper.
 */
private val InkColor = Color(0xFF17102E)

// Renders one doodle screen on the TV; the outro shows the final board.
@Composable
fun DoodleScreenPreview(s: DoodleScreen, drinking: Boolean = false) = when (s) {
    is DoodleScreen.Outro -> FinalBoard(
        title = "the gallery",
        board = s.board.map { it.player to it.score },
        accent = SolvetixColors.orange,
        story = s.story ?: finaleStory(s.board.map { it.player to it.score }, drinking = drinking),
        game = "doodle",
        gameName = "cursed doodles",
        // The round's picture, centered, when there is one.
        moment = s.picture?.let { pic -> {
            // Centers the picture; PictureMomentContent reads maxWidth and maxHeight from this
            // scope.
            BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                PictureMomentContent(pic)
            }
        } },
    )
    else -> Backdrop {
        // Every non-outro screen sits on the shared backdrop, inside the standard screen padding.
        Box(Modifier.fillMaxSize().padding(horizontal = ScreenPadH, vertical = ScreenPadV)) {
            Content(s, drinking)
        }
    }
}

/**
 * Display-font headline that FitText can shrink to fit; line height is 1.04 times the size, so 96
 * gives 99.84sp.
 */
@Composable
private fun Hero(text: String, size: Int = 96, maxLines: Int = 1, color: Color = SolvetixColors.onBg) =
    FitText(text, color = color, fontSize = size.sp, fontFamily = LocalDisplay.current,
        lineHeight = (size * 1.04f).sp, maxLines = maxLines)

/**
 * Single-line secondary text, dimmed by default.
 */
@Composable
private fun Label(text: String, color: Color = SolvetixColors.onBgDim, size: Int = 32) =
    FitText(text, color = color, fontSize = size.sp, maxLines = 1)

// The hint: always visible blanks-on-the-board — sized off the WIDEST
// visual line, and two-word answers WRAP at the phrase gap instead of
// forcing the whole width onto one line.
@Composable
private fun WordBlanks(text: String) {
    // Letters are one space apart and words three spaces apart, with '_' for a hidden letter, so
    // "_ _ _   _ _" becomes the groups "___" and "__".
    val groups = text.split("   ").map { w -> w.filter { it != ' ' } }.filter { it.isNotEmpty() }
    // Cells on one line are letters plus one per word gap; for "___" and "__" that is 3 + 2 + 1 =
    // 6.
    fun cells(g: List<String>) = g.sumOf { it.length } + (g.size - 1)
    // Too wide for one line: split at the phrase gap that best balances
    // the two lines.
    val split = if (cells(groups) > 18 && groups.size > 1) {
        (1 until groups.size).minByOrNull { maxOf(cells(groups.take(it)), cells(groups.drop(it))) }
    } else null
    // Without a split, all words share one line.
    val lines = if (split == null) listOf(groups) else listOf(groups.take(split), groups.drop(split))
    val longest = lines.maxOf { cells(it) }
    // Font tier: any split, or more than 14 cells, gives 44; more than 9 gives 60; otherwise 80.
    val font = if (split != null || longest > 14) 44 else if (longest > 9) 60 else 80
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        val m = 8.dp
        // Cap the blank size so short phrases read as answer blanks, not a poster.
        val ix = minOf((font * 1.05f).dp, (maxWidth - m * (longest - 1)) / longest)
        // The letter size is the smaller of the font and the tile divided by 1.35. With 6 cells,
        // font 80 and 600dp of width, the tile is min(84, (600 - 40) / 6 ≈ 93.3) = 84dp, and the
        // letter is min(80, 62.2) ≈ 62.2.
        val autofitIx = minOf(font.toFloat(), ix.value / 1.35f)
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(m)) {
            lines.forEach { words ->
                Row(horizontalArrangement = Arrangement.spacedBy(m)) {
                    // A word gap is a spacer one tile wide, on top of the row's 8dp spacing.
                    words.forEachIndexed { wi, word ->
                        if (wi > 0) Spacer(Modifier.width(ix))
                        // '_' draws an empty dark slot; any other character becomes a revealed
                        // letter tile.
                        word.forEachIndexed { ci, c ->
                            if (c == '_') Box(
                                Modifier.size(ix).background(SolvetixColors.bgDeep, RoundedCornerShape(10.dp))
                                    .border(2.dp, Color(0x44FFFFFF), RoundedCornerShape(10.dp)),
                            )
                            // A revealed letter arrives in its own keyed slot.
                            else key(wi, ci, c) { GameArrival { WordBlankTile(ix, c, autofitIx) } }
                        }
                    }
                }
            }
        }
    }
}

// The drawing: each stroke is a flat x,y list on a 1000-wide sheet,
// scaled to the paper's width.
@Composable
private fun Paper(
    strokes: List<List<Int>>,
    width: Dp,
    fat: Boolean,
    upsideDown: Boolean,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    // Compact mode, used for the finale picture, has tighter corners, no padding and a thinner
    // border.
    val paperShape = RoundedCornerShape(if (compact) 16.dp else 36.dp)
    // The sheet is tilted 1.5 degrees, and upside down adds 180 to that; the rotation comes before
    // the clip, so the sheet and its strokes turn together.
    Box(
        modifier
            .padding(if (compact) 0.dp else 16.dp)
            .size(width)
            .graphicsLayer { rotationZ = if (upsideDown) 181.5f else 1.5f }
            .clip(paperShape)
            .background(PaperColor)
            .border(if (compact) 3.dp else 6.dp, Color(0x33000000), shape = paperShape),
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // Converts sheet units to pixels: on a 680px-wide canvas k is 0.68, so the point (500,
            // 250) lands at (340, 170).
            val k = size.width / 1000f
            // Stroke width is in sheet units too, 10 normally and 60 under the fat curse; at k =
            // 0.68 that is 6.8px or 40.8px.
            val sw = (if (fat) 60f else 10f) * k
            // Lists with fewer than two values draw nothing.
            strokes.forEach { path ->
                if (path.size >= 2) if (path.size == 2) {
                    // A single point: draw a dot, not nothing.
                    drawCircle(InkColor, radius = sw / 2, center = Offset(path[0] * k, path[1] * k))
                } else {
                    val p = Path().apply {
                        moveTo(path[0] * k, path[1] * k)
                        // Pairs from index 2 onward become segments. With 6 values, i runs 2 and
                        // 4; with 5 values only i = 2 runs, and the odd trailing value is ignored.
                        for (i in 2 until path.size - 1 step 2) lineTo(path[i] * k, path[i + 1] * k)
                    }
                    // Round caps and joins smooth the corners between segments.
                    drawPath(p, InkColor, style = Stroke(sw, cap = StrokeCap.Round, join = StrokeJoin.Round))
                }
            }
        }
    }
}

/**
 * Lime for no curse, pink otherwise; the big size is used on the choosing screen.
 */
@Composable
private fun CurseBadge(curse: Curse, big: Boolean = false) = GameKey(
    Modifier.fillMaxWidth().height(if (big) 240.dp else 132.dp),
    if (curse == Curse.NONE) SolvetixColors.lime else SolvetixColors.pink,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Every curse except NONE gets the "cursed: " prefix.
        FitText(
            if (curse == Curse.NONE) curse.title else "cursed: ${curse.title}",
            color = SolvetixColors.onBg, fontSize = (if (big) 64 else 36).sp,
            fontFamily = LocalDisplay.current, maxLines = 1,
        )
        // The rule text may wrap to two lines.
        FitText(curse.rule, color = SolvetixColors.onBg, fontSize = 32.sp, lineHeight = 38.4.sp, maxLines = 2)
    }
}

@Composable
private fun Content(screen: DoodleScreen, drinking: Boolean) {
    val accent = SolvetixColors.orange

    // The intro shows only the title card, with no header or stage.
    if (screen == DoodleScreen.Intro) {
        GameTitle("doodle", "cursed doodles",
            "one of u draws on their phone. the rest guess on theirs. every drawing gets a curse. " +
                "quick guesses score more.", accent)
        return
    }

    // Only the four in-game screens carry a round counter; other screens get an empty label.
    val round = when (screen) {
        is DoodleScreen.Choosing -> "drawing ${screen.turnNo} / ${screen.turns}"
        is DoodleScreen.Draw -> "drawing ${screen.turnNo} / ${screen.turns}"
        is DoodleScreen.TurnEnd -> "drawing ${screen.turnNo} / ${screen.turns}"
        is DoodleScreen.Skipped -> "drawing ${screen.turnNo} / ${screen.turns}"
        else -> ""
    }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        val status = when (screen) {
            is DoodleScreen.Choosing -> "${screen.drawer.name} is picking a word"
            is DoodleScreen.Draw -> "${screen.drawer.name} is drawing"
            is DoodleScreen.TurnEnd -> "it was:"
            is DoodleScreen.Skipped -> "next drawing"
            else -> "final"
        }
        // A countdown shows only while choosing or drawing.
        val secs: Int? = when (screen) {
            is DoodleScreen.Choosing -> screen.secondsLeft
            is DoodleScreen.Draw -> screen.secondsLeft
            else -> null
        }
        PhaseHeader(round, status, secs, gameId = "doodle", name = "cursed doodles", accent = accent)

        // The stage takes all the height left between the header and the waiting chips.
        GameStage(Modifier.weight(1f), stagePadding = 16.dp) {
            when (screen) {
            is DoodleScreen.Choosing -> {
                Column(
                    Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box(Modifier.width(1200.dp)) { CurseBadge(screen.curse, big = true) }
                    Spacer(Modifier.height(32.dp))
                    Label("everyone else: get ready to guess on ur phone.")
                }
            }
            is DoodleScreen.Skipped -> Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                AvatarChip(screen.drawer, LocalAvatars.current, size = 160.dp)
                Spacer(Modifier.height(28.dp))
                Hero("the artist has left the building.")
                Label("${screen.drawer.name} is gone. next drawing.")
            }
            is DoodleScreen.Draw, is DoodleScreen.TurnEnd -> {
                // This branch only receives Draw or TurnEnd, so one of the two casts always holds;
                // the same pattern picks the strokes and slots below.
                val curse = (screen as? DoodleScreen.Draw)?.curse ?: (screen as DoodleScreen.TurnEnd).curse
                // Drawing on the left, word, curse and guesses on the right.
                Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                    Box(Modifier.width(736.dp).fillMaxHeight(), contentAlignment = Alignment.Center) {
                        val realStrokes = (screen as? DoodleScreen.Draw)?.strokes
                            ?: (screen as DoodleScreen.TurnEnd).strokes
                        // The upside-down turn applies only while drawing, so the reveal shows the
                        // picture upright; the fat stroke stays.
                        Paper(
                            strokes = realStrokes,
                            width = 680.dp,
                            fat = curse == Curse.FAT,
                            upsideDown = screen is DoodleScreen.Draw && curse == Curse.UPSIDE_DOWN,
                        )
                    }
                    Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        // The hint during play, the spelled-out word at the reveal.
                        val slots = (screen as? DoodleScreen.Draw)?.hint
                            ?: (screen as DoodleScreen.TurnEnd).word.split(' ')
                                .joinToString("   ") { it.toList().joinToString(" ") }
                        // At the reveal the word is respaced into the hint format, so "ice cream"
                        // becomes "i c e   c r e a m" and every letter shows as a tile.
                        WordBlanks(slots)
                        CurseBadge(curse)
                        when {
                            screen is DoodleScreen.Draw ->
                                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.Bottom)) {
                                    // The four newest guesses, stacked from the bottom.
                                    screen.feed.takeLast(4).forEach { item ->
                                        GameKey(
                                            Modifier.fillMaxWidth().weight(1f),
                                            accent, padding = 4.dp,
                                        ) { FeedLineRow(item) }
                                    }
                                }
                            else -> {
                                val gains = (screen as DoodleScreen.TurnEnd).gains
                                // If only the drawer scored, or nobody did, the list is replaced
                                // by the nobody-got-it message; otherwise every gain, the drawer's
                                // included, gets a row.
                                if (gains.any { !it.drawer }) {
                                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                        gains.forEach { gain ->
                                            GameKey(
                                                Modifier.fillMaxWidth().weight(1f),
                                                accent, padding = 0.dp,
                                            ) { GainRow(gain) }
                                        }
                                    }
                                } else {
                                    Spacer(Modifier.weight(1f))
                                    Hero("nobody got it.", 64)
                                    Label("the curse wins this one.", size = 34)
                                }
                            }
                        }
                    }
                }
            }
            is DoodleScreen.Outro -> {}
            else -> {}
        }}

        // Shown below the stage during play: a chip per guesser, marked once their id is in got,
        // with a count such as "2 / 5 got it".
        when (screen) {
            is DoodleScreen.Draw -> {
                val guessers = screen.guessers
                val done = screen.got.toSet()
                WaitingChips(
                    guessers,
                    done,
                    "${guessers.count { it.id in screen.got }} / ${guessers.size} got it",
                )
            }
            else -> Unit
        }
    }
}

/** Preview content: the round's picture, sized to the smaller side of the box. */
@Composable
private fun BoxWithConstraintsScope.PictureMomentContent(picture: DoodleRoundStory) {
    // A square of the box's smaller side less 6dp; unlike the reveal screen, the upside-down curse
    // stays applied here.
    Paper(
        strokes = picture.strokes,
        width = minOf(maxWidth, maxHeight) - 6.dp,
        fat = picture.curse == Curse.FAT,
        upsideDown = picture.curse == Curse.UPSIDE_DOWN,
        compact = true,
    )
}

/** One letter tile of the word blanks: a yellow key face holding the letter. */
@Composable
private fun WordBlankTile(tile: Dp, c: Char, type: Float) {
    // Drawn as a key at rest, never pressed or focused.
    KeyFace(
        modifier = Modifier.size(tile),
        face = SolvetixColors.yellow,
        lip = Color(0xFF77541B),
        ring = SolvetixColors.yellow,
        corner = 10.dp,
        depth = 4.dp,
        pressed = false,
        focused = false,
    ) {
        // The letter spans the tile width.
        WordBlankLetter(c, type)
    }
}

/**
 * The letter on a word tile: upper-cased, centred, ExtraBold, with a line height of 1.2× the
 * type size.
 */
@Composable
private fun BoxScope.WordBlankLetter(c: Char, type: Float) {
    // FitText may shrink the letter below the given type size if it doesn't fit the tile width.
    FitText(
        c.toString().uppercase(),
        Modifier.fillMaxWidth(),
        /* color = */ Color(0xFF140E2B),
        fontSize = type.sp,
        fontWeight = FontWeight.ExtraBold,
        textAlign = TextAlign.Center,
        lineHeight = (type * 1.2f).sp,
        maxLines = 1,
    )
}

/** One line in the guess feed: <name> <text> (or "got it!"/"is so close"). */
private @Composable
fun FeedLineRow(line: DoodleScreen.FeedLine) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
        FitText(line.player.name, Modifier.width(280.dp), SolvetixColors.onBg, fontSize = 32.sp, maxLines = 1)
        // With no guess text, a close guess reads "is so close" and any other reads "got it!".
        val text = line.text ?: if (line.close) "is so close" else "got it!"
        FitText(text, Modifier.weight(1f), SolvetixColors.onBg, fontSize = 32.sp, lineHeight = 38.4.sp, maxLines = 2)
    }
}

@Composable
private fun GainRow(gain: DoodleScreen.Gain) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        AvatarChip(gain.player, LocalAvatars.current, size = 36.dp)
        FitText(gain.player.name, Modifier.weight(1f), SolvetixColors.onBg, fontSize = 32.sp, maxLines = 1)
        // The drawer's row carries a "drew it" tag before the points.
        if (gain.drawer) Label("drew it")
        // Points sit right-aligned in a fixed 100dp column, so they line up across rows.
        FitText("+${gain.points}", Modifier.width(100.dp), SolvetixColors.onBg, fontSize = 32.sp, textAlign = TextAlign.End, maxLines = 1)
    }
}
