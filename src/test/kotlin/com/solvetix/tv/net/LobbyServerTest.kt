/*
 * Runs a real LobbyServer on a free port (requestedPort 0), with assets served from an in-memory
 * map. Each test gets a fresh GameState, Profiles and record store, and a callback that gathers
 * feedback text into said. Phones opens WebSocket clients to that port. Tests send raw JSON
 * frames, wait with await for frames of a given type (optionally matching a condition), and then
 * read server state directly. The tests cover seating, host and rejoin rules, game start and
 * message relay, the HTTP checks on Host, Origin and asset paths, and admin pairing and commands.
 * tearDown closes the phones before stopping the server.
 */
package com.solvetix.tv.net

import androidx.compose.runtime.Composable
import com.solvetix.tv.Phone
import com.solvetix.tv.Phones
import com.solvetix.tv.payload
import com.solvetix.tv.type
import com.solvetix.tv.game.GameResult
import com.solvetix.tv.game.HouseRecord
import com.solvetix.tv.game.InMemoryRecordStore
import com.solvetix.tv.game.NoUpdates
import com.solvetix.tv.game.Profiles
import com.solvetix.tv.game.Subgame
import com.solvetix.tv.game.SubgameContext
import com.solvetix.tv.game.SubgameController
import com.solvetix.tv.game.SubgameRegistry
import com.solvetix.tv.state.AvatarStore
import com.solvetix.tv.state.GameState
import com.solvetix.tv.state.Player
import java.io.FileNotFoundException
import java.net.Socket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The lobby server on a free local port, with phones joining over real WebSockets. */
class LobbyServerTest {
    /**
     * The first registered game's id, so the game asset path belongs to a real game.
     */
    private val someGame = SubgameRegistry.all.first().id
    private val assets = mapOf(
        "controller/index.html" to "<html>phone</html>",
        "fonts/bricolage_bold.ttf" to "font",
        "games/$someGame/index.html" to "<html>game</html>",
    )
    private val gameState = GameState()
    private val profiles = Profiles()
    private val records = InMemoryRecordStore()
    private val said = CopyOnWriteArrayList<String>()
    /**
     * A path missing from the map throws FileNotFoundException. The asset test expects a 404 for
     * such a path. "1.0" is the version that admin_info reports back.
     */
    private val server = LobbyServer(
        { path -> assets[path]?.byteInputStream() ?: throw FileNotFoundException(path) },
        gameState, AvatarStore(), records, profiles, NoUpdates, "1.0",
        { _, _ -> }, { text -> said.add(text) },
        requestedPort = 0,
    ).also { it.start() }
    /**
     * Created after start(), when server.port is the bound port.
     */
    private val phones = Phones(server.port)

    @After
    fun tearDown() {
        phones.close()
        server.stop()
    }

    private fun players(frame: kotlinx.serialization.json.JsonObject) =
        frame["players"]!!.jsonArray.map { it.jsonObject["name"]!!.jsonPrimitive.content }

    @Test
    fun phonesJoinByNameAndTheFirstHosts() {
        val ann = phones.join("Ann")
        // Names clash regardless of case, so the second "ann" becomes "ann 2".
        val ann2 = phones.join("ann")
        val cy = phones.join("Cy")
        assertEquals("ann 2", ann2.welcome!!["you"]!!.jsonObject["name"]!!.jsonPrimitive.content)
        // Waits for a players frame whose names match. Earlier frames with a shorter list are
        // passed over.
        ann.await("players") { players(it) == listOf("Ann", "ann 2", "Cy") }
        // The first phone to join is the host.
        assertEquals(ann.id, cy.await("lobby_info")["hostId"]!!.jsonPrimitive.content)
        assertEquals(listOf(ann.id, ann2.id, cy.id), gameState.state.value.players.map { it.id })
        // A non-host who leaves the lobby gives up the seat at once.
        cy.close()
        ann.await("players") { players(it) == listOf("Ann", "ann 2") }
        // The ping–pong round trip shows the host's connection is still served after the leave.
        ann.send("""{"type":"ping"}""")
        ann.await("pong")
    }

