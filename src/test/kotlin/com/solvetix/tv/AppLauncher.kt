package com.solvetix.tv

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Looper
import android.view.KeyEvent
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Assume.assumeTrue
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowChoreographer
import java.io.File
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import kotlin.system.exitProcess

/**
 * Runs the app for a person: MainActivity under Robolectric (its host here), the main looper idled in
 * real time so the TV screen keeps updating and the phones' server keeps answering on
 * http://127.0.0.1:PORT/, and the TV screen written as a PNG every few seconds.
 * Start it with scripts/run-app.sh; skipped in normal test runs.
 *   -Dsolvetix.port=8080  -Dsolvetix.seconds=0 (0 = until killed)  -Dsolvetix.screenshotEvery=5
 * Each line on standard input names a remote key (DPAD_RIGHT, DPAD_CENTER, BACK, MENU ...), which the TV then gets.
 *   -Dsolvetix.allowHeldGames=true lets a phone start a game held in SubgameRegistry (for a try; the lobby still
 *   doesn't offer it)
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi", shadows = [AppLauncher.ArchiveReader::class])
class AppLauncher {
    @Test
    fun run() {
        assumeTrue("set -Dsolvetix.run=true to start the app", System.getProperty("solvetix.run") == "true")
        val port = System.getProperty("solvetix.port") ?: "8080"
        val seconds = System.getProperty("solvetix.seconds")?.toLongOrNull() ?: 0L
        val every = Duration.ofSeconds(System.getProperty("solvetix.screenshotEvery")?.toLongOrNull() ?: 5L)
        // The TV's owner has let the app install updates (Android's "install unknown apps" setting).
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setCanRequestPackageInstalls(true)
        // Frames wait for the clock. Unpaused, Robolectric runs each requested frame at once and moves its clock on,
        // so a screen that animates without end (a focused key's glow, the finale board) would hold the looper.
        ShadowChoreographer.setPaused(true)
        // A TV is driven by keys, not touch.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        activity.gameState.allowHeldGamesForTests = System.getProperty("solvetix.allowHeldGames") == "true"
        val looper = shadowOf(Looper.getMainLooper())
        val shot = File(Screenshots.dir, "screen.png")
        println("Solvetix TV running: http://127.0.0.1:$port/  screenshots: ${shot.absolutePath}")
        val start = System.nanoTime()
        val deadline = if (seconds > 0) start + Duration.ofSeconds(seconds).toNanos() else Long.MAX_VALUE
        var last = start
        var nextShot = start
        var count = 0
        val keys = LinkedBlockingQueue<String>()
        thread(isDaemon = true, name = "remote keys") { System.`in`.bufferedReader().forEachLine { keys += it.trim() } }
        while (System.nanoTime() < deadline) {
            Thread.sleep(16)
            keys.poll()?.let { name ->
                val code = KeyEvent.keyCodeFromString("KEYCODE_" + name.removePrefix("KEYCODE_").uppercase())
                if (code == KeyEvent.KEYCODE_UNKNOWN) println("no such key: $name")
                else {
                    val used = listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).map { activity.dispatchKeyEvent(KeyEvent(it, code)) }
                    println("key $name${if (used.any { it }) "" else " (nothing took it)"}")
                }
            }
            val now = System.nanoTime()
            // Robolectric's clock follows the wall clock, but by at most 100 ms a step: a frame that takes longer to
            // draw here than on a TV would otherwise make each step run more frames than the last, and the screen stall.
            looper.idleFor(Duration.ofNanos(minOf(now - last, 100_000_000L)))
            last = now
            if (now >= nextShot) {
                Screenshots.capture(activity, shot)
                println("screenshot ${++count} at ${(now - start) / 1_000_000_000} s: ${shot.path}")
                nextShot = now + every.toNanos()
            }
        }
        controller.pause().stop().destroy()
    }

    /**
     * The device's reading of a downloaded update. Robolectric reads no signing certificates from an APK: asked for
     * them, it returns nothing at all. Here the APK is then read without them, like the installed app, which has none
     * under Robolectric either, so Updater's own checks (package, version, signers) decide.
     */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    class ArchiveReader : ShadowApplicationPackageManager() {
        @Implementation
        override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? =
            super.getPackageArchiveInfo(archiveFilePath, flags)
                ?: super.getPackageArchiveInfo(archiveFilePath, flags and PackageManager.GET_SIGNING_CERTIFICATES.inv())
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("solvetix.run", "true")
            val result = JUnitCore.runClasses(AppLauncher::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
