package com.solvetix.tv.games

import android.content.pm.ActivityInfo
import androidx.activity.ComponentActivity
import com.solvetix.tv.game.GameResult
import com.solvetix.tv.game.HouseRecord
import com.solvetix.tv.game.InMemoryRecordStore
import com.solvetix.tv.game.NoUpdates
import com.solvetix.tv.game.Profiles
import com.solvetix.tv.game.Subgame
import com.solvetix.tv.game.SubgameContext
import com.solvetix.tv.game.SubgameHost
import com.solvetix.tv.net.LobbyServer
import com.solvetix.tv.net.WireMessage
import com.solvetix.tv.state.AvatarStore
import com.solvetix.tv.state.GameState
import com.solvetix.tv.state.Player
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.test.TestCoroutineScheduler
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Assert.assertTrue
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * A SubgameHost joined the way LobbyServer joins it: a GameState, WireMessage JSON, and the
 * per-player and broadcast sends, here capturing every frame each seated phone receives.
 * [onFrame] lets the phones answer as frames arrive (through [answer], i.e. routeIncoming).
 */
class HostTable(vararg names: String) {
    private val json = Json { classDiscriminator = "type"; ignoreUnknownKeys = true; encodeDefaults = true }
    val gameState = GameState()
    val players: List<Player> = names.map { gameState.addPlayer(it)!! }
    private val inbox = players.associate { it.id to CopyOnWriteArrayList<JsonObject>() }
    @Volatile var onFrame: suspend (to: String?, frame: JsonObject) -> Unit = { _, _ -> }
    @Volatile private var start: JsonObject? = null

    val host = SubgameHost(
        gameState,
        { json.encodeToString(WireMessage.serializer(), it) },
        { playerId, text -> take(playerId, text) },
        { text -> take(null, text) },
    )

    private suspend fun take(to: String?, text: String) {
        val frame = Json.parseToJsonElement(text).jsonObject
        if (frame["type"]?.jsonPrimitive?.content == "game_start") start = frame
        if (to == null) inbox.values.forEach { it += frame } else inbox[to]?.add(frame)
        onFrame(to, frame)
    }

    /** Every frame [playerId]'s phone got, in order. */
    fun frames(playerId: String): List<JsonObject> = inbox.getValue(playerId).toList()

    /** The game payloads [playerId]'s phone got, in order. */
    fun payloads(playerId: String): List<JsonObject> =
        frames(playerId).filter { it["type"]?.jsonPrimitive?.content == "game_message" }.map { it["payload"]!!.jsonObject }

    /** [playerId]'s phone sends [payload] as a game_message for the running game. */
    suspend fun answer(playerId: String, payload: JsonElement) {
        val s = start ?: return
        host.routeIncoming(
            playerId,
            WireMessage.GameMessage(s["gameId"]!!.jsonPrimitive.content, s["runId"]!!.jsonPrimitive.content, payload),
        )
    }
}

/** [game] as the registry has it, its controller given the host's own context with the clock run [speed] times fast. */
fun fast(game: Subgame, speed: Long = 20): Subgame = object : Subgame by game {
    override fun createController(context: SubgameContext) = game.createController(FastClock(context, speed))
}

/** The host's context with a clock that runs fast: pause(ms) waits ms/speed and moves the clock on by ms. */
class FastClock(inner: SubgameContext, private val speed: Long) : SubgameContext by inner {
    private val clock = AtomicLong(inner.nowMillis())
    override fun nowMillis(): Long = clock.get()
    override suspend fun pause(ms: Long) {
        delay(ms / speed)
        clock.addAndGet(ms)
    }
}

/**
 * A SubgameContext on a coroutine test scheduler, for driving one controller step by step: the
 * clock is virtual time, pause is delay, content is drawn from the front of the pool, and every
 * payload sent is kept (to = null for a broadcast).
 */
class TableContext(
    override val scope: CoroutineScope,
    private val scheduler: TestCoroutineScheduler,
    val seated: List<Player>,
    override val rounds: Int? = null,
    private val custom: Map<String, List<String>> = emptyMap(),
) : SubgameContext {
    override val players = MutableStateFlow(seated)
    override val drinking = false
    override val afterDark = false
    val sent = CopyOnWriteArrayList<Pair<String?, JsonObject>>()
    var result: GameResult? = null

    override fun nowMillis(): Long = scheduler.currentTime
    override suspend fun sendTo(playerId: String, payload: JsonElement) { sent += playerId to payload.jsonObject }
    override suspend fun broadcast(payload: JsonElement) { sent += null to payload.jsonObject }
    override suspend fun endGame(result: GameResult) { this.result = result }
    override fun houseRecord(key: String): HouseRecord? = null
    override fun offerHouseRecord(key: String, name: String, score: Int, display: String) = false
    override fun <T : Any> drawContent(pool: List<T>, count: Int, rng: Random, key: (T) -> String) = pool.take(count)
    override fun drawCustom(kind: String, max: Int, rng: Random) = custom[kind].orEmpty().take(max)

    /** The payloads [playerId]'s phone got (its own and broadcasts), in order. */
    fun to(playerId: String): List<JsonObject> = sent.filter { it.first == null || it.first == playerId }.map { it.second }
}

val JsonObject.kind: String? get() = this["type"]?.jsonPrimitive?.content

fun seat(vararg names: String): List<Player> = names.mapIndexed { i, n -> Player(n.lowercase(), n, i) }

/** Declares ComponentActivity to Robolectric's package manager so a compose rule can start it (the app's manifest names only MainActivity). */
class ComponentActivityDeclared : ExternalResource() {
    override fun before() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).addOrUpdateActivity(
            ActivityInfo().apply {
                name = ComponentActivity::class.java.name
                packageName = app.packageName
            },
        )
    }
}

/** The real LobbyServer on a free local port, serving the app's own assets. */
fun lobby(): LobbyServer = LobbyServer(
    { path -> File("src/main/assets/$path").inputStream() },
    GameState(), AvatarStore(), InMemoryRecordStore(), Profiles(), NoUpdates, "1.0",
    { _, _ -> }, { true },
    requestedPort = 0,
).also { it.start() }

/** GET [path] from [server]: status and body. */
fun fetch(server: LobbyServer, path: String): Pair<Int, String> {
    val r = HttpClient.newHttpClient().send(
        HttpRequest.newBuilder(URI("http://127.0.0.1:${server.port}$path")).build(),
        HttpResponse.BodyHandlers.ofString(),
    )
    return r.statusCode() to r.body()
}

/**
 * Puts a TV screen up through [put], lets [ms] pass on the test clock (its auto-advance off) and checks that each of
 * [texts] is shown; [label] names the screen in a failure.
 */
fun ComposeTestRule.checkShown(label: Any, texts: Array<out String>, ms: Long = 1_000, substring: Boolean = false, put: () -> Unit) {
    put()
    Snapshot.sendApplyNotifications()
    mainClock.advanceTimeBy(ms)
    for (text in texts) {
        assertTrue("$label shows $text", onAllNodesWithText(text, substring = substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty())
    }
}