    @Test
    fun aDroppedHostGetsTheSeatBackWithItsToken() {
        val ann = phones.join("Ann")
        val bob = phones.join("Bob")
        ann.close()
        // The 300 ms gives the server time to notice the drop before the seat is checked.
        Thread.sleep(300)
        // The host's seat is held for the rejoin grace.
        assertEquals(listOf(ann.id, bob.id), gameState.state.value.players.map { it.id })
        // Rejoining with the token restores the same id and the original name; the name sent is
        // ignored.
        val back = phones.join("whoever", ann.token!!)
        assertEquals(ann.id, back.id)
        assertEquals("Ann", back.welcome!!["you"]!!.jsonObject["name"]!!.jsonPrimitive.content)
        // The same player opened in another tab: the older tab is replaced and closed.
        val tab = phones.join("Ann", ann.token!!)
        back.await("replaced")
        back.awaitClosed()
        assertEquals(ann.id, tab.id)
        assertEquals(2, gameState.state.value.players.size)
    }

    @Test
    fun aKickedPhoneIsRefused() {
        val ann = phones.join("Ann")
        val bob = phones.join("Bob")
        // server.admin kicks directly, without a phone command.
        runBlocking { server.admin("kick", bob.id) }
        assertEquals(KICKED_TEXT, bob.await("rejected")["reason"]!!.jsonPrimitive.content)
        bob.awaitClosed()
        ann.await("players") { players(it) == listOf("Ann") }
        val again = phones.connect()
        // Reconnecting with the kicked phone's token is refused with the same text.
        again.hello("Bob", bob.token)
        assertEquals(KICKED_TEXT, again.await("rejected")["reason"]!!.jsonPrimitive.content)
        again.awaitClosed()
        assertEquals(1, gameState.state.value.players.size)
    }

    @Test
    fun theHostStartsAGameAndEveryPhoneIsSentToIt() {
        // The first offered game that allows three players.
        val game = SubgameRegistry.offered.first { 3 in it.minPlayers..it.maxPlayers }
        val (ann, bob, cy) = listOf("Ann", "Bob", "Cy").map { phones.join(it) }
        val start = """{"type":"host_command","action":"start","gameId":"${game.id}","rounds":${game.roundChoices.lastOrNull()}}"""
        bob.send(start)
        // The ping–pong round trip makes sure Bob's start frame was handled before checking that
        // no game started.
        bob.send("""{"type":"ping"}""")
        bob.await("pong")
        assertNull("only the host starts games", gameState.state.value.activeGameId)
        ann.send(start)
        // Every phone gets game_start with the game's phoneId and the same runId. single() fails
        // if the runIds differ.
        val runId = listOf(ann, bob, cy).map { it.await("game_start") }.map {
            assertEquals(game.phoneId, it["gameId"]!!.jsonPrimitive.content)
            it["runId"]!!.jsonPrimitive.content
        }.distinct().single()
        server.subgameHost.exitGame()
        // exitGame sends game_end carrying the runId of the game that ran.
        assertEquals(runId, cy.await("game_end")["runId"]!!.jsonPrimitive.content)
    }

    /** A game that answers each message and ends with a result on "done". */
    private class EchoGame : Subgame {
        override val id = "echo"
        override val displayName = "Echo"
        override val tagline = "says it back"
        override val minPlayers = 1
        override val maxPlayers = 10
        override fun createController(context: SubgameContext) = object : SubgameController {
            override suspend fun onStart(players: List<Player>) {}
            override suspend fun onEnd() {}
            override suspend fun onPlayerLeft(playerId: String) {}
            override suspend fun onPlayerRejoined(playerId: String) = context.sendTo(playerId, buildJsonObject { put("type", "screen") })
            override suspend fun onMessage(playerId: String, payload: JsonElement) {
                if (payload.jsonObject.type == "done") {
                    context.endGame(GameResult(id, leaderboard = listOf(GameResult.ScoreLine(playerId, 7))))
                } else {
                    context.sendTo(playerId, buildJsonObject { put("type", "echo"); put("got", payload) })
                }
            }
            @Composable override fun TvScreen() {}
        }
    }

