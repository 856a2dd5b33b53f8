/*
 * Draws the lobby from one LobbyState snapshot and a set of callbacks; its only remembered state
 * is a focus requester attached to the first game key. The header holds the wordmark, the update
 * status and settings; below it sit three columns: the join panel, a middle column of players,
 * game keys and switches, and the hall of fame. Every button only calls the callback it was
 * handed, and the switch labels and colours read afterDark and drinking from the state, so they
 * change only when a new state arrives. Players and game keys are both laid out five to a row,
 * with spacers filling out a short row.
 */
package com.solvetix.tv.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvetix.tv.R
import com.solvetix.tv.game.HallRow
import com.solvetix.tv.game.Subgame
import com.solvetix.tv.state.AvatarStore
import com.solvetix.tv.state.GameState

/**
 * The lobby: how to join (QR code, address and room code), who is here, one key per game on offer,
 * the after-dark / drinking switches, end night, settings, the hall of fame and the update status.
 * Focus starts on the first game key.
 */
@Composable
fun LobbyScreen(
    state: GameState.LobbyState,
    qr: ImageBitmap?,
    avatars: AvatarStore,
    onStart: (String) -> Unit,
    onEndNight: () -> Unit,
    onAfterDark: () -> Unit,
    onDrinking: () -> Unit,
    recentHall: List<HallRow>,
    onSettings: () -> Unit,
    updateLabel: String,
    updateInstallable: String?,
    onAdmin: () -> Unit,
    games: List<Subgame>,
) {
    // Remembered, so the same requester survives recomposition and stays attached to the first
    // key.
    val firstGame = remember { FocusRequester() }
    // With no game on offer there is nothing to focus, and requestFocus throws.
    LaunchedEffect(Unit) { runCatching { firstGame.requestFocus() } }
    Backdrop {
        Column(
            Modifier.fillMaxSize().padding(horizontal = ScreenPadH, vertical = ScreenPadV),
            verticalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            // header: wordmark, subtitle, update status, settings
            Row(Modifier.fillMaxWidth().height(112.dp), horizontalArrangement = Arrangement.spacedBy(28.dp), verticalAlignment = Alignment.CenterVertically) {
                Wordmark(96.sp)
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    FitText(stringResource(R.string.lobby_subtitle), color = SolvetixColors.onBg, fontSize = 34.sp, fontWeight = FontWeight.Bold)
                    FitText(stringResource(R.string.lobby_tagline), color = SolvetixColors.onBgDim, fontSize = 28.sp)
                }
                // The update label takes space only when it isn't blank.
                if (updateLabel.isNotBlank()) {
                    FitText(updateLabel, Modifier.width(360.dp), SolvetixColors.orange, 28.sp, FontWeight.Bold)
                }
                // The install key calls onAdmin, and its label names the installable value, as in
                // "install " followed by that value.
                if (updateInstallable != null) {
                    KeyButton(onAdmin, Modifier.width(300.dp).height(72.dp), face = SolvetixColors.orange) {
                        KeyLabel("install $updateInstallable", SolvetixColors.bgDeep, bold = true)
                    }
                }
                KeyButton(onSettings, Modifier.width(260.dp).height(72.dp), content = ComposableSingletonsLobbyScreenKt.lambda1)
            }
            Row(Modifier.fillMaxWidth().weight(1f), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                // The side panels have fixed widths (440 and 340 dp), and the middle column takes
                // the rest.
                JoinPanel(state, qr, Modifier.width(440.dp).fillMaxHeight())
                Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(24.dp)) {
                    PlayersPanel(state, avatars, Modifier.fillMaxWidth().height(260.dp))
                    FitText(stringResource(R.string.start_hint), color = SolvetixColors.lime, fontSize = 32.sp, fontWeight = FontWeight.ExtraBold)
                    // up to five game keys a row
                    Column(Modifier.fillMaxWidth().weight(1f), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                        // The row and column indices pick out the single key that takes the focus
                        // requester.
                        games.chunked(5).forEachIndexed { row, chunk ->
                            Row(Modifier.fillMaxWidth().weight(1f), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                                chunk.forEachIndexed { col, game ->
                                    key(game.id) {
                                        // The current player count is passed so the key can colour
                                        // its player range.
                                        GameStartKey(
                                            game, state.players.size, { onStart(game.id) },
                                            Modifier.weight(1f).fillMaxHeight()
                                                .then(if (row == 0 && col == 0) Modifier.focusRequester(firstGame) else Modifier),
                                        )
                                    }
                                }
                                // Keeps a short last row's keys as wide as the full rows'.
                                repeat(5 - chunk.size) { Spacer(Modifier.weight(1f)) }
                            }
                        }
                    }
                    Row(Modifier.fillMaxWidth().height(72.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                        // Each switch's colour shows its state: violet or pink when on, slate when
                        // off.
                        KeyButton(onAfterDark, Modifier.width(340.dp).fillMaxHeight(), face = if (state.afterDark) SolvetixColors.violet else KeySlate) {
                            KeyLabel("after dark: ${if (state.afterDark) "on" else "off"}", SolvetixColors.onBg)
                        }
                        KeyButton(onDrinking, Modifier.width(340.dp).fillMaxHeight(), face = if (state.drinking) SolvetixColors.pink else KeySlate) {
                            KeyLabel("drinking: ${if (state.drinking) "on" else "off"}", SolvetixColors.onBg)
                        }
                        // The end night key appears only when canEndNight is true.
                        if (state.canEndNight) {
                            KeyButton(onEndNight, Modifier.width(300.dp).fillMaxHeight()) {
                                KeyLabel("end night", SolvetixColors.onBg, bold = true)
                            }
                        }
                    }
                }
                HallPanel(recentHall, Modifier.width(340.dp).fillMaxHeight())
            }
        }
    }
}

