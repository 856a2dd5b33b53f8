/*
 * Serves the lobby to phones over HTTP and one WebSocket per phone, and tracks which socket speaks
 * for which seated player. Each text frame passes a per-socket rate limit and JSON decoding into
 * WireMessage. A Hello seats the phone, either reclaiming a seat by token or adding a new player,
 * and later messages reach onMessage only while that socket still owns its player id. Outgoing
 * text goes through deliver with a send timeout, and flows started in start() push lobby, score,
 * recap and admin changes to every owning socket. When a socket closes, its seat is either held by
 * a job in removals or given up at once through finishRemoval.
 */
package com.solvetix.tv.net

import com.solvetix.tv.game.AdminAction
import com.solvetix.tv.game.AdminPairing
import com.solvetix.tv.game.GameResult
import com.solvetix.tv.game.Presence
import com.solvetix.tv.game.Profiles
import com.solvetix.tv.game.RecordStore
import com.solvetix.tv.game.SubgameHost
import com.solvetix.tv.game.SubgameRegistry
import com.solvetix.tv.game.UpdateControl
import com.solvetix.tv.state.AvatarStore
import com.solvetix.tv.state.GameState
import com.solvetix.tv.state.MAX_PLAYERS
import com.solvetix.tv.state.Player
import com.solvetix.tv.state.isAvatarJpeg
import com.solvetix.tv.state.nightStandings
import com.solvetix.tv.state.pictureBytes
import io.ktor.http.ContentType
import io.ktor.http.defaultForFilePath
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.ApplicationEngine
import io.ktor.server.engine.embeddedServer
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketSession
import io.ktor.websocket.close
import io.ktor.websocket.readText
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json

const val SIDELOAD_CODE = ""

/**
 * Used when the solvetix.port system property is absent or not a number.
 */
const val LOBBY_PORT = 8080
/** How long a dropped player's seat is held for a rejoin. */
const val REJOIN_GRACE_MS = 30_000L
/** A connection that never says hello within this time gets closed. */
internal const val HELLO_DEADLINE_MS = 10_000L
/** Sockets open at once, and per source address. */
internal const val MAX_SOCKETS = 48
internal const val MAX_SOCKETS_PER_SOURCE = 8
/** Claims one unbound socket may make. */
private const val MAX_CLAIMS_PER_SOCKET = 5
/** Feedback notes kept per player. */
private const val MAX_FEEDBACK_PER_PLAYER = 3
/**
 * Rate-limited frames counted over the socket's whole life; the shown code never lowers the count,
 * so the 401st dropped frame closes the socket.
 */
private const val MAX_DROPPED_MESSAGES = 400
/**
 * Each kick adds the player id and, when it has one, the seat's token, so one kick can use two of
 * these slots.
 */
private const val MAX_REMEMBERED_PHONES = 64
/**
 * Messages bucket: a fresh socket may send 120 frames at once, then about one every 25 ms.
 */
private const val MESSAGES_PER_SECOND = 40.0
private const val MESSAGE_BURST = 120.0
/**
 * Avatars bucket: four uploads at once, then one every 2 seconds; uploads over the limit are
 * ignored without a reply.
 */
private const val AVATARS_PER_SECOND = 0.5
private const val AVATAR_BURST = 4.0
internal const val CLOSE_TIMEOUT_MS = 1_500L
private const val SEND_TIMEOUT_MS = 3_000L

/**
 * Sent in Rejected both to a kicked player's socket and to a later Hello that carries a kicked
 * token.
 */
private const val KICKED_REASON = "u got kicked. sit this one out."

/**
 * Lowercase letters, digits and underscores, 1 to 40 of them, then ".ttf": "big_font.ttf" matches,
 * while "../a.ttf" and "A.ttf" do not.
 */
internal val FONT_NAME = Regex("[a-z0-9_]{1,40}\\.ttf")

internal val CONTROLLER_SCRIPTS = setOf("dressup.js", "stickers.js", "finale.js")

