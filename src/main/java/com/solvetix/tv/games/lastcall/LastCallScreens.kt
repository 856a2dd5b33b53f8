/*
 * Draws the TV side of the last call game from one LcScreen value. LastCallScreenPreview is the
 * entry point: an Outro screen goes straight to the shared final board, with each player's sips as
 * the score label, and every other screen is drawn through Content inside a padded backdrop.
 * Content branches on the screen type: Intro shows only the game title, Card shows a key with the
 * prompt, an optional grid of answer tabs and a strip of who still owes an answer, and Result
 * restates the question and shows a headline over a grid of drinkers. Each key on a Card or Result
 * screen takes its colour from the card kind via kindColor, so all keys on one screen share a
 * colour.
 */
package com.solvetix.tv.games.lastcall

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvetix.tv.ui.Backdrop
import com.solvetix.tv.ui.FinalBoard
import com.solvetix.tv.ui.FitText
import com.solvetix.tv.ui.GameKey
import com.solvetix.tv.ui.GameStage
import com.solvetix.tv.ui.GameTitle
import com.solvetix.tv.ui.LocalDisplay
import com.solvetix.tv.ui.SolvetixColors
import com.solvetix.tv.ui.PhaseHeader
import com.solvetix.tv.ui.WaitingChips
import com.solvetix.tv.ui.finaleStory
import com.solvetix.tv.ui.ScreenPadH
import com.solvetix.tv.ui.ScreenPadV
import kotlinx.serialization.json.Json

private const val MAX_MESSAGES_PER_PLAYER = 400

/**
 * Decoding with this instance skips JSON fields that the target class does not declare instead of
 * throwing.
 */
internal val wireJson = Json { ignoreUnknownKeys = true }

@Composable
fun LastCallScreenPreview(s: LcScreen, drinking: Boolean = false) {
    if (s is LcScreen.Outro) {
        // The final board ranks by score; sips are only shown as the label beside each player.
        val board = s.board.map { it.player to it.score }
        // Only exactly one sip is singular, so 0 gives "0 sips" and 3 gives "3 sips".
        val sips = s.board.associate { it.player.id to (if (it.sips == 1) "1 sip" else "${it.sips} sips") }
        // When the screen carries no story, one is built from the same player and score pairs, and
        // the drinking flag is passed along.
        FinalBoard(
            title = "the tab",
            board = board,
            scoreLabels = sips,
            accent = SolvetixColors.pink,
            story = s.story ?: finaleStory(s.board.map { it.player to it.score }, drinking),
            game = "lastcall",
            gameName = "last call",
        )
        // The return keeps Outro from also being drawn through the backdrop and Content below.
        return
    }
    Backdrop {
        Box(Modifier.fillMaxSize().padding(horizontal = ScreenPadH, vertical = ScreenPadV), contentAlignment = Alignment.TopStart) {
            Content(s, drinking)
        }
    }
}

/**
 * NEVER and CHEERS share pink. Each LcKind needs a branch here, because this when is used as a
 * value.
 */
private fun kindColor(kind: LcKind) = when (kind) {
    LcKind.NEVER -> SolvetixColors.pink
    LcKind.LIKELY -> SolvetixColors.violet
    LcKind.HIGHLOW -> SolvetixColors.cyan
    LcKind.SPLIT -> SolvetixColors.orange
    LcKind.THUMBS -> SolvetixColors.lime
    LcKind.GIVE -> SolvetixColors.yellow
    LcKind.CHEERS -> SolvetixColors.pink
}

@Composable
internal fun Hero(text: String, size: Int = 96, lines: Int = 1, color: Color = SolvetixColors.onBg, modifier: Modifier = Modifier) {
    FitText(text, modifier, color = color, fontSize = size.sp, fontFamily = LocalDisplay.current, lineHeight = (size * 1.04f).sp, maxLines = lines)
}

@Composable
private fun Label(text: String, color: Color = SolvetixColors.onBgDim) {
    FitText(text, color = color, fontSize = 32.sp, maxLines = 1)
}

