/*
 * Runs one game of acro and draws it on the TV. onStart builds an environment for the engine: a
 * random source seeded once per game, a round plan, callbacks that publish screens and send
 * payloads to phones, and the context's clock and pause. It then launches the engine in the
 * session scope and reports ranked scores when the run ends. Player messages pass a roster check
 * and a per-player count, are decoded, and go as events into a channel held by that environment.
 * The TV composable collects the published AcroScreen and draws either the final board or a
 * header, a stage for the current phase and waiting chips.
 */
package com.solvetix.tv.games.acro

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.platform.LocalDensity
import androidx.tv.material3.Text
import com.solvetix.tv.ui.Backdrop
import com.solvetix.tv.ui.FinalBoard
import com.solvetix.tv.ui.FitText
import com.solvetix.tv.ui.GameKey
import com.solvetix.tv.ui.GameStage
import com.solvetix.tv.ui.GameTitle
import com.solvetix.tv.ui.LocalAvatars
import com.solvetix.tv.ui.LocalDisplay
import com.solvetix.tv.ui.SolvetixColors
import com.solvetix.tv.ui.PhaseHeader
import com.solvetix.tv.ui.WaitingChips
import com.solvetix.tv.ui.AvatarChip
import com.solvetix.tv.ui.finaleStory
import com.solvetix.tv.ui.ScreenPadH
import com.solvetix.tv.ui.ScreenPadV
import kotlinx.serialization.json.Json

class AcroController(private val ctx: SubgameContext) : SubgameController {
    /**
     * Starts at Intro so the TV shows the title before the engine publishes anything; the env's
     * show callback replaces this value from then on.
     */
    private val _screen = MutableStateFlow<AcroScreen>(AcroScreen.Intro)
    val screen: StateFlow<AcroScreen> = _screen.asStateFlow()

    /**
     * Stays empty until onStart, so onMessage, onPlayerLeft and onPlayerRejoined drop every id
     * until then; result() ranks only these players.
     */
    private var roster: List<Player> = emptyList()
    /**
     * Unlimited capacity means trySend from the message handlers never fails because the buffer is
     * full and never suspends.
     */
    private val events = Channel<AcroEvent>(Channel.UNLIMITED)
    private var job: Job? = null
    private val engine = AcroEngine()
    /**
     * Per-player message count used by onMessage; merge on a ConcurrentHashMap updates each key
     * atomically, and counts are never reset during the game.
     */
    private val sent = ConcurrentHashMap<String, Int>()

    override suspend fun onStart(players: List<Player>) {
        roster = players
        // ctx.rounds is used only when it is one of ACRO_ROUND_CHOICES; null or any other value
        // falls back to the first choice. Send failures are caught by runCatching, so a failed
        // encode or send does not throw into the engine.
        val env = AcroEnv(
            players = players,
            rng = Random(SecureRandom().nextLong()),
            events = events,
            plan = acroPlan(ctx.rounds?.takeIf { it in ACRO_ROUND_CHOICES } ?: ACRO_ROUND_CHOICES.first()),
            show = { _screen.value = it },
            send = { pid, payload ->
                runCatching { ctx.sendTo(pid, wireJson.encodeToJsonElement(AcroPayload.serializer(), payload)) }
            },
            now = ctx::nowMillis,
            sleep = ctx::pause,
            drinking = ctx.drinking,
            tonight = ctx.tonight,
        )
        // The job is kept so onEnd can cancel just this game.
        job = ctx.scope.launch {
            try {
                engine.run(env)
            } finally {
                // Report the result unless the whole session scope is being torn down.
                if (!ctx.scope.coroutineContext[Job]!!.isCancelled) {
                    ctx.endGame(result())
                }
            }
        }
    }

    /**
     * Pairs each roster player with its engine score, using 0 when there is none, then sorts high
     * to low. The sort is stable, so tied players keep roster order. The top player wins only with
     * a score above zero: scores of 0,0,0 give a null winner and a leaderboard of zeros.
     */
    private fun result(): GameResult {
        val ranked = roster.map { it to (engine.scores()[it.id] ?: 0) }.sortedByDescending { it.second }
        val winnerHost = ranked.firstOrNull()?.takeIf { it.second > 0 }?.first
        return GameResult(
            gameId = "acro",
            winner = winnerHost,
            leaderboard = ranked.map { GameResult.ScoreLine(it.first.id, it.second) },
        )
    }

