/*
 * Tests the BigBrain quiz in two ways: one whole game run through a HostTable in real time with
 * scripted phones, and rule-by-rule checks that drive a BigBrainController directly on the test
 * scheduler's virtual time. The rule tests wrap a TableContext in BrainContext, so the first
 * seated player is the host and assets come from an in-memory map. Table sends messages in through
 * onMessage and reads back what each phone was sent. Packs are generated by pack, so the answer
 * "right" marks the correct slot wherever it is shuffled to.
 */
package com.solvetix.tv.games.bigbrain

import com.solvetix.tv.game.SubgameContext
import com.solvetix.tv.games.HostTable
import com.solvetix.tv.games.TableContext
import com.solvetix.tv.games.fast
import com.solvetix.tv.games.kind
import com.solvetix.tv.games.seat
import com.solvetix.tv.state.Player
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.test.TestCoroutineScheduler
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Parses raw JSON text into the element form that onMessage and answer take.
 */
private fun msg(text: String): JsonElement = Json.parseToJsonElement(text)
/**
 * A missing key throws at once through the non-null assertion, so an absent field fails the test
 * at the point where it is read.
 */
private fun JsonObject.int(key: String) = this[key]!!.jsonPrimitive.int
private fun JsonObject.str(key: String) = this[key]!!.jsonPrimitive.content

/** A pack file of [n] standard questions whose first answer, "right", is the correct one. */
private fun pack(prefix: String, n: Int) = (1..n).joinToString(",", "[", "]") {
    """{"id":"$prefix-$it","q":"question $it?","a":["right","wrong one","wrong two","wrong three"],"fact":"fact $it."}"""
}