/** The mark shown on a card's key. */
internal fun mark(kind: LcKind, number: Int?, go: Boolean): String = when (kind) {
    LcKind.NEVER -> "!?"
    LcKind.LIKELY -> "u"
    // A HIGHLOW card shows its number, or "?" while the number is null.
    LcKind.HIGHLOW -> number?.toString() ?: "?"
    LcKind.SPLIT -> "vs"
    // THUMBS shows "go" only once go is set. Until then it shows the same "?" as an unset number.
    LcKind.THUMBS -> if (go) "go" else "?"
    LcKind.GIVE -> "x2"
    LcKind.CHEERS -> "all"
}

@Composable
private fun Content(screen: LcScreen, drinking: Boolean) {
    val accent = SolvetixColors.pink

    // The intro skips the header, stage and waiting strip and shows only the title with the rules
    // text.
    if (screen is LcScreen.Intro) {
        GameTitle("lastcall", "last call", "the tv deals a card. u answer on ur phone. losers take a sip. sips, not shots. water counts. anyone can sit one out.", accent)
        return
    }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // Only Card and Result screens have a kind. For any other screen it is null, so the header
        // falls back to "final" with an empty phase text.
        val kind = (screen as? LcScreen.Card)?.kind ?: (screen as? LcScreen.Result)?.kind
        PhaseHeader(
            when {
                screen is LcScreen.Card -> "card ${screen.cardNo} / ${screen.cards}"
                screen is LcScreen.Result -> "card ${screen.cardNo} / ${screen.cards}"
                else -> ""
            },
            kind?.title ?: "final",
            (screen as? LcScreen.Card)?.secondsLeft,
            gameId = "lastcall",
            name = "last call",
            accent = accent,
        )

        GameStage(Modifier.weight(1f)) {
            if (screen is LcScreen.Card) {
                // An explicit left/right pair takes priority over the defaults of every kind,
                // including HIGHLOW and NEVER. LIKELY gets one tab per player, in player order.
                // All other kinds get no tabs.
                val tabs = when {
                    screen.left != null && screen.right != null -> listOf(screen.left, screen.right)
                    screen.kind == LcKind.HIGHLOW -> listOf("higher", "lower")
                    screen.kind == LcKind.NEVER -> listOf("i have", "never")
                    screen.kind == LcKind.LIKELY -> screen.players.map { it.name }
                    else -> emptyList()
                }
                // With no tabs, the key row takes the free height, and the prompt grows to 80sp
                // over up to 3 lines instead of 64sp over 2.
                val noGrid = tabs.isEmpty()
                Row(
                    (if (noGrid) Modifier.weight(1f) else Modifier.height(320.dp))
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(32.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    GameKey(
                        Modifier
                            .width(260.dp)
                            .height(280.dp),
                        kindColor(screen.kind),
                    ) {
                        CardContent(screen).run { invoke() }
                    }
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                        if (screen.kind == LcKind.THUMBS) {
                            // THUMBS adds a large status line above the prompt that switches to
                            // "go go go" when go becomes true.
                            Hero(if (screen.go) "go go go" else "wait for it.", size = 120)
                        }
                        Hero(screen.text, size = if (noGrid) 80 else 64, lines = if (noGrid) 3 else 2)
                    }
                }
                // The column count comes from the number of tabs. For example, 6 tabs give 5
                // columns, so chunked yields rows of 5 and 1. Likewise, 3 or 4 tabs give 2
                // columns, 2 tabs give 2 and 1 tab gives 1. An empty list still yields 1, though
                // the grid is then not drawn.
                val cols = when {
                    tabs.size > 4 -> 5
                    tabs.size > 2 -> 2
                    else -> tabs.size.coerceAtLeast(1)
                }
                if (!noGrid) Spacer(Modifier.height(24.dp))
                if (!noGrid) Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    for (row in tabs.chunked(cols)) {
                        Row(Modifier.weight(1f).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                            for (tab in row) {
                                GameKey(
                                    Modifier
                                        .weight(1f)
                                        .fillMaxHeight(),
                                    kindColor(screen.kind),
                                ) {
                                    ChoiceContent(tabs, tab).run { invoke() }
                                }
                            }
                            // Short rows are padded with weighted spacers so every tab keeps the
                            // width of a full row's tab, e.g. 4 spacers after the lone sixth tab.
                            repeat(cols - row.size) { Spacer(Modifier.weight(1f)) }
                        }
                    }
                }
            } else if (screen is LcScreen.Result) {
                // the question, restated
                FitText(screen.text, color = SolvetixColors.onBgDim, fontSize = 34.sp, lineHeight = 40.8.sp, maxLines = 2)
                Spacer(Modifier.height(16.dp))
                Row(
                    Modifier.fillMaxWidth().height(176.dp),
                    horizontalArrangement = Arrangement.spacedBy(24.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    GameKey(
                        Modifier.size(160.dp),
                        kindColor(screen.kind),
                    ) {
                        ResultContent(screen).run { invoke() }
                    }
                    FitText(
                        screen.headline,
                        Modifier.weight(1f),
                        color = SolvetixColors.onBg,
                        fontSize = 56.sp,
                        fontFamily = LocalDisplay.current,
                        lineHeight = 67.2.sp,
                        maxLines = 2,
                    )
                }
                Spacer(Modifier.height(16.dp))
                // With no drinkers the label shows, cols comes out as 3 and chunked yields no
                // rows, so the grid below stays empty.
                if (screen.drinks.isEmpty()) {
                    Label("everyone stays dry. for now.", color = SolvetixColors.lime)
                }
                // Up to 5 drinkers share one row that is at least 3 wide. For example, 1 drinker
                // gives cols 3, so the key takes a third of the width. Beyond 5, the drinkers
                // split into two rows of about half each, e.g. 7 gives cols 4, so the rows hold 4
                // and 3.
                val singleRow = screen.drinks.size <= 5
                val cols = if (singleRow) screen.drinks.size.coerceAtLeast(3) else (screen.drinks.size + 1) / 2
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically.takeIf { singleRow } ?: Alignment.Top),
                ) {
                    for (row in screen.drinks.chunked(cols)) {
                        // The weight with fill false lets rows shrink, and heightIn caps each at
                        // 280dp, so a lone row does not stretch to fill the stage.
                        Row(Modifier.weight(1f, fill = false).heightIn(max = 280.dp).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                            val short = cols - row.size
                            // In a single row, the missing slots are split evenly on both sides to
                            // centre the keys. For example, 2 drinkers in 3 columns get a
                            // 0.5-weight spacer at each end. In two rows, the padding all goes
                            // after the keys instead.
                            if (singleRow && short > 0) Spacer(Modifier.weight(short / 2f))
                            for (who in row) {
                                GameKey(
                                    Modifier
                                        .weight(1f)
                                        .fillMaxHeight(),
                                    kindColor(screen.kind),
                                ) {
                                    DrinkContent(who, singleRow).run { invoke() }
                                }
                            }
                            if (singleRow && short > 0) Spacer(Modifier.weight(short / 2f))
                            else repeat(short) { Spacer(Modifier.weight(1f)) }
                        }
                    }
                }
            }
        }

        // who owes an answer
        if (screen is LcScreen.Card) {
            val owed = screen.players
            if (owed.isNotEmpty()) {
                // With one player owed, the set passed is that player's id whatever done holds,
                // and the status names them. Otherwise done is passed, and the status counts owed
                // ids found in done, e.g. 2 of 5 gives "2 / 5 in".
                val waiting = if (owed.size == 1) owed.map { it.id }.toSet() else screen.done
                val status = if (owed.size == 1) "it's on ${owed[0].name}" else "${owed.count { it.id in screen.done }} / ${owed.size} in"
                WaitingChips(owed, waiting, status)
            }
        }
    }
}