    @Test
    fun gameMessagesRelayBothWaysAndTheResultReachesTheLobby() {
        // A known token, so the player's profile can be looked up afterwards.
        val ann = phones.join("Ann", "ann-token-1234")
        assertTrue(runBlocking { server.subgameHost.startGameFor(EchoGame()) })
        val runId = ann.await("game_start")["runId"]!!.jsonPrimitive.content
        // A phone that joins now is caught up with the running game.
        val late = phones.join("Bob")
        // A late joiner's welcome already carries the running game's runId, and game_start
        // follows.
        assertEquals(runId, late.welcome!!["runId"]!!.jsonPrimitive.content)
        assertEquals(runId, late.await("game_start")["runId"]!!.jsonPrimitive.content)
        ann.sendGame("""{"type":"hi","n":1}""")
        val echo = ann.await("game_message").payload
        assertEquals(1, echo["got"]!!.jsonObject["n"]!!.jsonPrimitive.int)
        // A message for another run is dropped.
        ann.send("""{"type":"game_message","gameId":"echo","runId":"stale","payload":{"type":"hi"}}""")
        ann.sendGame("""{"type":"done"}""")
        ann.await("game_end")
        // Waits for a series_scores frame with scores in it, and reads Ann's 7 from the echo
        // result.
        assertEquals(7, ann.await("series_scores") { it["scores"]!!.jsonObject.isNotEmpty() }["scores"]!!.jsonObject[ann.id]!!.jsonPrimitive.int)
        assertTrue(gameState.state.value.canEndNight)
        // The finished game counts once in Ann's profile.
        assertEquals(1, profiles.get("ann-token-1234")!!.games)
        assertEquals(1, ann.frames("game_message").size)
    }

    @Test
    fun aPhoneBackMidGameGetsTheGameBeforeItsScreen() {
        val ann = phones.join("Ann")
        phones.join("Bob")
        assertTrue(runBlocking { server.subgameHost.startGameFor(EchoGame()) })
        ann.await("game_start")
        ann.close()
        Thread.sleep(300)
        val back = phones.join("Ann", ann.token!!)
        // A phone back mid-game gets game_start before the game's own message to it.
        assertEquals("game_start", back.await(setOf("game_start", "game_message")).type)
        assertEquals("screen", back.await("game_message").payload.type)
    }

    @Test
    fun phonesJoiningAtOnceEachEndWithTheWholeList() {
        val pool = Executors.newFixedThreadPool(6)
        // Six phones join at the same time from a pool, each waiting up to 10 s.
        val all = (1..6).map { n -> pool.submit<Phone> { phones.join("p$n") } }.map { it.get(10, TimeUnit.SECONDS) }
        pool.shutdown()
        all.forEach { phone -> phone.await("players") { players(it).size == 6 } }
        // After 500 ms, each phone's last players frame still lists all six, so no shorter list
        // arrived after the full one.
        Thread.sleep(500)
        all.forEach { assertEquals(6, players(it.last("players")!!).size) }
    }

