package com.solvetix.tv

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
    val stateHolder = gameState.state.collectAsState()
    val state by stateHolder
    // Requires server to be non-null when this content is composed.
    val currentController by server!!.subgameHost.currentController.collectAsState()

    val lobbyIdle = currentController == null && !state.endOfNight
    LaunchedEffect(lobbyIdle) {
        setLobbyMusic(lobbyIdle)
    }

    // Play an arrival chime whenever a player joins.
    val playerCount = state.players.size
    // Starts at 0, so the first composition chimes if players are already present. A drop in count
    // only moves the baseline down.
    val lastPlayerCount = remember { mutableIntStateOf(0) }
    LaunchedEffect(playerCount) {
        playJoinIfIncreased(playerCount, lastPlayerCount)
    }

    // Play a fanfare when the room transitions into end-of-night.
    LaunchedEffect(state.endOfNight) {
        playFanfareIfEndOfNight(stateHolder)
    }

    val controller = currentController

    // Host-only hall of fame board.
    val hallFlow = remember { server?.profiles?.hall ?: MutableStateFlow(emptyList<com.solvetix.tv.game.HallRow>()) }

    // Falls back to an always-empty list when there is no server or profile store.
    val hall by hallFlow.collectAsState()

    // Exit-game confirm state. The first BACK on a running game shows the
    // notice, the second BACK leaves the game.
    val showExitState = remember { mutableStateOf(false) }
    var showExit by showExitState
    // Clears the notice when the game ends, so the next game's first BACK shows the notice again
    // instead of exiting; an unanswered notice disarms itself after a while.
    LaunchedEffect(showExit, controller) {
        disarmExitAfterDelay(controller, showExitState)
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
    val adminOpenState = remember { mutableStateOf(false) }
    var adminOpen by adminOpenState
    // Set together with adminOpen by the lobby's admin entry; cleared on close.
    val adminPendingState = remember { mutableStateOf(false) }
    var adminPending by adminPendingState
    val pairingCodeState = remember { mutableStateOf<String?>(null) }
    var pairingCode: String? by pairingCodeState
    val pairingLeft = remember { mutableIntStateOf(0) }
    // Read once and remembered. Later changes come only through the toggles below, which write
    // both the store and this state.
    var autoUpdate by remember { mutableStateOf(updater.auto) }
    var calmEffects by remember { mutableStateOf(lookStore.calmEffects) }
    var pinups by remember { mutableStateOf(lookStore.pinups) }
    val updateStatusState = updater.status.collectAsState()
    val updateStatus by updateStatusState
    // Cross-room profile list for the admin panel.
    val everyone by server!!.profiles.everyone.collectAsState()

    // Closes the panel, clears the pending flag and any pairing code.
    fun closeAdmin() = closeAdmin(this, adminOpenState, adminPendingState, pairingCodeState)

    // Sends an admin request to the server.
    fun ask(action: String, target: String? = null) {
        // Fire-and-forget in the activity's scope, which cancels it when the activity is
        // destroyed.
        lifecycleScope.launch(block = AdminAskAction(this@LobbyContent, action, target))
    }

    // Starting or leaving a game closes the admin panel.
    LaunchedEffect(controller, LiveClosePrompt(controller, this, adminOpenState, adminPendingState, pairingCodeState))
    // BACK on the panel closes it. A running subgame keeps its own BACK.
    BackHandler(enabled = adminOpen && controller == null) { closeAdmin() }
    // Counts the seconds left while a pairing code is shown, and clears the code when it lapses.
    val code = pairingCode
    // Keyed on the code, so each new code restarts the count. A null code ends the effect at once.
    LaunchedEffect(code, PairingCountdown(this, pairingCodeState, pairingLeft))
    // An empty room with a ready install lets the updater act once things stay quiet.
    val roomEmpty = state.players.isEmpty() && state.activeGameId == null
    LaunchedEffect(
        roomEmpty,
        updateStatus.canInstall, updateStatus.needsAllow, adminOpen,
        // Runs once on entry and again whenever any key changes.
        block = InstallWaiter(roomEmpty, this, updateStatusState, adminOpenState),
    )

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
                    LiveTvContent(controller)
                }
            }
            // Confirm notice on top of the running card - see BackHandler above.
            if (showExit) ExitGameNotice()
        }
        adminOpen -> AdminScreen(
            model = AdminModel(
                players = state.players,
                hostId = state.hostId,
                people = everyone,
                prompts = state.customPrompts.values.sumOf { it.size },
                version = updater.installedName,
                address = state.serverUrl?.removePrefix("http://"),
                update = updateStatus,
                autoUpdate = autoUpdate,
                calmEffects = calmEffects,
                pinups = pinups,
                pairingCode = pairingCode,
                pairingSecondsLeft = pairingLeft.intValue,
            ),
            actions = AdminActions(
                kick = { ask("kick", it) },
                resetHall = { ask("reset_hall", null) },
                clearScores = { ask("clear_scores", it) },
                forgetEveryone = { ask("forget_everyone", null) },
                revokeAdmin = { ask("revoke_admin", it) },
                clearPrompts = { ask("clear_prompts", null) },
                resetRecords = { ask("reset_records", null) },
                startPairing = { pairingCode = server?.pairing?.open() },
                stopPairing = {
                    pairingCode = null
                    server?.pairing?.close()
                },
                checkUpdate = { updater.check() },
                installUpdate = { updater.install() },
                setAutoUpdate = { enabled ->
                    updater.auto = enabled
                    autoUpdate = enabled
                },
                setCalmEffects = { enabled ->
                    lookStore.calmEffects = enabled
                    calmEffects = enabled
                    // Also applied to the shared Lolbrick instance.
                    SubgameRegistry.lolbrick.calmEffects = enabled
                },
                setPinups = { enabled ->
                    lookStore.pinups = enabled
                    pinups = enabled
                },
                close = { closeAdmin() },
            ),
            startOnInstall = adminPending,
        )
        state.endOfNight -> {
            EndOfNightScreen(
                state = state,
                avatarStore = avatarStore,
                onNewNight = {
                    lifecycleScope.launch {
                        resetServerForNewNight()
                    }
                },
                hallRows = hall,
            )
        }
        else -> {
            // Null when there is no server URL yet, so the lobby gets no QR until one is known.
            val qr: ImageBitmap? = state.serverUrl?.let { rememberQrBitmap(it, 720) }
            val popupState = hello.popup.collectAsState()
            val popup by popupState
            // Drops stale key pairs whenever the on-screen popup changes.
            val popupKeys = remember { PopupKeys() }
            // Stale key pairs are dropped per popup id, not per recomposition.
            LaunchedEffect(popup?.id) { resetPopupKeys(popupKeys) }
            Box(
                modifier = Modifier.fillMaxSize()
                    .onPreviewKeyEvent { e ->
                        handlePopupKey(e, popupKeys, popupState, this@LobbyContent)
                    },
                contentAlignment = Alignment.TopStart,
            ) {
                LobbyScreen(
                    state = state,
                    qr = qr,
                    avatars = avatarStore,
                    onStart = { id -> lifecycleScope.launch { startSubgame(id) } },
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
                        helloOnScreen()
                    }
                    // BACK dismisses the popup as a "no".
                    BackHandler { hello.answered(ok = false) }
                    HelloPopup(
                        popup = p,
                        onOk = { hello.answered(ok = true) },
                        onUnanswered = { hello.unanswered() },
                    )
                }
            }
        }
    }
}

/** Closes the admin panel: clears both flags and any pairing code, and ends the pairing. */
internal fun closeAdmin(
    activity: MainActivity,
    adminOpen: MutableState<Boolean>,
    adminOnInstall: MutableState<Boolean>,
    pairingCode: MutableState<String?>,
) {
    adminOpen.value = false
    adminOnInstall.value = false
    pairingCode.value = null
    activity.server?.pairing?.close()
}