/** A seat is held while a game is running, or for the host; never for a kicked player. */
fun holdsSeat(state: GameState.LobbyState, playerId: String, kicked: Boolean): Boolean =
    !kicked && (state.activeGameId != null || state.hostId == playerId)

/**
 * The lobby's HTTP and WebSocket server: phones load the controller page, join with a name, and
 * talk to the running game through [subgameHost]. Runs on [LOBBY_PORT] unless `port` (or the
 * system property `solvetix.port`) says otherwise; 0 picks a free port, read back from [port].
 */
class LobbyServer(
    val openAsset: (String) -> InputStream,
    val gameState: GameState,
    val avatarStore: AvatarStore,
    private val recordStore: RecordStore,
    val profiles: Profiles,
    private val updates: UpdateControl,
    private val version: String,
    private val onPlayed: (gameId: String, players: Int) -> Unit,
    private val onSaid: (String) -> Boolean,
    private val requestedPort: Int = System.getProperty("solvetix.port")?.toIntOrNull() ?: LOBBY_PORT,
) {
    // WireMessage subtypes are told apart by a "type" field, unknown fields from phones do not
    // fail decoding, and default values are always written out.
    val json = Json { classDiscriminator = "type"; ignoreUnknownKeys = true; encodeDefaults = true }

    /** The open admin pairing window, shown on the TV. */
    val pairing = AdminPairing()

    // Held by hello around its Players send, the same lock the note there says lobby broadcasts
    // use, so a joining phone's list cannot arrive out of order with a broadcast.
    val lobbySendLock = Mutex()
    val scoresSendLock = Mutex()

    /** Sockets open now, in all and per source address (SocketSessionHandler keeps both). */
    val openSockets = AtomicInteger()
    // Keyed by source address.
    val socketsFrom = ConcurrentHashMap<String, AtomicInteger>()

    /** File extensions of game assets that phones may cache for a day. */
    val CACHED_GAME_FILES = setOf("webp", "png", "jpg", "jpeg", "gif", "svg", "ttf", "woff2", "ogg", "mp3")

    /** The port the server listens on once started. */
    @Volatile var port: Int = -1
        // Written only by start; stays -1 until the engine reports its connector.
        private set

    // SupervisorJob: one failing collector or retire job does not cancel the others; stop cancels
    // the whole scope.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var engine: ApplicationEngine? = null

    /** One per open socket. */
    private class Conn {
        /**
         * Set once by a successful hello; while null, only Ping gets an answer and other frames
         * are skipped.
         */
        @Volatile var playerId: String? = null
        /**
         * Null when the Hello had no token or one that Profiles.validKey refused.
         */
        var token: String? = null
        /**
         * Cached admin status, refreshed by hello, claims and pushAdminInfo; it decides whether a
         * phone gets a last "not admin" message.
         */
        var admin = false
        /**
         * Counts every AdminClaim on this socket, so from the sixth on each claim fails whatever
         * the code.
         */
        var claims = 0
        var dropped = 0
        val messages = RateLimit(MESSAGES_PER_SECOND, MESSAGE_BURST)
        val avatars = RateLimit(AVATARS_PER_SECOND, AVATAR_BURST)
    }

    /** One per seated player: the token it joined with, for rejoin, admin and profiles. */
    private class Seat(val token: String?) {
        /**
         * Lives with the seat, so a rejoin keeps the count and a new seat starts again at zero.
         */
        var feedback = 0
    }

    // Every open socket, joined or not; handleSocket's finally removes it.
    private val conns = ConcurrentHashMap<WebSocketSession, Conn>()
    /** The socket that speaks for each seated player now. */
    private val owner = ConcurrentHashMap<String, WebSocketSession>()
    // Keyed by player id; hello finds a phone's old seat by scanning these for a matching token.
    private val seats = ConcurrentHashMap<String, Seat>()
    /** Held seats waiting out the rejoin grace. */
    private val removals = ConcurrentHashMap<String, Job>()
    /** Kicked player ids and tokens, the newest [MAX_REMEMBERED_PHONES]. */
    private val kicked = LinkedHashSet<String>()

    // Per-player sends go to that player's current owner socket and do nothing when it has none;
    // readAsset gives null on any failure to open or read the asset.
    val subgameHost = SubgameHost(
        gameState,
        { json.encodeToString(WireMessage.serializer(), it) },
        { playerId, text -> owner[playerId]?.let { deliver(it, text) } },
        { text -> deliverToAll(text) },
        recordStore,
        { result -> recordResult(result) },
        { playerId -> presenceOf(playerId) },
    ).also { host ->
        host.readAsset = { path -> runCatching { openAsset(path).use { it.readBytes().decodeToString() } }.getOrNull() }
    }

    // Must run before port is meaningful.
    fun start() {
        val server = embeddedServer(CIO, port = requestedPort) {
            install(WebSockets)
            refuseStrangers()
            val ok = OkRoute()
            val scripts = ControllerScriptRoute(this@LobbyServer)
            val games = GameAssetRoute(this@LobbyServer)
            val fonts = FontRouteHandler(this@LobbyServer)
            val sockets = SocketSessionHandler(this@LobbyServer)
            routing {
                get("/") { serveIndex(this@LobbyServer) }
                get("/ok") { ok.handle(this) }
                get("/controller/{name}") { scripts.handle(this) }
                get("/games/{gameId}/{path...}") { games.handle(this) }
                get("/fonts/{name}") { with(fonts) { this@get.invoke(Unit) } }
                get("/avatar/{playerId}") { call.avatarRoute(this@LobbyServer) }
                get("/cast/{name}") { call.castAssetRoute(this@LobbyServer) }
                get("/party/{key}/{name}") { call.partyAssetRoute(this@LobbyServer) }
                get("/hall") { call.hallRoute(this@LobbyServer) }
                get("/profile") { call.profileRoute(this@LobbyServer) }
                webSocket("/ws") { sockets.handle(this) }
            }
        }
        // wait = false, so start returns while the engine runs, and the port can be read right
        // after.
        server.start(wait = false)
        engine = server
        // Blocks the calling thread until the connector resolves; with a requested port of 0 this
        // is the free port the engine picked.
        port = runBlocking { server.resolvedConnectors().first().port }
        // Each change of the lobby goes out to every phone.
        scope.launch { PlayersFlow(gameState.state).distinctUntilChanged().collect(LobbyPlayersSender(this@LobbyServer)) }
        scope.launch { SeriesScoresFlow(gameState.state).distinctUntilChanged().collect(SeriesScoresSender(this@LobbyServer)) }
        scope.launch { LobbyInfoFlow(gameState.state, this@LobbyServer).distinctUntilChanged().collect(LobbyInfoCollector(this@LobbyServer)) }
        scope.launch { EndOfNightFlow(gameState.state).distinctUntilChanged().collect(NightRecapCollector(this@LobbyServer)) }
        scope.launch {
            // combine emits once all three sources have a value, then again whenever any of them
            // changes.
            combine(profiles.everyone, updates.status, PromptCountFlow(gameState.state).distinctUntilChanged()) { people, status, prompts ->
                RememberedStatusHandler(people, status, prompts)
            }.collect(AdminInfoCollector(this@LobbyServer))
        }
    }

    // Shuts the subgame host first, then cancels the scope, ending the flow collectors and any
    // pending retire or removal jobs, then stops the engine with a 100 ms grace and a 1 s timeout.
    fun stop() {
        subgameHost.shutdown()
        scope.cancel()
        engine?.stop(100, 1_000)
        engine = null
    }

    // customCount sums prompts over all kinds, e.g. 3 blankies and 2 votefaces give 5; games
    // leaves out any game whose id is in gamesOff.
    fun lobbyInfo(s: GameState.LobbyState): WireMessage.LobbyInfo = WireMessage.LobbyInfo(
        hostId = s.hostId,
        afterDark = s.afterDark,
        drinking = s.drinking,
        endOfNight = s.endOfNight,
        customCount = s.customPrompts.values.sumOf { it.size },
        games = SubgameRegistry.offered.filter { it.id !in s.gamesOff }.map {
            WireMessage.LobbyInfo.GameInfo(it.id, it.displayName, it.tagline, it.minPlayers, it.maxPlayers, it.roundChoices, it.howTo)
        },
        canEndNight = s.canEndNight,
        installing = s.installUntil != null,
    )

    // Uses the stored finalStandings when there are any, else ranks the current players live.
    fun nightRecap(s: GameState.LobbyState): WireMessage = WireMessage.NightRecap(
        s.finalStandings.ifEmpty { nightStandings(s) }.map {
            WireMessage.NightRecap.Row(it.player.name, it.player.colorIndex, it.score, it.titles, it.rank)
        },
        SIDELOAD_CODE,
    )

    /** Sends the admin details to every admin phone, and a last "not admin" to phones that stopped being one. */
    suspend fun pushAdminInfo() {
        // Only owning sockets, so unjoined phones get nothing; a socket that closed meanwhile has
        // no Conn and is skipped.
        for (session in owner.values) {
            val conn = conns[session] ?: continue
            val admin = profiles.isAdmin(conn.token)
            // A phone whose admin status was revoked has admin false but conn.admin true, so it
            // gets one AdminInfo(false) and is skipped on later calls.
            if (admin || conn.admin) {
                conn.admin = admin
                send(session, adminInfo(admin))
            }
        }
    }

    // A non-admin gets only the flag and error; an admin also gets the profiles, the custom prompt
    // count, the version and the update status.
    private fun adminInfo(admin: Boolean, error: String? = null): WireMessage.AdminInfo =
        if (!admin) WireMessage.AdminInfo(false, error)
        else WireMessage.AdminInfo(
            true, error, profiles.everyone.value,
            gameState.state.value.customPrompts.values.sumOf { it.size }, version, updates.status.value,
        )

    // Encodes once; every socket gets the same text.
    suspend fun broadcast(message: WireMessage) = deliverToAll(json.encodeToString(WireMessage.serializer(), message))

    /** Text to every seated player's socket, all at once; returns when every send is done. */
    private suspend fun deliverToAll(text: String) = coroutineScope {
        // Snapshot of the owner sockets; coroutineScope returns only after every child send
        // finishes.
        with(ToAllDelivery(owner.values.toList(), this@LobbyServer, text)) { this@coroutineScope.invoke() }
    }

    suspend fun send(session: WebSocketSession, message: WireMessage) =
        deliver(session, json.encodeToString(WireMessage.serializer(), message))

    /** Sends one frame; a phone that takes longer than [SEND_TIMEOUT_MS] is cut off. */
    suspend fun deliver(session: WebSocketSession, text: String) {
        // A caller's cancellation is rethrown, so it is never taken as a failed send.
        val sent = try {
            withTimeoutOrNull(SEND_TIMEOUT_MS) { deliverSent(session, text) }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            false
        }
        // Only a timeout (null) cancels the session; any other error yields false and leaves the
        // socket open.
        if (sent == null) runCatching { session.cancel() }
    }

    // Reference equality: once a newer socket takes the seat, the old socket no longer owns it.
    fun owns(playerId: String, session: WebSocketSession): Boolean = owner[playerId] === session

    suspend fun handleSocket(session: DefaultWebSocketServerSession) {
        val conn = Conn()
        conns[session] = conn
        val joined = AtomicBoolean(false)
        // The deadline job gets the joined flag, which flips only after a successful hello;
        // finally cancels it.
        val deadline = session.launch { helloDeadline(joined, session) }
        try {
            for (frame in session.incoming) {
                // Non-text frames are skipped before the rate limit and do not count against it.
                if (frame !is Frame.Text) continue
                // The limit is checked before decoding, so dropped frames cost no parsing; a
                // joined player's game is told each time.
                if (!conn.messages.allow()) {
                    conn.playerId?.let { subgameHost.inputDropped(it) }
                    if (++conn.dropped > MAX_DROPPED_MESSAGES) {
                        session.close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "too fast"))
                        break
                    }
                    continue
                }
                // Frames that fail to decode are skipped without a reply.
                val message = runCatching { json.decodeFromString(WireMessage.serializer(), frame.readText()) }.getOrNull() ?: continue
                when (message) {
                    is WireMessage.Ping -> send(session, WireMessage.Pong)
                    is WireMessage.Hello -> if (conn.playerId == null && hello(conn, message, session)) joined.set(true)
                    else -> {
                        val id = conn.playerId ?: continue
                        // Frames from a socket that a rejoin has replaced are dropped here.
                        if (owns(id, session)) onMessage(conn, id, message, session)
                    }
                }
            }
        } finally {
            // Order matters: the Conn goes away first, then dropped decides about the seat, and
            // dropped itself ignores a socket that no longer owns it.
            deadline.cancel()
            conns.remove(session)
            conn.playerId?.let { dropped(it, session) }
        }
    }

    /** Seats the phone: its old seat when its token holds one, else a new one. False when refused. */
    private suspend fun hello(conn: Conn, hello: WireMessage.Hello, session: WebSocketSession): Boolean {
        // An invalid token counts as none: a fresh seat, with no profile or admin status.
        val token = hello.token?.takeIf { Profiles.validKey(it) }
        // Only the token is checked, so a Hello without a token is never refused as kicked here.
        if (token != null && isKicked(token)) {
            retire(WireMessage.Rejected(KICKED_REASON), session)
            return false
        }
        val seatId = token?.let { t -> seats.entries.firstOrNull { it.value.token == t }?.key }
        // The seat counts as held only while its player is still in the game state; otherwise the
        // phone gets a new player.
        val held = seatId?.let { id -> gameState.state.value.players.find { it.id == id } }
        val me: Player
        if (held != null) {
            me = held
            conn.playerId = me.id
            // If another socket owned this seat, it is retired with Replaced in the server scope,
            // so hello does not wait on it.
            owner.put(me.id, session)?.let { old -> if (old !== session) scope.launch { retire(WireMessage.Replaced, old) } }
            // Cancels the pending removal of the held seat.
            removals.remove(me.id)?.cancel()
        } else {
            val added = gameState.addPlayer(hello.name)
            if (added == null) {
                // addPlayer gave null; with 10 players the room is called full, otherwise the name
                // is blamed.
                val full = gameState.state.value.players.size >= MAX_PLAYERS
                retire(WireMessage.Rejected(if (full) "the room is full." else "pick a name first."), session)
                return false
            }
            me = added
            seats[me.id] = Seat(token)
            conn.playerId = me.id
            owner[me.id] = session
        }
        conn.token = token
        token?.let { profiles.seen(it, me.name) }
        conn.admin = profiles.isAdmin(token)
        // One snapshot for lobbyInfo, scores and recap, so they agree with each other.
        val s = gameState.state.value
        send(session, WireMessage.Welcome(me, subgameHost.currentRunId(), PHONE_PAGE))
        // Under the broadcasts' lock and read inside it, so no older list can land after this one.
        lobbySendLock.withLock { send(session, WireMessage.Players(gameState.state.value.players)) }
        send(session, lobbyInfo(s))
        send(session, WireMessage.SeriesScores(s.seriesScores))
        if (s.endOfNight) send(session, nightRecap(s))
        if (conn.admin) send(session, adminInfo(true))
        // game_start first: the page drops game messages until it has it.
        subgameHost.catchUpNewPlayer(me.id) { handleSocketDeliver(session, it) }
        // A reclaimed seat is a rejoin; a new seat joins late into whatever game is running.
        if (held != null) subgameHost.onPlayerRejoined(me.id) else subgameHost.onPlayerJoinedLate(me.id)
        return true
    }

    private suspend fun onMessage(conn: Conn, id: String, message: WireMessage, session: WebSocketSession) {
        when (message) {
            is WireMessage.GameMessage -> {
                // A player who has already left the game state is ignored.
                val me = gameState.state.value.players.find { it.id == id } ?: return
                subgameHost.routeIncoming(id, message) { handleSocketOwns(me, session) }
            }
            is WireMessage.HostCommand -> {
                // Only the current host may command, and only "start" with a game id does
                // anything.
                if (gameState.state.value.hostId != id) return
                if (message.action == "start" && message.gameId != null) subgameHost.startGame(message.gameId, message.rounds)
            }
            is WireMessage.AvatarUpload -> {
                if (!conn.avatars.allow()) return
                // Bad base64, a non-JPEG, too large a file or too large sides change nothing and
                // get no reply.
                val bytes = message.data.takeIf { it.isNotEmpty() }?.let { pictureBytes(it) }
                if (bytes != null && isAvatarJpeg(bytes)) {
                    avatarStore.put(id, bytes)
                    // The version goes into the URL so phones fetch fresh bytes, e.g.
                    // "/avatar/p1?v=3" after the third change.
                    gameState.setAvatarUrl(id, "/avatar/$id?v=${avatarStore.version.value}", message.faceId)
                } else if (message.data.isEmpty()) {
                    // A cast face alone: no photo.
                    avatarStore.remove(id)
                    gameState.setAvatarUrl(id, null, message.faceId)
                }
            }
            is WireMessage.CustomPrompt -> {
                val added = gameState.addCustomPrompt(message.kind, message.text)
                // Echoes the phone's number, so it can match the ack to its request.
                send(session, WireMessage.CustomAck(added != null, added, message.no))
            }
            is WireMessage.Feedback -> {
                val seat = seats[id]
                // Short-circuit: onSaid runs only for a seated player with non-blank text and
                // under 3 notes, and only a true result from it counts.
                val ok = seat != null && message.text.isNotBlank() && seat.feedback < MAX_FEEDBACK_PER_PLAYER &&
                    onSaid(message.text.trim())
                if (ok) seat!!.feedback++
                send(session, WireMessage.FeedbackAck(ok, message.no))
            }
            is WireMessage.AdminClaim -> {
                val token = conn.token
                // The count rises even without a token; pairing.claim is reached only under the
                // limit and with a token.
                val won = ++conn.claims <= MAX_CLAIMS_PER_SOCKET && token != null && pairing.claim(message.code)
                if (won) profiles.setAdmin(token!!, true)
                // Recomputed on every claim, so an existing admin who sends a wrong code still
                // gets no error.
                conn.admin = profiles.isAdmin(token)
                send(session, adminInfo(conn.admin, if (conn.admin) null else "wrong code."))
            }
            is WireMessage.AdminCommand -> {
                // Checks the profile now rather than the cached conn.admin.
                if (!profiles.isAdmin(conn.token)) {
                    send(session, adminInfo(false, "not an admin."))
                    return
                }
                admin(message.action, message.target)
                // After any command, every admin phone gets fresh details.
                pushAdminInfo()
            }
            else -> {}
        }
    }

    /** An admin action from the TV's panel or an admin phone. */
    suspend fun admin(action: String, target: String?) {
        // An unknown action does nothing, and actions that need a target do nothing when target is
        // null.
        when (action) {
            AdminAction.KICK -> target?.let { kick(it) }
            AdminAction.RESET_HALL -> profiles.resetScores()
            AdminAction.CLEAR_SCORES -> target?.let { profiles.clearScores(it) }
            AdminAction.FORGET_EVERYONE -> profiles.forgetEveryone()
            AdminAction.REVOKE_ADMIN -> target?.let { profiles.revokeAdmin(it) }
            AdminAction.CLEAR_PROMPTS -> gameState.clearCustomPrompts()
            AdminAction.RESET_RECORDS -> recordStore.clear()
            AdminAction.CHECK_UPDATE -> updates.check()
            AdminAction.INSTALL_UPDATE -> updates.install()
        }
    }

    // The id and the seat's token are remembered under one lock; with owner cleared first,
    // finishRemoval goes through, and the old socket's later close finds no ownership and stops.
    private suspend fun kick(playerId: String) {
        synchronized(kicked) {
            remember(playerId)
            seats[playerId]?.token?.let { remember(it) }
        }
        owner.remove(playerId)?.let { session -> scope.launch { retire(WireMessage.Rejected(KICKED_REASON), session) } }
        finishRemoval(playerId)
    }

    // Call with the kicked lock held; the set keeps insertion order, so the oldest entry is
    // evicted past 64, and re-adding a key does not refresh it.
    private fun remember(key: String) {
        kicked.add(key)
        if (kicked.size > MAX_REMEMBERED_PHONES) kicked.remove(kicked.first())
    }

    private fun isKicked(key: String): Boolean = synchronized(kicked) { key in kicked }

    /** Lobby reset and avatars cleared; every phone is told to join again. */
    suspend fun resetForNewNight() {
        // Sockets are taken before owner is cleared so they can still be told; with owner empty,
        // their later closes find nothing to drop.
        val sessions = owner.values.toList()
        owner.clear()
        seats.clear()
        removals.values.forEach { it.cancel() }
        removals.clear()
        synchronized(kicked) { kicked.clear() }
        gameState.resetLobby()
        avatarStore.clear()
        sessions.forEach { session -> scope.launch { retire(WireMessage.Rejected("new night. join again."), session) } }
    }

    /** A seated player's socket closed: hold the seat for a rejoin, or let it go now. */
    private suspend fun dropped(playerId: String, session: WebSocketSession) {
        // Only the current owner's close counts; a replaced or kicked socket's close does nothing.
        if (!owner.remove(playerId, session)) return
        val me = gameState.state.value.players.find { it.id == playerId }
        // During a game, or for the host, the seat is held and its cleanup is left to a job; in
        // the lobby a non-host is removed at once.
        if (me != null && holdsSeat(gameState.state.value, playerId, isKicked(playerId))) {
            subgameHost.onPlayerAway(playerId)
            removals[playerId] = scope.launch { cleanupRemovedNow(me) }
        } else {
            finishRemoval(playerId)
        }
    }

    /** Gives up a seat for good, unless its player came back meanwhile. */
    suspend fun finishRemoval(playerId: String) {
        // The player has a socket again, so the seat stays.
        if (owner.containsKey(playerId)) return
        removals.remove(playerId)
        seats.remove(playerId)
        gameState.removePlayer(playerId)
        avatarStore.remove(playerId)
        subgameHost.onPlayerLeft(playerId)
    }

    // HERE with a socket, HELD when still in the game state without one, GONE otherwise.
    private fun presenceOf(playerId: String): Presence = when {
        owner.containsKey(playerId) -> Presence.HERE
        gameState.state.value.players.any { it.id == playerId } -> Presence.HELD
        else -> Presence.GONE
    }

    private suspend fun recordResult(result: GameResult) {
        // Players without a seat or token map to null for the profile lookup.
        profiles.record(result) { id -> seats[id]?.token }
        // Passes the current lobby size, not the number of players in the result.
        onPlayed(result.gameId, gameState.state.value.players.size)
    }

    /** The path below a game's folder with only plain file names, or null. */
    fun sanitizeGameAssetPath(path: String): String? {
        // Every segment must match: "img/a.png" passes, while "../x", "a//b" and "" fail on "..",
        // an empty segment and an empty path.
        val parts = path.split('/')
        return if (parts.all { GAME_ASSET_NAME.matches(it) }) parts.joinToString("/") else null
    }

    fun contentTypeFor(path: String): ContentType = ContentType.defaultForFilePath(path)

    private companion object {
        // A letter, digit or underscore first, then up to 99 more that may include dots and
        // dashes, so at most 100 characters with no leading dot.
        val GAME_ASSET_NAME = Regex("[A-Za-z0-9_][A-Za-z0-9_.-]{0,99}")
    }
}
