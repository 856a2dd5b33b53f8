/*
 * Steps LolbrickController tick by tick with selfRunning off and seed 7, against a fake
 * SubgameContext that keeps payloads sent to each phone, ended-game results and house records in
 * plain maps. Each test calls onStart, feeds JSON messages through onMessage as a phone would, and
 * calls advance to move one tick at a time. The phase is read from the last Status sent to a
 * phone. The shared scope is unconfined, so work launched on it runs in the caller's thread until
 * it first suspends. After each test, stop ends the controller and cancels the scope.
 */
package com.solvetix.tv.games.lolbrick

import com.solvetix.tv.game.GameResult
import com.solvetix.tv.game.HouseRecord
import com.solvetix.tv.game.SubgameContext
import com.solvetix.tv.state.Player
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The controller's phase and scoring rules, stepped by hand (selfRunning = false) on a fixed seed. */
@RunWith(RobolectricTestRunner::class)
class LolbrickControllerTest {
    /**
     * Unknown keys are skipped, so a payload can carry fields that BrickPayload does not declare.
     */
    private val wire = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)
    private val records = HashMap<String, HouseRecord>()
    private val results = ArrayList<GameResult>()
    private val sent = HashMap<String, MutableList<BrickPayload>>()

    /**
     * Broadcasts are dropped. drawContent takes the first count items instead of drawing at
     * random, and drawCustom gives nothing.
     */
    private val ctx = object : SubgameContext {
        override val players = MutableStateFlow(emptyList<Player>())
        override val drinking = false
        override val afterDark = false
        override val scope = this@LolbrickControllerTest.scope
        override suspend fun sendTo(playerId: String, payload: JsonElement) {
            sent.getOrPut(playerId) { ArrayList() } += wire.decodeFromJsonElement(BrickPayload.serializer(), payload)
        }
        override suspend fun broadcast(payload: JsonElement) {}
        override suspend fun endGame(result: GameResult) { results += result }
        override fun houseRecord(key: String) = records[key]
        // A record is stored only when the score beats the one held, or beats 0 when the key has
        // none, so a score of 0 never sets a record.
        override fun offerHouseRecord(key: String, name: String, score: Int, display: String): Boolean {
            if (score <= (records[key]?.score ?: 0)) return false
            records[key] = HouseRecord(name, score, display); return true
        }
        override fun <T : Any> drawContent(pool: List<T>, count: Int, rng: Random, key: (T) -> String) = pool.take(count)
        override fun drawCustom(kind: String, max: Int, rng: Random) = emptyList<String>()
    }

    private val players = List(3) { Player("p$it", "player $it", it) }
    private val c = LolbrickController(ctx, "lolbrick", selfRunning = false, fixedSeed = 7L, sfx = { _, _ -> }, music = { _, _ -> })

    /**
     * Ends the controller and cancels the scope after every test, so no ticking work outlives it.
     */
    @After fun stop() { runBlocking { c.onEnd() }; scope.cancel() }

    /**
     * Each phone message is parsed from raw JSON and handed to onMessage, as the host would.
     */
    private fun say(p: Player, json: String) = runBlocking { c.onMessage(p.id, wire.parseToJsonElement(json)) }
    private fun steps(n: Int) = runBlocking { repeat(n) { c.advance() } }
    /**
     * Reads the newest Status sent to the player; this throws if the player was sent nothing.
     */
    private fun status(p: Player) = sent[p.id]!!.filterIsInstance<BrickPayload.Status>().last()

    /**
     * Each player picks the fighter index equal to its seat and locks it. One tick then closes the
     * pick, since every phone is locked, and COUNT_TICKS more run the countdown into play.
     */
    private fun start(n: Int) {
        runBlocking { c.onStart(players.take(n)) }
        players.take(n).forEachIndexed { i, p -> say(p, """{"type":"pick","f":$i,"lock":true}""") }
        steps(1 + LolbrickController.COUNT_TICKS)
    }

    @Test
    fun placesScoreFiveThreeTwoAndTheLastStandingWins() {
        start(3)
        assertEquals("play", status(players[0]).ph)
        // p0 leaves first, then p1: p2 is the last well standing.
        runBlocking { c.onPlayerLeft("p0") }
        // One tick after each leave lets the controller act on it before the next player leaves.
        steps(1)
        runBlocking { c.onPlayerLeft("p1") }
        steps(1)
        assertEquals("end", status(players[2]).ph)
        assertTrue(status(players[2]).won)
        assertTrue("the result waits for the end screen", results.isEmpty())
        // The result reaches endGame only after END_TICKS more ticks of the end screen.
        steps(LolbrickController.END_TICKS)
        val r = results.single()
        assertEquals(players[2], r.winner)
        // First, second and third place score 5, 3 and 2, so the first to leave comes last.
        assertEquals(listOf("p2" to 5, "p1" to 3, "p0" to 2), r.leaderboard.map { it.playerId to it.score })
    }

    @Test
    fun soloScoresNothingForTheNightButCanSetTheHouseRecord() {
        start(1)
        assertTrue(status(players[0]).solo)
        // Hard drops until the well tops out; every drop scores, so the round ends above zero.
        var guard = 0
        // One hard drop per tick until the result arrives; guard caps the loop at 5000 ticks.
        while (results.isEmpty() && guard++ < 5000) { say(players[0], """{"type":"in","k":"d"}"""); steps(1) }
        val end = sent["p0"]!!.filterIsInstance<BrickPayload.Status>().first { it.ph == "end" }
        assertTrue(end.record)
        assertFalse(end.won)
        // The solo end status reports a record, and its score is the one stored under "solo".
        assertEquals(end.score, records["solo"]!!.score)
        val r = results.single()
        // Solo play yields no winner and an empty leaderboard, so nothing reaches the night's
        // scores.
        assertNull(r.winner)
        assertTrue(r.leaderboard.isEmpty())
    }

    @Test
    fun pickEndsOnceEveryPresentPhoneIsLockedOrAwayElseOnTheClock() {
        runBlocking { c.onStart(players.take(2)) }
        say(players[0], """{"type":"pick","f":3,"lock":true}""")
        say(players[0], """{"type":"pick","f":1,"lock":false}""")   // locked: ignored
        say(players[1], """{"type":"pick","f":2,"lock":false}""")
        // Ten ticks with p1 still unlocked leave the pick open, and p0 keeps the fighter it
        // locked.
        steps(10)
        assertEquals("pick", status(players[0]).ph)
        assertEquals(3, status(players[0]).f)
        // p1 going away counts like a lock, so the very next tick starts the match.
        runBlocking { c.onPlayerAway("p1") }
        steps(1)
        val m = c.match!!
        // p1's unlocked choice still stands beside p0's locked one.
        assertEquals(listOf(Fighter.DEX, Fighter.ROXY), m.fighters)
        assertTrue("away at the start means paused", m.paused[1])

        // Nobody locked: the pick waits its full 30 s, then everyone keeps their fighter.
        val d = LolbrickController(ctx, "lolbrick", selfRunning = false, fixedSeed = 7L, sfx = { _, _ -> }, music = { _, _ -> })
        runBlocking { d.onStart(players.take(2)) }
        // PICK_TICKS - 1 ticks leave no match, and the next one starts it.
        runBlocking { repeat(LolbrickController.PICK_TICKS - 1) { d.advance() } }
        assertNull(d.match)
        // The @After hook only ends c, so d is ended here.
        runBlocking { d.advance(); d.onEnd() }
        assertEquals(listOf(Fighter.SARGE, Fighter.KNUCKLES), d.match!!.fighters)
    }

    @Test
    fun anAwayWellStaysPausedForTwelveSecondsAtMost() {
        start(2)
        // After one tick away, p1's well is paused.
        runBlocking { c.onPlayerAway("p1") }
        steps(1)
        val m = c.match!!
        assertTrue(m.paused[1])
        // The well is still paused after PAUSE_BUDGET_TICKS - 1 ticks, and one more tick ends the
        // pause.
        steps(LolbrickController.PAUSE_BUDGET_TICKS - 2)
        assertTrue(m.paused[1])
        steps(1)
        assertFalse("the budget is spent: the well plays on", m.paused[1])
        // Rejoining does not refill the budget, so going away again leaves the well playing.
        runBlocking { c.onPlayerRejoined("p1") }
        runBlocking { c.onPlayerAway("p1") }
        steps(1)
        assertFalse("no budget left: away no longer pauses", m.paused[1])
    }
}