/**
 * Needed for the virtual-time calls advanceTimeBy and runCurrent.
 */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class BigBrainTest {

    // ---- the whole game, through the SubgameHost as the lobby joins it (bigbrain is held) ----

    @Test
    fun theHostSetsUpAndTwoPhonesPlayToTheNightsScores() = runBlocking {
        // Two seats, Ann and Bo; their ids are taken in seating order.
        val t = HostTable("Ann", "Bo")
        val (ann, bo) = t.players.map { it.id }
        // Lets the held bigbrain game start through the host in this test.
        t.gameState.allowHeldGamesForTests = true
        // Only the general pack exists, with two questions; every other asset path reads as null.
        t.host.readAsset = { path -> if (path == "games/bigbrain/packs/general.json") pack("g", 2) else null }
        // Each setup or question answer is recorded by key, and add returns false on a repeat, so
        // a resent frame is never answered twice.
        val answered = ConcurrentHashMap.newKeySet<String>()
        // The host starts from the setup screen; Ann always picks "right", Bo the first slot.
        t.onFrame = { to, f ->
            val p = f["payload"]?.jsonObject
            if (to == ann && p?.kind == "setup" && p["host"]!!.jsonPrimitive.boolean && answered.add("start")) {
                // The setup's short count equals the two questions of the only enabled pack.
                assertEquals(2, p.int("short"))
                t.answer(ann, msg("""{"type":"setup_start"}"""))
            }
            if (to != null && p?.kind == "answers" && answered.add("$to-${p.int("no")}")) {
                // Ann finds the slot that holds "right", so she is always correct; Bo always takes
                // slot 0, which may or may not be right.
                val pick = if (to == ann) p["a"]!!.jsonArray.indexOfFirst { it.jsonPrimitive.content == "right" } else 0
                t.answer(to, msg("""{"type":"pick","no":${p.int("no")},"pick":$pick}"""))
            }
        }
        // startGameFor reports whether the game was started.
        assertTrue(t.host.startGameFor(fast(BigBrainGame())))
        // Polls in real time, for at most 60 s, until the night records a result.
        val end = System.currentTimeMillis() + 60_000
        while (t.gameState.state.value.recentResult == null && System.currentTimeMillis() < end) delay(50)

        val got = t.payloads(ann)
        // Reveal frames can repeat, so they are deduplicated by question number, which must give
        // exactly questions 1 and 2.
        assertEquals(listOf(1, 2), got.filter { it.kind == "reveal" }.map { it.int("no") }.distinct())
        assertEquals(1, got.count { it.kind == "category" }) // the same pack twice skips the second card
        val reveals = got.filter { it.kind == "reveal" }.distinctBy { it.int("no") }
        // Every one of Ann's reveals matches the right slot and pays between 500 and 1000.
        assertTrue(reveals.all { it.int("yours") == it.int("right") && it.int("points") in 500..1000 })
        val outro = got.single { it.kind == "outro" }
        assertTrue(outro.containsKey("revealMs"))
        val board = outro["board"]!!.jsonArray.associate { it.jsonObject.str("playerId") to it.jsonObject.int("score") }
        // The final board must equal the sum of each player's reveal points, checked for Ann here
        // and for Bo below.
        assertEquals(reveals.sumOf { it.int("points") }, board[ann])
        val boPoints = t.payloads(bo).filter { it.kind == "reveal" }.distinctBy { it.int("no") }.sumOf { it.int("points") }
        assertEquals(boPoints, board[bo])
        val night = t.gameState.state.value
        assertEquals("bigbrain", night.recentResult!!.gameId)
        assertEquals(ann, night.recentResult!!.winner!!.id)
        // Series scores keep only nonzero totals, so a player who scored 0 is absent from the map.
        assertEquals(board.filterValues { it != 0 }, night.seriesScores)
    }

    // ---- rules, step by step on virtual time ----

    private class BrainContext(val table: TableContext, val files: Map<String, String>) : SubgameContext by table {
        /**
         * The first seated player is the host, which is Ann in every rule test.
         */
        override val hostId: String get() = table.seated.first().id
        /**
         * Assets come only from the given map; any path that is not in it reads as null.
         */
        override fun readAsset(path: String): String? = files[path]
    }

    private class Table(val scope: TestScope, val ctx: BrainContext) {
        val game = BigBrainController(ctx)
        val sent get() = ctx.table.sent
        val screen get() = game.screen.value
        suspend fun say(from: String, text: String) = game.onMessage(from, msg(text))
        /**
         * Steps virtual time by 100 ms at most 3_000 times, up to 300 s, then fails with the
         * current screen.
         */
        fun until(cond: () -> Boolean) {
            repeat(3_000) { if (cond()) return; scope.advanceTimeBy(100); scope.runCurrent() }
            throw AssertionError("never got there; screen $screen")
        }
        fun to(id: String) = ctx.table.to(id)
        /**
         * Throws if the phone has never been sent that kind of payload.
         */
        fun last(id: String, type: String) = to(id).last { it.kind == type }
        /** Waits for the answers of question [no] and gives the slot of "right". */
        fun open(no: Int): Int {
            // Question no is open once Ann has been sent its answers; the slot of "right" differs
            // from question to question because of the shuffle.
            until { to("ann").any { it.kind == "answers" && it.int("no") == no } }
            return last("ann", "answers")["a"]!!.jsonArray.indexOfFirst { it.jsonPrimitive.content == "right" }
        }
    }

    /**
     * The controller runs in backgroundScope, so its coroutines are cancelled when the test body
     * ends.
     */
    private fun TestScope.table(players: List<Player>, files: Map<String, String>) =
        Table(this, BrainContext(TableContext(backgroundScope, testScheduler, players), files))

    @Test
    fun theShippedPacksAndEverySpecialKindParseAndTheShortestGameReachesAPackPick() = runTest {
        // Reads the shipped assets from the module's source tree, relative to the working
        // directory.
        val root = File("src/main/assets")
        // Keys are normalised to forward slashes so they match asset paths such as
        // games/bigbrain/packs/general.json on any OS.
        val files = root.resolve("games/bigbrain").walk().filter { it.isFile }
            .associate { it.relativeTo(root).path.replace(File.separatorChar, '/') to it.readBytes().decodeToString() }
        val ctx = BrainContext(TableContext(CoroutineScope(Job()), TestCoroutineScheduler(), seat("Ann")), files)
        val pools = BrainPacks.load(ctx)
        // The shipped pools are exactly general with 16 questions and realfake with 8.
        assertEquals(mapOf("general" to 16, "realfake" to 8), pools.associate { it.pack.id to it.questions.size })
        val special = BrainPacks.loadSpecial(ctx, pools.map { it.pack.id }.toSet())
        // Every special kind in BRAIN_SPECIAL_KINDS is present at least once among the shipped
        // special questions.
        assertEquals(BRAIN_SPECIAL_KINDS.toSet(), special.map { it.kind }.toSet())
        assertEquals(BrainPin(0.5, 0.0), special.single { it.kind == "pin" }.special!!.spot())
        // A photo that isn't there drops its question.
        val noPhotos = BrainContext(ctx.table, files.filterKeys { "/photos/" !in it })
        // With every photo file removed, only 4 special questions load for general, because each
        // question whose photo is missing is dropped.
        assertEquals(4, BrainPacks.loadSpecial(noPhotos, setOf("general")).size)
        // Every pack, the shortest game: dealt whole, and the first standings hand a pack pick to a phone.
        val players = seat("Ann", "Bo")
        val t = table(players, files)
        t.game.onStart(players)
        t.say("ann", """{"type":"setup_set","mode":"all"}""")
        // Picks the smallest entry of BRAIN_LENGTHS, after switching the mode to all packs.
        t.say("ann", """{"type":"setup_set","questions":${BRAIN_LENGTHS.min()}}""")
        // In all-packs mode the setup payload carries no short count.
        assertFalse(t.last("ann", "setup").containsKey("short"))
        t.say("ann", """{"type":"setup_start"}""")
        t.until { t.to("ann").any { it.kind == "pick_pack" } }
        // The pack pick reports the game length as its total.
        assertEquals(BRAIN_LENGTHS.min(), t.last("ann", "pick_pack").int("of"))
    }

    @Test
    fun onlyTheHostChangesTheSetupOneKnobAtATimeAndStarts() = runTest {
        val players = seat("Ann", "Bo")
        val t = table(players, mapOf("games/bigbrain/packs/general.json" to pack("g", 3), "games/bigbrain/packs/history.json" to pack("h", 3)))
        t.game.onStart(players)
        // Lets the setup sends launched by onStart run before they are read.
        runCurrent()
        val first = t.last("ann", "setup")
        assertTrue(first["host"]!!.jsonPrimitive.boolean)
        assertFalse(t.last("bo", "setup")["host"]!!.jsonPrimitive.boolean)
        // Only the first pack, general, starts switched on.
        assertEquals(listOf("general" to true, "history" to false), first["packs"]!!.jsonArray.map { it.jsonObject.str("id") to it.jsonObject["on"]!!.jsonPrimitive.boolean })
        // The short count is the three questions of the one enabled pack.
        assertEquals(3, first.int("short"))
        // Bo is not the host, so his change is ignored.
        t.say("bo", """{"type":"setup_set","pack":{"id":"history","on":true}}""")
        // A message that changes two knobs, or none, is ignored, which leaves the setup equal to
        // the first one.
        t.say("ann", """{"type":"setup_set","mode":"all","questions":20}""")
        t.say("ann", """{"type":"setup_set"}""")
        assertEquals(first, t.last("ann", "setup"))
        t.say("ann", """{"type":"setup_set","pack":{"id":"history","on":true}}""")
        // Turning history on makes short 3 + 3 = 6.
        assertEquals(6, t.last("ann", "setup").int("short"))
        t.say("ann", """{"type":"setup_set","questions":20}""")
        // A host change is broadcast, so Bo's setup shows the new length too.
        assertEquals(20, t.last("bo", "setup").int("questions"))
        t.say("ann", """{"type":"setup_set","pack":{"id":"history","on":false}}""")
        t.say("ann", """{"type":"setup_set","mode":"one"}""")
        // After history is switched off and the mode is set to one, the pack flags are back to
        // general only.
        assertEquals(listOf(true, false), t.last("ann", "setup")["packs"]!!.jsonArray.map { it.jsonObject["on"]!!.jsonPrimitive.boolean })
        // A start from a player who is not the host leaves the game on setup.
        t.say("bo", """{"type":"setup_start"}""")
        assertTrue(t.screen is BrainScreen.Setup)
        t.say("ann", """{"type":"setup_start"}""")
        assertTrue(t.screen is BrainScreen.Category)
        assertEquals("category", t.last("bo", "category").kind)
    }

    @Test
    fun theFirstPickIsFinalPaysLessLaterAndEveryoneInEndsTheQuestion() = runTest {
        val players = seat("Ann", "Bo", "Cy")
        // A single question, so the game ends right after its reveal.
        val t = table(players, mapOf("games/bigbrain/packs/general.json" to pack("g", 1)))
        t.game.onStart(players)
        t.say("ann", """{"type":"setup_start"}""")
        val right = t.open(1)
        // The wrong pick is the next slot, wrapping from 3 to 0.
        val wrong = (right + 1) % 4
        // A pick for a question that is not open is ignored.
        t.say("ann", """{"type":"pick","no":2,"pick":$right}""")
        t.say("ann", """{"type":"pick","no":1,"pick":$right}""")
        // The second pick is ignored because Ann's first pick is final.
        t.say("ann", """{"type":"pick","no":1,"pick":$wrong}""")
        assertEquals(1, t.to("ann").count { it.kind == "locked" })
        // A lock made at once pays the full 1000.
        assertEquals(1000, t.last("ann", "locked").int("points"))
        // The other phones see how many players have locked.
        assertEquals(1, t.last("cy", "count").int("locked"))
        // Bo locks 5 s after the question opened, which pays him 880 below.
        t.scope.advanceTimeBy(5_000); t.scope.runCurrent()
        t.say("bo", """{"type":"pick","no":1,"pick":$right}""")
        t.say("cy", """{"type":"pick","no":1,"pick":$wrong}""")
        // All three locked: the reveal comes at once, long before the 20 s are up.
        assertTrue(t.screen is BrainScreen.Reveal)
        assertEquals(mapOf("ann" to 1000, "bo" to 880, "cy" to 0), (t.screen as BrainScreen.Reveal).gains)
        t.scope.runCurrent()
        // Cy, who locked a wrong slot, is listed as missed.
        assertEquals(listOf("Cy"), t.last("bo", "reveal")["missed"]!!.jsonArray.map { it.jsonPrimitive.content })
        // The result is sent only after the reveal has finished, and the screen then moves on to
        // the handoff.
        t.until { t.ctx.table.result != null }
        val result = t.ctx.table.result!!
        assertEquals("ann", result.winner!!.id)
        assertEquals(listOf("ann" to 1000, "bo" to 880, "cy" to 0), result.leaderboard.map { it.playerId to it.score })
        assertTrue(t.screen is BrainScreen.Handoff)
    }

    @Test
    fun aClosestRoundTakesOnGridGuessesOnceAndPaysByRank() = runTest {
        val players = seat("Ann", "Bo", "Cy")
        // A closest question on 0 to 100 in steps of 5, with answer 35.
        val special = """[{"id":"c1","kind":"closest","pack":"general","q":"how many?","min":0,"max":100,"step":5,"answer":35,"unit":"","hint":"some","fact":"that many."}]"""
        val t = table(players, mapOf("games/bigbrain/packs/general.json" to pack("g", 3), "games/bigbrain/packs/special.json" to special))
        t.game.onStart(players)
        t.say("ann", """{"type":"setup_start"}""")
        // Slot 3 of the four dealt is the special round; the first two run out their clocks.
        t.until { t.to("ann").any { it.kind == "closest_open" } }
        // Only question 3, the special one, gets a round announcement.
        assertEquals(listOf(3), t.to("ann").filter { it.kind == "round" }.map { it.int("no") }.distinct())
        val open = t.last("ann", "closest_open")
        assertEquals(3, open.int("no"))
        // Before Ann guesses, the opening has no value for her.
        assertEquals(JsonNull, open["yours"])
        // 33 is off the step-5 grid, "35" is a string rather than a number, and round 2 is not
        // open, so none of these three guesses locks.
        t.say("ann", """{"type":"guess","no":3,"value":33}""")
        t.say("ann", """{"type":"guess","no":3,"value":"35"}""")
        t.say("ann", """{"type":"guess","no":2,"value":35}""")
        assertFalse(t.to("ann").any { it.kind == "locked" })
        t.say("ann", """{"type":"guess","no":3,"value":35}""")
        // A second guess after a lock is ignored, so 35 stands.
        t.say("ann", """{"type":"guess","no":3,"value":40}""")
        assertEquals(35, t.last("ann", "locked").int("value"))
        assertEquals(1, t.to("ann").count { it.kind == "locked" })
        t.say("bo", """{"type":"guess","no":3,"value":40}""")
        t.say("cy", """{"type":"guess","no":3,"value":100}""")
        // Everyone answered: settled at once. Exact 1000 + 500, second 600, third 300.
        val state = (t.screen as BrainScreen.Special).state
        assertEquals("reveal", state.phase)
        // Bo's 40 is 5 away and ranks second; Cy's 100 ranks third.
        assertEquals(mapOf("ann" to 1500, "bo" to 600, "cy" to 300), state.gains)
        t.scope.runCurrent()
        val reveal = t.last("bo", "reveal")
        assertEquals(35, reveal.int("answer"))
        // Each phone's reveal carries its own guess and points next to the answer.
        assertEquals(40, reveal.int("guess"))
        assertEquals(600, reveal.int("points"))
    }

    @Test
    fun theFinalWagerTakesOneBetInRangeAndWinsOrLosesIt() = runTest {
        val players = seat("Ann", "Bo")
        // Five questions, so the final wager comes before question 5.
        val t = table(players, mapOf("games/bigbrain/packs/general.json" to pack("g", 5)))
        t.game.onStart(players)
        t.say("ann", """{"type":"setup_start"}""")
        // Ann takes question 1 at once (1000); then nobody answers until the wager before question 5.
        t.say("ann", """{"type":"pick","no":1,"pick":${t.open(1)}}""")
        t.until { t.screen is BrainScreen.Wager }
        val wager = t.last("ann", "wager")
        assertEquals(5, wager.int("no"))
        // Ann's cap equals her 1000 score; Bo, with no points, still gets a cap of 500.
        assertEquals(1000, wager.int("max"))
        assertEquals(500, t.last("bo", "wager").int("max"))
        // 1010 is over the cap and 15 is refused, as is a bet for question 4, so none of these
        // sends a lock.
        t.say("ann", """{"type":"wager_set","no":5,"bet":1010}""")
        t.say("ann", """{"type":"wager_set","no":5,"bet":15}""")
        t.say("ann", """{"type":"wager_set","no":4,"bet":300}""")
        assertFalse(t.to("ann").any { it.kind == "wager_locked" })
        t.say("ann", """{"type":"wager_set","no":5,"bet":300}""")
        // A later bet of 0 is ignored; the first valid bet of 300 stays.
        t.say("ann", """{"type":"wager_set","no":5,"bet":0}""")
        assertEquals(300, t.last("ann", "wager_locked").int("bet"))
        t.say("bo", """{"type":"wager_set","no":5,"bet":500}""")
        // Both bet: the last question opens; Ann is wrong and loses her bet, Bo is right but
        // his bet is what he wins, whatever the clock says.
        val right = t.open(5)
        t.say("ann", """{"type":"pick","no":5,"pick":${(right + 1) % 4}}""")
        // Bo's right pick comes 9 s in, yet he still wins exactly his bet.
        t.scope.advanceTimeBy(9_000); t.scope.runCurrent()
        t.say("bo", """{"type":"pick","no":5,"pick":$right}""")
        assertEquals(mapOf("ann" to -300, "bo" to 500), (t.screen as BrainScreen.Reveal).gains)
        // The totals apply the wager: Ann has 1000 − 300 = 700, and Bo has 0 + 500.
        assertEquals(mapOf("ann" to 700, "bo" to 500), t.game.scores())
    }
}
