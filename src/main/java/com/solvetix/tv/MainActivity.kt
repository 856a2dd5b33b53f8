/*
 * The activity builds one GameState and one AvatarStore, passes them to a LobbyServer, an Updater
 * and a HelloDesk, then shows the Compose UI. onCreate installs the crash watch and the
 * dropped-connection handler once per process, feeds the games-off flag into GameState, and links
 * Updater and HelloDesk through callbacks. It then starts the server and launches a timed check
 * loop and a URL poll that runs only while the activity is visible. onStart and onStop switch
 * foreground sound on and off, and onStart also asks for a stale check. onDestroy stops the
 * server.
 */
package com.solvetix.tv

import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.solvetix.tv.audio.Sfx
import com.solvetix.tv.game.Profiles
import com.solvetix.tv.game.SubgameRegistry
import com.solvetix.tv.net.LobbyServer
import com.solvetix.tv.net.NetworkDiscovery
import com.solvetix.tv.net.ignoreDroppedConnections
import com.solvetix.tv.state.AvatarStore
import com.solvetix.tv.state.GameState
import com.solvetix.tv.state.LookStore
import com.solvetix.tv.state.PrefsLookStore
import com.solvetix.tv.state.PrefsProfileStore
import com.solvetix.tv.state.PrefsRecordStore
import com.solvetix.tv.ui.SolvetixTheme
import com.solvetix.tv.update.HelloDesk
import com.solvetix.tv.update.Updater
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Process-wide guards so a recreated activity installs these handlers only once.
private var crashWatchSet = false
private var dropGuardSet = false

class MainActivity : ComponentActivity() {
    internal val gameState = GameState()
    internal val avatarStore = AvatarStore()
    /**
     * Set in onCreate; onStart checks isInitialized before touching it or hello.
     */
    internal lateinit var updater: Updater
    internal lateinit var hello: HelloDesk
    internal var server: LobbyServer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        hello = HelloDesk(applicationContext, lifecycleScope)
        if (!crashWatchSet) {
            crashWatchSet = true
            hello.watchForCrashes()
        }
        // Log a phone's dropped connection instead of letting it crash the main thread.
        if (!dropGuardSet) {
            dropGuardSet = true
            ignoreDroppedConnections(mainLooper.thread) { Log.w("solvetix", "a phone's connection dropped: $it") }
        }
        // Applies the current value at once, so GameState has the flag before the launched
        // collector below runs.
        gameState.setGamesOff(hello.off.value)
        lifecycleScope.launch { hello.off.collect(GamesOffCollector(this@MainActivity)) }
        updater = Updater(
            applicationContext, lifecycleScope, gameState,
        ) { (gameState.state.value as GameState.LobbyState).let { it.players.isEmpty() && it.activeGameId == null } }
        // The two callbacks link the objects both ways: the updater reads the hold from hello, and
        // hello tells the updater when its switches change.
        updater.onHold = { hello.hold }
        hello.onSwitches = { updater.holdChanged() }
        val lookStore: LookStore = PrefsLookStore(applicationContext)
        SubgameRegistry.lolbrick.calmEffects = lookStore.calmEffects

        server = LobbyServer(
            AssetOpener(assets),
            gameState,
            avatarStore,
            PrefsRecordStore(applicationContext),
            Profiles(PrefsProfileStore(applicationContext)),
            updater,
            updater.installedName,
            { game, players -> hello.played(game, players) },
            { text -> hello.said(text) },
        ).also { it.start() }

        // Check shortly after start, again after 90 seconds, then every six hours.
        lifecycleScope.launch {
            // 6 * 1000 = 6,000 ms, so the first ask and check come six seconds after creation.
            delay(6 * 1000)
            hello.askNow()
            updater.checkQuietly()
            // 90 * 1000 = 90,000 ms; after this ask, the first pass of the loop checks at once.
            delay(90L * 1000)
            hello.askNow()
            while (true) {
                updater.checkQuietly()
                // 6 * 60 * 60 * 1000 = 21,600,000 ms, which is six hours between checks.
                delay(6 * 60 * 60 * 1000L)
                hello.askNow()
            }
        }
        // Keep the LAN address current while the screen is showing.
        lifecycleScope.launch {
            // The loop is cancelled when the activity stops and starts again on the next start, so
            // polling happens only while visible.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                pollServerUrl()
            }
        }
        Sfx.init(this)

        setContent {
            SolvetixTheme {
                MainContent(this, lookStore)
            }
        }
    }

    override fun onDestroy() {
        // Clearing the field stops later code from using a server that has already been stopped.
        server?.stop()
        server = null
        super.onDestroy()
    }

    // Sound plays only while the activity is in the foreground.
    override fun onStart() {
        super.onStart()
        Sfx.setForeground(true)
        if (::updater.isInitialized) updater.noticeAllowed()
        if (::hello.isInitialized && ::updater.isInitialized) {
            lifecycleScope.launch { hello.resumed(); updater.checkIfStale() }
        }
    }

    override fun onStop() {
        super.onStop()
        Sfx.setForeground(false)
    }
}