    override suspend fun onMessage(playerId: String, payload: JsonElement) {
        if (roster.none { it.id == playerId }) return
        // Stop accepting input from a player after 400 messages.
        if (sent.merge(playerId, 1) { a, b -> a + b }!! > 400) return
        // Payloads that don't decode as AcroPayload are dropped silently.
        val p = runCatching { wireJson.decodeFromJsonElement(AcroPayload.serializer(), payload) }.getOrNull() ?: return
        // Submit text over 400 characters becomes an empty string rather than being truncated.
        // Vote ids are cut to 32 characters. Both events are stamped with the system wall clock,
        // and other payload kinds are ignored.
        when (p) {
            is AcroPayload.Submit -> events.trySend(
                AcroEvent.Submit(playerId, p.roundNo, if (p.text.length <= 400) p.text else "", System.currentTimeMillis())
            )
            is AcroPayload.Vote -> events.trySend(
                AcroEvent.Vote(playerId, p.roundNo, p.id.take(32), System.currentTimeMillis())
            )
            else -> Unit
        }
    }

    /**
     * Only roster members produce Left events; unknown ids are ignored.
     */
    override suspend fun onPlayerLeft(playerId: String) {
        if (roster.any { it.id == playerId }) events.trySend(AcroEvent.Left(playerId))
    }

    /**
     * Only roster members produce Rejoined events.
     */
    override suspend fun onPlayerRejoined(playerId: String) {
        if (roster.any { it.id == playerId }) events.trySend(AcroEvent.Rejoined(playerId))
    }

    /**
     * Cancelling triggers the finally in onStart, which reports the result if the session scope is
     * still active.
     */
    override suspend fun onEnd() { job?.cancel() }

    @Composable
    override fun TvScreen() {
        // collectAsState recomposes this screen each time the engine publishes a new AcroScreen.
        val s by screen.collectAsState()
        AcroScreenPreview(s, ctx.drinking)
    }
}


// ── engine ────────────────────────────────────────────────────────────────

private const val MAX_MESSAGES_PER_PLAYER = 400

/** Wire format for acro messages; fields this build doesn't know are skipped. */
internal val wireJson = Json { ignoreUnknownKeys = true }

/**
 * Default accent, used unless a round has five or more letters.
 */
private val AcroAccent = SolvetixColors.violet

// ── screens ───────────────────────────────────────────────────────────────

@Composable
fun AcroScreenPreview(
    s: AcroScreen,
    drinking: Boolean = false,
) {
    // The outro replaces the whole layout. When the screen has no story of its own, finaleStory
    // builds one from the same player and score pairs and the drinking flag.
    if (s is AcroScreen.Outro) {
        FinalBoard(
            title = "the wordsmiths",
            board = s.board.map { it.player to it.score },
            accent = AcroAccent,
            story = s.story ?: finaleStory(
                s.board.map { it.player to it.score }, drinking),
            game = "acro",
            gameName = "acro",
        )
        return
    }
    Backdrop {
        Box(modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = ScreenPadH, vertical = ScreenPadV)) {
            Content(s, drinking)
        }
    }
}

/** One tile per letter, chunky and spaced. */
@Composable
private fun Tiles(s: String, size: Dp, modifier: Modifier = Modifier, accent: Color = AcroAccent) {
    // The font is fixed at 32sp for tiles under 80dp; larger tiles scale it to 62% of the tile,
    // e.g. 240dp gives 148.8sp.
    Row(modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        for (c in s) {
            GameKey(Modifier.size(size), accent, false, 4.dp) {
                FitText(c.toString(), modifier = Modifier.fillMaxWidth(),
                    color = SolvetixColors.onBg,
                    fontSize = if (size < 80.dp) 32.sp else (size.value * 0.62f).sp,
                    fontFamily = LocalDisplay.current,
                    textAlign = TextAlign.Center,
                    maxLines = 1)
            }
        }
    }
}

