package com.solvetix.tv

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.lifecycle.lifecycleScope
import com.solvetix.tv.game.AdminActions
import com.solvetix.tv.game.AdminModel
import com.solvetix.tv.game.SubgameRegistry
import com.solvetix.tv.games.lolbrick.LocalBrickCalm
import com.solvetix.tv.games.lolbrick.LocalBrickPinups
import com.solvetix.tv.state.LookStore
import com.solvetix.tv.ui.AdminScreen
import com.solvetix.tv.ui.EndOfNightScreen
import com.solvetix.tv.ui.ExitGameNotice
import com.solvetix.tv.ui.HelloPopup
import com.solvetix.tv.ui.LobbyScreen
import com.solvetix.tv.ui.PopupKeys
import com.solvetix.tv.ui.rememberQrBitmap
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Top-level body content of the TV screen.
 * Dispatches between game running, admin panel, end-of-night, and lobby.
 */
@Composable
internal fun MainActivity.LobbyContent(lookStore: LookStore) {
    val state by gameState.state.collectAsState()
    // Requires server to be non-null when this content is composed.
    val currentController by server!!.subgameHost.currentController.collectAsState()

    val lobbyIdle = currentController == null && !state.endOfNight
    LaunchedEffect(lobbyIdle) {
    }

    // Play an arrival chime whenever a player joins.
    val playerCount = state.players.size
    // Starts at 0, so the first composition chimes if players are already present. A drop in count
    // only moves the baseline down.
    var lastPlayerCount by remember { mutableIntStateOf(0) }
    LaunchedEffect(playerCount) {
        if (playerCount > lastPlayerCount) {
            sfxFootsteps.oneShot(800, 0.15f, 25)
            sfxFootsteps.oneShot(1200, 0.12f, 25)
        }
        lastPlayerCount = playerCount
    }

    // Play a fanfare when the room transitions into end-of-night.
    LaunchedEffect(state.endOfNight) {
        if (state.endOfNight) sfxVictory.playVictory()
    }

    val controller = currentController

    // Host-only hall of fame board.
    val hallFlow = remember { server?.profiles?.hall ?: MutableStateFlow(emptyList<com.solvetix.tv.game.HallRow>()) }

    // Falls back to an always-empty list when there is no server or profile store.
    val hall by hallFlow.collectAsState()

    // Exit-game confirm state. The first BACK on a running game shows the
    // notice, the second BACK leaves the game.
    var showExit by remember { mutableStateOf(false) }
    // Clears the notice when the game ends, so the next game's first BACK shows the notice again
    // instead of exiting.
    LaunchedEffect(showExit, controller) {
        if (showExit && controller == null) showExit = false
    }
    // Enabled only while a game runs. The panel's BACK handler below needs no game, so the two are
    // never enabled together.
    BackHandler(enabled = controller != null) {
        if (showExit) {
            showExit = false
            server?.subgameHost?.exitGame()
        } else {
            showExit = true
        }
    }

    // Admin panel is a surface of its own, opened from the lobby.
    var adminOpen by remember { mutableStateOf(false) }
    // Set together with adminOpen by the lobby's admin entry; cleared on close.
    var adminPending by remember { mutableStateOf(false) }
    var pairingCode: String? by remember { mutableStateOf<String?>(null) }
    var pairingTick by remember { mutableIntStateOf(0) }
    // Read once and remembered. Later changes come only through the toggles below, which write
    // both the store and this state.
    var autoUpdate by remember { mutableStateOf(updater.auto) }
    var calmEffects by remember { mutableStateOf(lookStore.calmEffects) }
    var pinups by remember { mutableStateOf(lookStore.pinups) }
    val updateStatus by updater.status.collectAsState()
    // Cross-room profile list for the admin panel.
    val everyone by server!!.profiles.everyone.collectAsState()

    // Closes the panel, clears the pending flag and any pairing code.
    fun closeAdmin() {
        adminOpen = false
        adminPending = false
        pairingCode = null
        server?.pairing?.close()
    }

    // Sends an admin request to the server.
    fun ask(action: String, target: String? = null) {
        // Fire-and-forget in the activity's scope, which cancels it when the activity is
        // destroyed.
        lifecycleScope.launch { server?.adminAction(action, target) }
    }

    // Starting or leaving a game closes the admin panel.
    LaunchedEffect(controller) {
        if (controller != null) closeAdmin()
    }
    // BACK on the panel closes it. A running subgame keeps its own BACK.
    BackHandler(enabled = adminOpen && controller == null) { closeAdmin() }
    // Ticks once a second while a pairing code is shown.
    val code = pairingCode
    // Keyed on the code, so each new code restarts the count at 0. A null code ends the effect at
    // once.
    LaunchedEffect(code) {
        var tick = 0
        while (code != null) {
            pairingTick = tick++
            delay(1000)
        }
    }
    // An empty room or a ready install lets the updater act. needsAllow and adminOpen are keys
    // only so that sync runs again when they change.
    val roomEmpty = state.players.isEmpty() && state.activeGameId == null
    LaunchedEffect(
        roomEmpty,
        updateStatus.canInstall, updateStatus.needsAllow, adminOpen,
    ) {
        // Runs once on entry and again whenever any key changes.
        updater.sync(roomEmpty || updateStatus.canInstall)
    }

    when {
        controller != null -> {
            // Keyed on the controller so a newly started game gets fresh remembered state instead
            // of the previous game's.
            key(controller) {
                // The lolbrick calm/pinups settings are provided as CompositionLocals
                // so the card can read them.
                CompositionLocalProvider(
                    LocalBrickCalm provides calmEffects,
                    LocalBrickPinups provides pinups,
                ) {
                    PixelTvGameHost(controller = controller)
                }
            }
            // Confirm notice on top of the running card - see BackHandler above.
            if (showExit) ExitGameNotice()
        }
        adminOpen -> AdminScreen(
            model = AdminModel(
                players = state.players,
                hostId = state.hostId,
                everyone = everyone,
                customCount = state.customPrompts.values.sumOf { it.size },
                updateInstalledName = updater.installedName,
                serverUrl = state.serverUrl?.removePrefix("http://"),
                update = updateStatus,
                autoUpdate = autoUpdate,
                calmEffects = calmEffects,
                pinups = pinups,
                pairingCode = pairingCode,
                pairingTick = pairingTick,
            ),
            actions = AdminActions(
                onKick = { ask("kick", it) },
                onResetHall = { ask("reset_hall", null) },
                onClearScores = { ask("clear_scores", it) },
                onForgetEveryone = { ask("forget_everyone", null) },
                onRevokeAdmin = { ask("revoke_admin", it) },
                onClearPrompts = { ask("clear_prompts", null) },
                onClearAnalytics = { ask("reset_records", null) },
                onPairAdmin = { pairingCode = server?.pairing?.open() },
                onBack = {
                    pairingCode = null
                    server?.pairing?.close()
                },
                onCheckUpdate = { updater.check() },
                onInstallUpdate = { updater.install() },
                onToggleAutoUpdate = { enabled ->
                    updater.auto = enabled
                    autoUpdate = enabled
                },
                onToggleCalmEffects = { enabled ->
                    lookStore.calmEffects = enabled
                    calmEffects = enabled
                    // Also applied to the shared Lolbrick instance.
                    SubgameRegistry.lolbrick.calmEffects = enabled
                },
                onTogglePinups = { enabled ->
                    lookStore.pinups = enabled
                    pinups = enabled
                },
                onCloseSettings = { closeAdmin() },
            ),
            pending = adminPending,
        )
        state.endOfNight -> {
            EndOfNightScreen(
                state = state,
                avatars = avatarStore,
                onNewNight = {
                    lifecycleScope.launch {
                        server?.resetRoom()
                    }
                },
                recentHall = hall,
            )
        }
        else -> {
            // Null when there is no server URL yet, so the lobby gets no QR until one is known.
            val qr: ImageBitmap? = state.serverUrl?.let { rememberQrBitmap(it, 720) }
            val popup by hello.popup.collectAsState()
            // Drops stale key pairs whenever the on-screen popup changes.
            val popupKeys = remember { PopupKeys() }
            // Stale key pairs are dropped per popup id, not per recomposition.
            LaunchedEffect(popup?.id) { popupKeys.popupChanged() }
            Box(
                modifier = Modifier.fillMaxSize()
                    .onPreviewKeyEvent { e ->
                        popup != null && popupKeys.filter(e)
                    },
                contentAlignment = Alignment.TopStart,
            ) {
                LobbyScreen(
                    state = state,
                    qr = qr,
                    avatars = avatarStore,
                    onStart = { id -> lifecycleScope.launch { server?.launchSubgame(id) } },
                    onEndNight = { gameState.endNight() },
                    onAfterDark = { gameState.setAfterDark(!state.afterDark) },
                    onDrinking = { gameState.setDrinking(!state.drinking) },
                    recentHall = hall,
                    onSettings = { adminOpen = true },
                    updateLabel =
                        if (updateStatus.busy || updateStatus.canInstall) updateStatus.text
                        else "",
                    updateInstallable =
                        if (updateStatus.canInstall && !updateStatus.busy) updateStatus.ready
                        else null,
                    onAdmin = {
                        adminPending = true
                        adminOpen = true
                    },
                    games = remember(state.gamesOff) {
                        // Recomputed only when the disabled set changes.
                        SubgameRegistry.offered.filter { it.id !in state.gamesOff }
                    },
                )
                // This BackHandler is composed after the others, so it takes precedence while the
                // popup is up.
                popup?.let { p ->
                    LaunchedEffect(p.id) {
                        // Move focus into the popup that just appeared.
                        refocusContent()
                    }
                    // BACK dismisses the popup as a "no".
                    BackHandler { hello.answered(yes = false) }
                    HelloPopup(
                        question = p,
                        onAnswer = { hello.answered(yes = true) },
                        onTimeout = { hello.unanswered() },
                    )
                }
            }
        }
    }
}
