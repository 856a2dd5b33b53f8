/*
 * Runs Updater end to end against a local HttpServer serving version.json and the APK, with
 * Robolectric's package manager claiming version 1 installed and reporting version 2 for the
 * downloaded file's path. Updater.shared and Updater.inFlight outlive any one Updater, so setUp
 * resets them. The tests cover a verified download whose installer session clears the install hold
 * on success, refusal of a hash or size mismatch, and a waiting update that installs itself only
 * when roomIsEmpty allows.
 */
package com.solvetix.tv.update

import android.app.Application
import android.content.Context
import android.content.pm.PackageInfo
import android.os.Looper
import com.solvetix.tv.game.UpdateStatus
import com.solvetix.tv.state.GameState
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Updater against a JDK HttpServer on 127.0.0.1 standing for the update host; Robolectric's package manager and installer stand for the TV. */
@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Fixed 5000 bytes whose lowercase hex SHA-256 the manifest carries, so the genuine download
     * matches.
     */
    private val apk = ByteArray(5000) { (it * 31).toByte() }
    private val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    @Volatile private var manifest = """{"versionCode":2,"versionName":"2.0","sha256":"$sha","size":${apk.size}}"""
    private lateinit var server: HttpServer

    @Before
    fun setUp() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val body = when (ex.requestURI.path) {
                    "/version.json" -> manifest.toByteArray()
                    "/solvetix.apk" -> apk
                    else -> null
                }
                // A length of -1 tells HttpServer there is no body, so unknown paths get an empty
                // 404.
                if (body == null) ex.sendResponseHeaders(404, -1)
                else { ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.write(body) }
                ex.close()
            }
            start()
        }
        System.setProperty(UPDATE_BASE_PROPERTY, "http://127.0.0.1:${server.address.port}/")
        // Without this reset a previous test's status or session would carry over into this one.
        Updater.shared.value = UpdateStatus()
        Updater.inFlight.set(null)
        val pm = shadowOf(app.packageManager)
        // Installed version 1 makes the served version 2 newer.
        pm.getInternalMutablePackageInfo(app.packageName).apply { longVersionCode = 1; versionName = "1.0" }
        // What the TV would read from the downloaded file.
        pm.setPackageArchiveInfo(
            File(File(app.cacheDir, "update"), "solvetix-2.apk").path,
            PackageInfo().apply { packageName = app.packageName; longVersionCode = 2; versionName = "2.0" },
        )
    }

    @After
    fun tearDown() {
        scope.cancel()
        server.stop(0)
        System.clearProperty(UPDATE_BASE_PROPERTY)
    }

    /** An Updater whose start-up cleaning of the cache is done. */
    private fun updater(game: GameState = GameState(), roomIsEmpty: () -> Boolean = { true }) =
        Updater(app, scope, game, roomIsEmpty).also { runBlocking { scope.coroutineContext.job.children.toList().joinAll() } }

    /**
     * Polls every 20 ms for up to 20 seconds, failing with the current shared status in the
     * message.
     */
    private fun waitFor(what: String, done: () -> Boolean) {
        val until = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < until) { "no $what; status ${Updater.shared.value}" }
            Thread.sleep(20)
        }
    }

    private fun installUntil(game: GameState) = game.state.value.installUntil

    @Test
    fun theAdminCheckDownloadsAVerifiedUpdateAndTheInstallerSessionEndsIt() {
        val game = GameState()
        val updater = updater(game)
        updater.check()
        waitFor("ready update") { updater.status.value.canInstall }
        assertEquals("2.0 is ready to install.", updater.status.value.text)
        assertEquals(apk.toList(), File(app.cacheDir, "update/solvetix-2.apk").readBytes().toList())

        updater.install()
        // install has set installUntil by the time it returns, before any session exists.
        assertNotNull("the game holds new games while installing", installUntil(game))
        waitFor("install session") { Updater.inFlight.get() != null }
        val installer = shadowOf(app.packageManager.packageInstaller)
        val session = Updater.inFlight.get()!!.session
        // The installer's answer can only go out once the session is committed.
        waitFor("committed session") { runCatching { installer.setSessionSucceeds(session) }.isSuccess }
        // Draining the main looper delivers the installer's result, after which inFlight,
        // installUntil and busy are all cleared.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(Updater.inFlight.get())
        assertNull(installUntil(game))
        assertFalse(updater.status.value.busy)
    }

    @Test
    fun aDownloadWhoseSha256OrSizeIsWrongIsRefused() {
        manifest = """{"versionCode":2,"versionName":"2.0","sha256":"${"0".repeat(64)}","size":${apk.size}}"""
        val updater = updater()
        updater.check()
        waitFor("refusal") { updater.status.value.text == "the download came through damaged. try again later." }
        assertFalse(updater.status.value.canInstall)
        // The damaged file is gone; a missing update folder and an empty one both pass.
        assertEquals(emptyList<File>(), File(app.cacheDir, "update").listFiles().orEmpty().toList())
        assertTrue(app.getSharedPreferences("updates", Context.MODE_PRIVATE).getLong("failed_at_2", 0) > 0)

        manifest = """{"versionCode":2,"versionName":"2.0","sha256":"$sha","size":${apk.size + 1}}"""
        // Without this reset the first refusal's text, still in the shared status, would satisfy
        // waitFor at once.
        Updater.shared.value = UpdateStatus()
        val again = updater()
        again.check()
        waitFor("refusal") { again.status.value.text == "the download came through damaged. try again later." }
        assertFalse(again.status.value.canInstall)
    }

    @Test
    fun aWaitingUpdateInstallsByItselfOnlyOnceTheRoomIsEmpty() {
        // Robolectric then reports that the app may request package installs.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val game = GameState()
        var empty = false
        val updater = updater(game) { empty }
        updater.checkQuietly()
        waitFor("ready update") { updater.status.value.canInstall }

        // While roomIsEmpty returns false the waiting update stays put and no install hold is set.
        updater.installIfWaiting()
        assertNull(installUntil(game))
        empty = true
        updater.installIfWaiting()
        assertNotNull(installUntil(game))
        waitFor("install session") { Updater.inFlight.get() != null }
    }
}