/** Answer text that starts at 40sp (32sp when compact) and shrinks down to
 * 32sp until it fits in two lines; the first letter or digit of each word is
 * picked out in the accent colour. */
@Composable private fun Answer(s: String, accent: Color, compact: Boolean) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        val measurer = rememberTextMeasurer()
        // Measures in pixels against the actual available width, so the line count matches what
        // Text will lay out.
        val width = with(LocalDensity.current) { maxWidth.roundToPx() }
        val base = if (compact) 32 else 40
        // Tries 40, 39 and so on down to 32sp (only 32 when compact) and keeps the first size that
        // wraps to at most two lines. If even 32sp needs more lines it is used anyway, and the
        // text runs to three or more lines.
        val size = (base downTo 32).firstOrNull { sp ->
            measurer.measure(
                s,
                style = TextStyle(
                    fontSize = sp.sp,
                    lineHeight = (sp * 1.2f).sp,
                    fontWeight = FontWeight.Bold,
                ),
                constraints = Constraints(maxWidth = width),
            ).lineCount <= 2
        } ?: 32
        val per = buildAnnotatedString {
            var start = true
            for (c in s) {
                // A new word starts only after a space, so leading punctuation is skipped until a
                // letter or digit turns up: "(big) dog" highlights b and d, while "well-known"
                // highlights only w.
                if (start && c.isLetterOrDigit()) {
                    withStyle(SpanStyle(color = accent,
                        fontWeight = FontWeight.Black)) { append(c) }
                    start = false
                } else {
                    append(c)
                    if (c == ' ') start = true
                }
            }
        }
        Text(per, color = SolvetixColors.onBg.copy(alpha = 0.84f),
            fontSize = size.sp,
            lineHeight = (size * 1.2f).sp,
            fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun Content(screen: AcroScreen, drinking: Boolean) {
    // The intro shows only the title card, with no header, stage or chips.
    if (screen == AcroScreen.Intro) {
        GameTitle("acro", "acro",
            "u get random letters. make a sentence out of them. funniest one wins.",
            AcroAccent)
        return
    }
    // Screens with no round data fall back to round 0 and no letters. roundsLeft holds the
    // screen's total rounds and is shown as the denominator.
    val (roundNo, roundsLeft, letters) = when (screen) {
        is AcroScreen.Write -> Triple(screen.roundNo, screen.rounds, screen.letters)
        is AcroScreen.Vote -> Triple(screen.roundNo, screen.rounds, screen.letters)
        is AcroScreen.Reveal -> Triple(screen.roundNo, screen.rounds, screen.letters)
        is AcroScreen.Empty -> Triple(screen.roundNo, screen.rounds, screen.letters)
        else -> Triple(0, 0, "")
    }
    // Five or more letters switch the whole round to the pink accent.
    val accent = if (letters.length >= 5) SolvetixColors.pink else AcroAccent
    val subtitle = when {
        screen is AcroScreen.Write -> "one word per letter. in this order. on ur phone."
        screen is AcroScreen.Vote -> "vote for the funniest. not ur own."
        screen is AcroScreen.Reveal -> {
            // The reveal counts as complete once shown reaches the number of lines. The no-winner
            // message appears only then, and only when no line is marked as the winner.
            val unfolded = screen.shown >= screen.lines.size
            when {
                unfolded && screen.lines.none { it.winner } -> "nobody voted. nobody wins. tough crowd."
                unfolded -> "the verdict:"
                else -> "who wrote these?"
            }
        }
        screen is AcroScreen.Empty -> "the letters win this round."
        else -> "final"
    }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // round + prompt, plus the countdown while writing or voting
        PhaseHeader(
            round = if (roundsLeft > 0) "round $roundNo / $roundsLeft" else "",
            line = subtitle,
            seconds = when (screen) {
                is AcroScreen.Write -> screen.secondsLeft
                is AcroScreen.Vote -> screen.secondsLeft
                else -> null
            },
            gameId = "acro",
            name = "acro",
            accent = accent)

        GameStage(Modifier.weight(1f), 16.dp) {
            when {
                screen is AcroScreen.Write -> {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        val n = letters.length
                        // Longer words get smaller tiles: six letters at 208dp with 12dp gaps need
                        // 1308dp of width.
                        Tiles(letters, if (n > 5) 208.dp else 240.dp, accent = accent)
                    }
                }

                screen is AcroScreen.Vote || screen is AcroScreen.Reveal -> {
                    Tiles(letters, if (screen is AcroScreen.Reveal) 56.dp else 88.dp,
                        accent = accent)
                    Spacer(Modifier.height(if (screen is AcroScreen.Reveal) 8.dp else 12.dp))
                    val entries = if (screen is AcroScreen.Vote) screen.entries
                                  else (screen as AcroScreen.Reveal).lines.map { it.text }
                    // More than five entries switch to two columns. chunked groups indices into
                    // rows, so seven entries give [0,1],[2,3],[4,5],[6].
                    val cols = if (entries.size > 5) 2 else 1
                    Column(Modifier.weight(1f), Arrangement.spacedBy(8.dp)) {
                        entries.indices.chunked(cols).forEach { rowIdx ->
                            Row(Modifier.weight(1f).fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                                rowIdx.forEach { i ->
                                    val rev = screen as? AcroScreen.Reveal
                                    val line = rev?.lines?.get(i)
                                    // Lines are revealed from the bottom up: an index counts as
                                    // shown when it is at least size minus shown. With four lines
                                    // and shown = 1, only index 3 shows its author. A winner is
                                    // highlighted only after its line is revealed.
                                    val shownOut = rev != null && i >= rev.lines.size - rev.shown
                                    GameKey(modifier = Modifier.weight(1f).fillMaxHeight(),
                                        accent = accent,
                                        selected = shownOut && line?.winner == true,
                                        padding = if (rev != null) 0.dp else 4.dp,
                                    ) {
                                        Column(Modifier.fillMaxWidth(),
                                            verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                            Answer(entries[i],
                                                accent = SolvetixColors.onBg,
                                                compact = screen is AcroScreen.Reveal && entries.size > 5)
                                            if (line != null) {
                                                Row(Modifier.fillMaxWidth(),
                                                    verticalAlignment = Alignment.CenterVertically,
                                                    horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                                    if (shownOut) {
                                                        AvatarChip(line.author, LocalAvatars.current, size = 36.dp)
                                                        FitText(line.author.name,
                                                            modifier = Modifier.weight(1f),
                                                            color = SolvetixColors.onBg,
                                                            fontSize = 32.sp, maxLines = 1)
                                                        // Positive points show as +n; zero or less shows as
                                                        // 0.
                                                        FitText(if (line.points > 0) "+${line.points}" else "0",
                                                            color = SolvetixColors.onBg, fontSize = 32.sp, maxLines = 1)
                                                    } else {
                                                        // Lines not yet revealed show a dim placeholder
                                                        // instead of author and points.
                                                        FitText("?", color = SolvetixColors.onBgDim, fontSize = 32.sp,
                                                            maxLines = 1)
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                // A half-filled last row gets a spacer of equal weight, so its
                                // single key keeps half the width instead of stretching across the
                                // row.
                                if (rowIdx.size < cols) Spacer(Modifier.weight(1f))
                            }
                        }
                    }
                }

                screen is AcroScreen.Empty -> {
                    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally) {
                        // When nobody submitted, the letters are shown at a mid size above the
                        // message.
                        Tiles(letters, 150.dp, accent = accent)
                        Spacer(Modifier.height(40.dp))
                        FitText("nobody wrote anything.", color = SolvetixColors.onBg, fontSize = 96.sp,
                            fontFamily = LocalDisplay.current, maxLines = 1)
                    }
                }
            }
        }

        // wrote / voted-in roster chips (Write & Vote only)
        when (screen) {
            is AcroScreen.Write -> WaitingChips(
                screen.writers, screen.done,
                "${screen.writers.count { it.id in screen.done }} / ${screen.writers.size} in")
            is AcroScreen.Vote -> WaitingChips(emptyList(), emptySet(),
                "${screen.voted} / ${screen.voters} voted")
            else -> Unit
        }
    }
}