/** The QR code for the lobby's address, the address itself and the room code; or the no-wifi note. */
@Composable
private fun JoinPanel(state: GameState.LobbyState, qr: ImageBitmap?, modifier: Modifier) {
    // panel() comes before padding, so the 24 dp padding sits inside the panel.
    Column(
        modifier.panel().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Without a QR image, the no-wifi note fills the panel. The room code below shows either
        // way.
        if (qr != null) {
            FitText(stringResource(R.string.lobby_join_prompt), Modifier.fillMaxWidth(), SolvetixColors.onBg, 28.sp, FontWeight.Bold, maxLines = 2)
            // FilterQuality.None scales the QR bitmap without smoothing, so its modules keep hard
            // edges.
            Image(qr, contentDescription = null, modifier = Modifier.size(360.dp), filterQuality = FilterQuality.None)
            FitText(state.serverUrl.orEmpty().removePrefix("http://"), Modifier.fillMaxWidth(), SolvetixColors.lime, 44.sp, FontWeight.ExtraBold)
        } else {
            Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                FitText(stringResource(R.string.lobby_no_wifi), Modifier.fillMaxWidth(), SolvetixColors.orange, 40.sp, FontWeight.ExtraBold, maxLines = 3)
            }
        }
        FitText("room ${state.roomCode}", Modifier.fillMaxWidth(), SolvetixColors.cyan, 40.sp, FontWeight.ExtraBold)
    }
}

/** Who has joined, with their avatars; the host (the remote) is marked. */
@Composable
private fun PlayersPanel(state: GameState.LobbyState, avatars: AvatarStore, modifier: Modifier) {
    Column(modifier.panel().padding(horizontal = 24.dp, vertical = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The header text is followed by a slash and the player count.
        FitText("${stringResource(R.string.lobby_players_header)} / ${state.players.size}", color = SolvetixColors.cyan, fontSize = 32.sp, fontWeight = FontWeight.ExtraBold)
        // When empty, two hint lines show, and the chunked loop below draws no rows.
        if (state.players.isEmpty()) {
            FitText(stringResource(R.string.lobby_empty), color = SolvetixColors.onBg, fontSize = 36.sp, fontWeight = FontWeight.Bold)
            FitText(stringResource(R.string.lobby_waiting), color = SolvetixColors.onBgDim, fontSize = 30.sp)
        }
        // Five players to a row, each row 76 dp high, padded with spacers like the game keys.
        state.players.chunked(5).forEach { chunk ->
            Row(Modifier.fillMaxWidth().height(76.dp), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
                chunk.forEach { p ->
                    key(p.id) {
                        Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                            AvatarChip(p, avatars, 64.dp)
                            Column(Modifier.weight(1f)) {
                                FitText(p.name, color = SolvetixColors.onBg, fontSize = 30.sp, fontWeight = FontWeight.Bold)
                                // The host tag shows on the player whose id equals hostId.
                                if (p.id == state.hostId) FitText("host", color = SolvetixColors.lime, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
                repeat(5 - chunk.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/** A game's key: its mark, name, tagline and player range; pressing it starts the game. */
@Composable
private fun GameStartKey(game: Subgame, players: Int, onClick: () -> Unit, modifier: Modifier) {
    // The range is inclusive: with min 3 and max 8, both 3 and 8 players count as enough. It only
    // changes the range's colour; pressing still calls onClick.
    val enough = players in game.minPlayers..game.maxPlayers
    KeyButton(onClick, modifier, contentAlignment = Alignment.TopStart) {
        Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The mark is drawn in lime, whether or not there are enough players.
            GameMark(game.id, SolvetixColors.lime, Modifier.fillMaxWidth().weight(1f))
            FitText(game.displayName, Modifier.fillMaxWidth(), SolvetixColors.onBg, 32.sp, FontWeight.ExtraBold, fontFamily = LocalDisplay.current)
            FitText(game.tagline, Modifier.fillMaxWidth(), SolvetixColors.onBgDim, 20.sp)
            FitText(
                "${game.minPlayers}-${game.maxPlayers} players",
                Modifier.fillMaxWidth(), if (enough) SolvetixColors.lime else SolvetixColors.orange, 22.sp, FontWeight.Bold,
            )
        }
    }
}

/** The hall of fame's top rows. */
@Composable
private fun HallPanel(rows: List<HallRow>, modifier: Modifier) {
    Column(modifier.panel().padding(24.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        FitText("hall of fame", color = SolvetixColors.yellow, fontSize = 36.sp, fontWeight = FontWeight.ExtraBold)
        if (rows.isEmpty()) FitText("nobody yet", color = SolvetixColors.onBgDim, fontSize = 28.sp)
        // Shows at most eight rows, numbered from 1 in list order.
        rows.take(8).forEachIndexed { i, row ->
            Row(Modifier.fillMaxWidth().height(56.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                FitText("${i + 1}.", Modifier.width(44.dp), SolvetixColors.onBgDim, 28.sp, FontWeight.ExtraBold)
                FitText(row.name, Modifier.weight(1f), SolvetixColors.onBg, 30.sp, FontWeight.Bold)
                // Only a count of exactly 1 uses "win"; 0 gives "0 wins".
                FitText("${row.wins} ${if (row.wins == 1) "win" else "wins"}", Modifier.width(110.dp), SolvetixColors.yellow, 26.sp, FontWeight.Bold)
            }
        }
    }
}
