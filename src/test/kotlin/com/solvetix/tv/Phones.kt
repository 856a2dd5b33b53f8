package com.solvetix.tv

import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Test phones: java.net.http WebSocket clients that join a running LobbyServer on 127.0.0.1
 * (ws://127.0.0.1:<port>/ws) and collect every JSON frame they get.
 *
 *   Phones(server.port).use { phones ->
 *       val ann = phones.join("Ann")            // hello, then waits for welcome (fails on rejected)
 *       val bob = phones.join("Bob")            // ann.id / ann.token / ann.welcome
 *       ann.send("""{"type":"host_command","action":"start","gameId":"acro"}""")
 *       bob.await("game_start")                 // a JsonObject; waits up to 5 s, else AssertionError
 *       bob.sendGame("""{"type":"answer","text":"hi"}""")  // game_message for the last game_start's run
 *       bob.await("game_message") { it.payload["type"]?.jsonPrimitive?.content == "round" }
 *   }                                           // close() closes every phone
 *
 * await(type) returns the oldest frame of that type (and matching the optional test) that no
 * earlier await returned, so each frame is awaited once. frames(type) lists them all, last(type)
 * gives the newest or null. phones.connect() opens a socket without a hello; phone.hello(name)
 * sends one. phone.awaitClosed() waits for the server to close the socket.
 * The server writes every field, absent ones as JSON null: read them with jsonPrimitive.contentOrNull.
 */
class Phones(val port: Int) : AutoCloseable {
    private val client = HttpClient.newHttpClient()
    private val opened = CopyOnWriteArrayList<Phone>()

    /** Opens a socket (optionally with extra headers such as Origin); sends nothing. */
    fun connect(headers: Map<String, String> = emptyMap()): Phone {
        val phone = Phone()
        val builder = client.newWebSocketBuilder()
        headers.forEach { (k, v) -> builder.header(k, v) }
        phone.ws = builder.buildAsync(URI("ws://127.0.0.1:$port/ws"), phone).get(10, TimeUnit.SECONDS)
        opened += phone
        return phone
    }

    /** Connects, says hello with [name] and [token], and waits for the welcome. */
    fun join(name: String, token: String = newToken()): Phone {
        val phone = connect()
        phone.hello(name, token)
        val answer = phone.await(setOf("welcome", "rejected"))
        if (answer.type == "rejected") throw AssertionError("$name was rejected: $answer")
        phone.welcome = answer
        return phone
    }

    override fun close() = opened.forEach { it.close() }

    companion object {
        fun newToken(): String = UUID.randomUUID().toString().replace("-", "")
    }
}

class Phone internal constructor() : WebSocket.Listener {
    lateinit var ws: WebSocket
        internal set
    var token: String? = null
        private set
    /** The welcome frame once joined. */
    var welcome: JsonObject? = null
        internal set
    /** This phone's player id (from the welcome). */
    val id: String get() = welcome!!["you"]!!.jsonObject["id"]!!.jsonPrimitive.content

    private val lock = Object()
    private val received = ArrayList<JsonObject>()
    private val taken = HashSet<Int>()
    private val partial = StringBuilder()
    /** Completes with the close code when the server closes the socket. */
    val closed = CompletableFuture<Int>()

    fun hello(name: String, token: String? = Phones.newToken()) {
        this.token = token
        send(buildJsonObject {
            put("type", "hello")
            put("name", name)
            token?.let { put("token", it) }
        }.toString())
    }

    fun send(text: String) {
        ws.sendText(text, true).get(5, TimeUnit.SECONDS)
    }

    /** Sends [payload] (game JSON) as a game_message for the run of the last game_start. */
    fun sendGame(payload: String) {
        val start = last("game_start") ?: throw AssertionError("no game_start yet")
        send("""{"type":"game_message","gameId":${start["gameId"]},"runId":${start["runId"]},"payload":$payload}""")
    }

    fun await(type: String, timeoutMs: Long = 5_000, match: (JsonObject) -> Boolean = { true }): JsonObject =
        await(setOf(type), timeoutMs, match)

    fun await(types: Set<String>, timeoutMs: Long = 5_000, match: (JsonObject) -> Boolean = { true }): JsonObject {
        val deadline = System.currentTimeMillis() + timeoutMs
        synchronized(lock) {
            while (true) {
                val i = received.indices.firstOrNull { it !in taken && received[it].type in types && match(received[it]) }
                if (i != null) {
                    taken += i
                    return received[i]
                }
                val left = deadline - System.currentTimeMillis()
                if (left <= 0) throw AssertionError("no $types within ${timeoutMs}ms; got ${received.map { it.type }}")
                lock.wait(left)
            }
        }
    }

    fun frames(type: String): List<JsonObject> = synchronized(lock) { received.filter { it.type == type } }

    fun last(type: String): JsonObject? = frames(type).lastOrNull()

    fun awaitClosed(timeoutMs: Long = 5_000): Int = closed.get(timeoutMs, TimeUnit.MILLISECONDS)

    fun close() {
        runCatching { ws.sendClose(WebSocket.NORMAL_CLOSURE, "bye").get(2, TimeUnit.SECONDS) }
        runCatching { ws.abort() }
    }

    override fun onText(webSocket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
        partial.append(data)
        if (last) {
            val frame = Json.parseToJsonElement(partial.toString()).jsonObject
            partial.setLength(0)
            synchronized(lock) {
                received += frame
                lock.notifyAll()
            }
        }
        webSocket.request(1)
        return null
    }

    override fun onClose(webSocket: WebSocket, statusCode: Int, reason: String): CompletionStage<*>? {
        closed.complete(statusCode)
        return null
    }

    override fun onError(webSocket: WebSocket, error: Throwable) {
        closed.complete(-1)
    }
}

/** The frame's "type". */
val JsonObject.type: String? get() = this["type"]?.jsonPrimitive?.content

/** A game_message frame's payload as an object. */
val JsonObject.payload: JsonObject get() = (this["payload"] as JsonElement).jsonObject
