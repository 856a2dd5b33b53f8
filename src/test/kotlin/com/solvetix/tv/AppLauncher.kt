package com.solvetix.tv

import android.os.Looper
import org.junit.Assume.assumeTrue
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess

/**
 * Runs the app for a person: MainActivity under Robolectric (its host here), the main looper idled in
 * real time so the TV screen keeps updating and the phones' server keeps answering on
 * http://127.0.0.1:PORT/, and the TV screen written as a PNG every few seconds.
 * Start it with scripts/run-app.sh; skipped in normal test runs.
 *   -Dsolvetix.port=8080  -Dsolvetix.seconds=0 (0 = until killed)  -Dsolvetix.screenshotEvery=5
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class AppLauncher {
    @Test
    fun run() {
        assumeTrue("set -Dsolvetix.run=true to start the app", System.getProperty("solvetix.run") == "true")
        val port = System.getProperty("solvetix.port") ?: "8080"
        val seconds = System.getProperty("solvetix.seconds")?.toLongOrNull() ?: 0L
        val every = Duration.ofSeconds(System.getProperty("solvetix.screenshotEvery")?.toLongOrNull() ?: 5L)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val looper = shadowOf(Looper.getMainLooper())
        val shot = File(Screenshots.dir, "screen.png")
        println("Solvetix TV running: http://127.0.0.1:$port/  screenshots: ${shot.absolutePath}")
        val start = System.nanoTime()
        val deadline = if (seconds > 0) start + Duration.ofSeconds(seconds).toNanos() else Long.MAX_VALUE
        var last = start
        var nextShot = start
        var count = 0
        while (System.nanoTime() < deadline) {
            Thread.sleep(16)
            val now = System.nanoTime()
            looper.idleFor(Duration.ofNanos(now - last)) // advance Robolectric's clock with the wall clock
            last = now
            if (now >= nextShot) {
                Screenshots.capture(activity, shot)
                println("screenshot ${++count}: ${shot.path}")
                nextShot = now + every.toNanos()
            }
        }
        controller.pause().stop().destroy()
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
