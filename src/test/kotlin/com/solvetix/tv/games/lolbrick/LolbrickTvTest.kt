package com.solvetix.tv.games.lolbrick

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.solvetix.tv.Screenshots
import com.solvetix.tv.game.GameResult
import com.solvetix.tv.game.SubgameContext
import com.solvetix.tv.state.Player
import java.io.File
import java.time.Duration
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The TV draws the wells with the bricks the phones dropped, from the app's art pack. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class LolbrickTvTest {
    @Test
    fun theTvDrawsTheDroppedBricks() {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)
        val ctx = object : SubgameContext {
            override val players = MutableStateFlow(emptyList<Player>())
            override val drinking = false
            override val afterDark = false
            override val scope = scope
            override suspend fun sendTo(playerId: String, payload: JsonElement) {}
            override suspend fun broadcast(payload: JsonElement) {}
            override suspend fun endGame(result: GameResult) {}
            override fun houseRecord(key: String) = null
            override fun offerHouseRecord(key: String, name: String, score: Int, display: String) = false
            override fun <T : Any> drawContent(pool: List<T>, count: Int, rng: Random, key: (T) -> String) = pool.take(count)
            override fun drawCustom(kind: String, max: Int, rng: Random) = emptyList<String>()
        }
        val c = LolbrickController(ctx, "lolbrick", selfRunning = false, fixedSeed = 7L, sfx = { _, _ -> }, music = { _, _ -> })
        val players = listOf(Player("a", "ann", 0), Player("b", "bob", 1))
        val wire = Json
        runBlocking {
            c.onStart(players)
            players.forEach { c.onMessage(it.id, wire.parseToJsonElement("""{"type":"pick","f":0,"lock":true}""")) }
            repeat(1 + LolbrickController.COUNT_TICKS) { c.advance() }
            repeat(4) { c.onMessage("a", wire.parseToJsonElement("""{"type":"in","k":"d"}""")); c.advance() }
        }
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        try {
            // The stage redraws every frame; one frame per 100 ms keeps the number of draws small.
            ShadowChoreographer.setFrameDelay(Duration.ofMillis(100))
            activity.get().setContent { c.TvScreen() }
            // The art pack and the icons load off the main thread.
            repeat(30) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
            val png = Screenshots.capture(activity.get(), File(Screenshots.dir, "lolbrick-play.png"))
            val colors = Screenshots.distinctColors(png)
            val blocks = BRICK_CANDY.drop(1).toSet()
            assertTrue("brick colours on screen", colors.any { it in blocks })
        } finally {
            activity.pause().stop().destroy()
            runBlocking { c.onEnd() }
            scope.cancel()
        }
    }
}