    /**
     * An optional Origin header is added when given.
     */
    private fun get(path: String, origin: String? = null): HttpResponse<String> {
        val request = HttpRequest.newBuilder(URI("http://127.0.0.1:${server.port}$path"))
        origin?.let { request.header("Origin", it) }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString())
    }

    /** A raw request, so the Host header can be anything. */
    private fun statusWithHost(host: String): String = Socket("127.0.0.1", server.port).use { s ->
        s.getOutputStream().write("GET / HTTP/1.1\r\nHost: $host\r\nConnection: close\r\n\r\n".toByteArray())
        s.getInputStream().bufferedReader().readLine()
    }

    @Test
    fun strangersAreRefusedAndAssetsServed() {
        assertEquals("<html>phone</html>", get("/").body())
        // Host headers naming localhost or a private LAN address are served. An outside name, and
        // an address with an octet above 255, get 403.
        assertTrue(statusWithHost("localhost:${server.port}").contains(" 200"))
        assertTrue(statusWithHost("192.168.1.20:8080").contains(" 200"))
        assertTrue(statusWithHost("evil.example").contains(" 403"))
        assertTrue(statusWithHost("300.1.1.1").contains(" 403"))
        // A foreign Origin gets 403 on HTTP, and a WebSocket connection from it fails.
        assertEquals(403, get("/", origin = "http://evil.example").statusCode())
        assertEquals(200, get("/", origin = "http://127.0.0.1:${server.port}").statusCode())
        assertTrue(runCatching { phones.connect(mapOf("Origin" to "http://evil.example")) }.isFailure)
        assertEquals("ok", get("/ok").body())
        // Fonts are served only under their exact asset path.
        assertEquals(200, get("/fonts/bricolage_bold.ttf").statusCode())
        assertEquals(404, get("/fonts/Bricolage.otf").statusCode())
        // A game folder serves its index.html.
        assertEquals("<html>game</html>", get("/games/$someGame/").body())
        assertEquals("<html>game</html>", get("/games/$someGame/index.html").body())
        assertEquals(404, get("/games/nosuchgame/index.html").statusCode())
        // Dot-files and query strings on game paths are refused with 400.
        assertEquals(400, get("/games/$someGame/.hidden").statusCode())
        assertEquals(400, get("/games/$someGame/index.html?path=x").statusCode())
    }

    @Test
    fun aPhonePairsAsAdminWithTheTvsCode() {
        val ann = phones.join("Ann")
        val bob = phones.join("Bob")
        bob.send("""{"type":"admin_command","action":"clear_prompts"}""")
        // A non-admin's admin command is answered with admin false.
        assertFalse(bob.await("admin_info")["admin"]!!.jsonPrimitive.content.toBoolean())
        val code = server.pairing.open()
        // The wrong code is chosen so that it always differs from the opened one.
        val wrong = if (code == "0000") "1111" else "0000"
        ann.send("""{"type":"admin_claim","code":"$wrong"}""")
        assertEquals("false", ann.await("admin_info")["admin"]!!.jsonPrimitive.content)
        ann.send("""{"type":"admin_claim","code":"$code"}""")
        val info = ann.await("admin_info") { it["admin"]!!.jsonPrimitive.content == "true" }
        assertEquals("1.0", info["version"]!!.jsonPrimitive.content)
        assertTrue(profiles.isAdmin(ann.token))
        // A successful claim spends the code, so no code is open afterwards.
        assertNull("a used code is spent", server.pairing.current())
        // An admin phone's commands take effect.
        ann.send("""{"type":"custom_prompt","kind":"votefaces","text":"sing   in the shower?"}""")
        // The text is tidied and reworded: runs of spaces collapse, "most likely to" is prepended
        // and the "?" is dropped.
        assertEquals("most likely to sing in the shower", ann.await("custom_ack")["text"]!!.jsonPrimitive.content)
        ann.send("""{"type":"admin_command","action":"kick","target":"${bob.id}"}""")
        bob.await("rejected")
        ann.send("""{"type":"admin_command","action":"clear_prompts"}""")
        // The ping–pong round trip makes sure clear_prompts was handled before checking.
        ann.send("""{"type":"ping"}""")
        ann.await("pong")
        assertTrue(gameState.state.value.customPrompts.isEmpty())
    }

    @Test
    fun aSocketGetsFiveClaims() {
        val ann = phones.join("Ann")
        val code = server.pairing.open()
        val wrong = if (code == "0000") "1111" else "0000"
        // Each wrong try spends one of the window's five; a fresh window lets the sixth try in,
        // but the socket has used up its own claims.
        repeat(4) { ann.send("""{"type":"admin_claim","code":"$wrong"}""") }
        repeat(4) { ann.await("admin_info") }
        ann.send("""{"type":"admin_claim","code":"$code"}""")
        assertEquals("true", ann.await("admin_info")["admin"]!!.jsonPrimitive.content)
        runBlocking { server.admin("revoke_admin", Profiles.refOf(ann.token!!)) }
        ann.await("admin_info") { it["admin"]!!.jsonPrimitive.content == "false" }
        val again = server.pairing.open()
        // The sixth claim, against a freshly opened code, is refused. The code stays current
        // because it was never spent.
        ann.send("""{"type":"admin_claim","code":"$again"}""")
        ann.await("admin_info") { it["admin"]!!.jsonPrimitive.content == "false" }
        assertEquals(again, server.pairing.current())
        assertFalse(profiles.isAdmin(ann.token))
    }

    @Test
    fun adminActionsChangeWhatIsKept() {
        profiles.seen("keep-key-0001", "Ann")
        profiles.seen("drop-key-0002", "Bob")
        profiles.setAdmin("keep-key-0001", true)
        val result = GameResult("x", leaderboard = listOf(GameResult.ScoreLine("a", 5), GameResult.ScoreLine("b", 3)))
        // Player "a" maps to the keep key and "b" to the drop key, so they score 5 and 3.
        profiles.record(result) { mapOf("a" to "keep-key-0001", "b" to "drop-key-0002")[it] }
        gameState.addCustomPrompt("votefaces", "eat cake")
        records.put("x:best", HouseRecord("Ann", 9, "9"))
        runBlocking {
            // clear_scores zeroes only the profile whose ref is given.
            server.admin("clear_scores", Profiles.refOf("drop-key-0002"))
            assertEquals(0, profiles.get("drop-key-0002")!!.points)
            assertEquals(5, profiles.get("keep-key-0001")!!.points)
            server.admin("reset_hall", null)
            assertTrue(profiles.hall.value.isEmpty())
            server.admin("clear_prompts", null)
            assertTrue(gameState.state.value.customPrompts.isEmpty())
            server.admin("reset_records", null)
            assertNull(records.get("x:best"))
            // forget_everyone removes profiles, but the admin one survives it.
            server.admin("forget_everyone", null)
            assertNull(profiles.get("drop-key-0002"))
            assertTrue(profiles.isAdmin("keep-key-0001"))
            server.admin("revoke_admin", Profiles.refOf("keep-key-0001"))
            assertFalse(profiles.isAdmin("keep-key-0001"))
        }
    }

    @Test
    fun promptsFeedbackAndPicturesAreAnswered() {
        val ann = phones.join("Ann")
        ann.send("""{"type":"custom_prompt","kind":"blankies","text":"my   _ day","no":3}""")
        val ack = ann.await("custom_ack")
        // The run of underscores becomes "___", the spaces collapse, and the sender's "no" is
        // echoed back.
        assertEquals("my ___ day", ack["text"]!!.jsonPrimitive.content)
        assertEquals(3, ack["no"]!!.jsonPrimitive.int)
        ann.send("""{"type":"custom_prompt","kind":"blankies","text":"a __ and a __"}""")
        // A prompt with two blanks is refused.
        assertEquals("false", ann.await("custom_ack")["ok"]!!.jsonPrimitive.content)
        repeat(4) { ann.send("""{"type":"feedback","text":"more games $it"}""") }
        val acks = List(4) { ann.await("feedback_ack")["ok"]!!.jsonPrimitive.content }
        // The fourth feedback message is refused, so only three reach said.
        assertEquals(listOf("true", "true", "true", "false"), acks)
        assertEquals(3, said.size)
        // A tiny JPEG (16x16 frame header) as a photo, then a cast face instead.
        val jpeg = byteArrayOf(-1, -40, -1, -64, 0, 11, 8, 0, 16, 0, 16, 1, 1, 17, 0, -1, -39)
        // The bytes are sent base64-encoded. They must come back byte for byte from the avatar
        // URL.
        val data = java.util.Base64.getEncoder().encodeToString(jpeg)
        ann.send("""{"type":"avatar_upload","data":"$data"}""")
        val url = ann.await("players") { it["players"]!!.jsonArray[0].jsonObject["avatarUrl"]!!.jsonPrimitive.contentOrNull != null }["players"]!!
            .jsonArray[0].jsonObject["avatarUrl"]!!.jsonPrimitive.content
        assertTrue(url.startsWith("/avatar/${ann.id}"))
        val photo = HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI("http://127.0.0.1:${server.port}$url")).build(), HttpResponse.BodyHandlers.ofByteArray(),
        )
        assertTrue(jpeg.contentEquals(photo.body()))
        // Empty data with a faceId switches Ann to a cast face. The photo URL then returns 404.
        ann.send("""{"type":"avatar_upload","data":"","faceId":5}""")
        ann.await("players") { it["players"]!!.jsonArray[0].jsonObject["faceId"]!!.jsonPrimitive.intOrNull == 5 }
        assertEquals(404, get("/avatar/${ann.id}").statusCode())
    }

    @Test
    fun aNewNightEmptiesTheRoom() {
        val ann = phones.join("Ann")
        gameState.endNight()
        // Ending the night sends each phone a recap with the night's rows.
        assertEquals("Ann", ann.await("night_recap")["rows"]!!.jsonArray[0].jsonObject["name"]!!.jsonPrimitive.content)
        val room = gameState.state.value.roomCode
        // Resetting rejects the connected phones, empties the seats and draws a new room code.
        runBlocking { server.resetForNewNight() }
        ann.await("rejected")
        assertTrue(gameState.state.value.players.isEmpty())
        assertNotEquals(room, gameState.state.value.roomCode)
        // The old token still seats Ann in the new night.
        phones.join("Ann", ann.token!!)
        assertEquals(listOf("Ann"), gameState.state.value.players.map { it.name })
    }

    private companion object {
        /**
         * The reason text sent with a kick, and again when the kicked phone tries to return.
         */
        const val KICKED_TEXT = "u got kicked. sit this one out."
    }
}
