/*
 * Runs a two-player lolbrick match end to end through SubgameHost and a real GameState, with real
 * time under runBlocking. Outgoing wire messages are decoded, and each game payload is kept as a
 * raw JsonObject per phone, so checks read fields by name. The await helper polls that list for a
 * matching message. The test locks both picks, waits for the countdown and play, and has Ann
 * hard-drop until her well tops out. It then checks both end statuses and waits for the series
 * scores and winner to land in GameState.
 */
package com.solvetix.tv.games.lolbrick

import com.solvetix.tv.game.SubgameHost
import com.solvetix.tv.net.WireMessage
import com.solvetix.tv.state.GameState
import com.solvetix.tv.state.Player
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A whole two-phone match, through the real SubgameHost as LobbyServer joins it. */
@RunWith(RobolectricTestRunner::class)
class LolbrickHostTest {
    /**
     * "type" names the kind of each wire message; unknown keys are skipped, and defaults are
     * written out.
     */
    private val json = Json { classDiscriminator = "type"; ignoreUnknownKeys = true; encodeDefaults = true }
    /**
     * Payloads stay as raw JSON objects, so status fields are read by key instead of through a
     * typed class.
     */
    private val phones = ConcurrentHashMap<String, MutableList<JsonObject>>()

    /**
     * Throws if the key is missing, which fails the test at that point.
     */
    private fun JsonObject.str(k: String) = this[k]!!.jsonPrimitive.content

    /**
     * Checks the phone's list every 20 ms, 50 times per second, for the given number of seconds.
     * It returns the first matching message ever received, even an old one. On timeout, the error
     * shows the last three messages.
     */
    private suspend fun await(p: Player, seconds: Int = 10, test: (JsonObject) -> Boolean): JsonObject {
        repeat(seconds * 50) {
            phones[p.id]?.firstOrNull(test)?.let { return it }
            delay(20)
        }
        throw AssertionError("${p.name} got no such message: ${phones[p.id]?.takeLast(3)}")
    }

    @Test
    fun twoPhonesPlayAMatchAndThePlacesReachTheNight() = runBlocking {
        val state = GameState()
        val ann = state.addPlayer("ann")!!
        val bob = state.addPlayer("bob")!!
        val host = SubgameHost(
            state,
            { json.encodeToString(WireMessage.serializer(), it) },
            { id, text ->
                val m = json.decodeFromString(WireMessage.serializer(), text) as? WireMessage.GameMessage ?: return@SubgameHost
                phones.computeIfAbsent(id) { CopyOnWriteArrayList() } += m.payload.jsonObject
            },
            { },
        )
        assertTrue(host.startGame("lolbrick"))
        val runId = host.currentRunId()!!
        suspend fun send(p: Player, payload: String) =
            host.routeIncoming(p.id, WireMessage.GameMessage("lolbrick", runId, json.parseToJsonElement(payload)))

        val pick = await(ann) { it.str("type") == "st" && it.str("ph") == "pick" }
        // Ann joined first, so she sits in seat 0, and the cast lists players in join order.
        assertEquals(0, pick["seat"]!!.jsonPrimitive.int)
        assertEquals(listOf("ann", "bob"), (pick["cast"] as JsonArray).map { it.jsonObject.str("name") })
        send(ann, """{"type":"pick","f":2,"lock":true}""")
        send(bob, """{"type":"pick","f":1,"lock":true}""")
        // Both phones are locked, so the match moves on to the countdown.
        await(bob) { it.str("type") == "st" && it.str("ph") == "count" }
        val play = await(ann) { it.str("type") == "st" && it.str("ph") == "play" }
        // Ann's play status keeps the fighter index 2 she locked.
        assertEquals(2, play["f"]!!.jsonPrimitive.int)
        // The play status carries a stash of three entries.
        assertEquals(3, (play["stash"] as JsonArray).size)

        // Ann slams every brick down until her well tops out; Bob's bricks only fall.
        while (phones[ann.id]!!.none { it.str("type") == "st" && it.str("ph") == "end" }) {
            send(ann, """{"type":"in","k":"d"}""")
            delay(15)
        }
        val annEnd = await(ann) { it.str("type") == "st" && it.str("ph") == "end" }
        val bobEnd = await(bob) { it.str("type") == "st" && it.str("ph") == "end" }
        assertFalse(annEnd["alive"]!!.jsonPrimitive.boolean)
        // Ann topped out first of two, so she places second.
        assertEquals(2, annEnd["place"]!!.jsonPrimitive.int)
        // Bob's bricks only fall on their own, yet he outlasts Ann and is marked as the winner.
        assertTrue(bobEnd["won"]!!.jsonPrimitive.boolean)

        // After the 12 s end screen the places reach the night's series scores: 5 for first, 3 for second.
        var waited = 0
        // Waits up to 1000 polls at 20 ms, about 20 s, which covers the 12 s end screen.
        while (state.state.value.seriesScores.isEmpty() && waited++ < 1000) delay(20)
        assertEquals(mapOf(bob.id to 5, ann.id to 3), state.state.value.seriesScores)
        assertEquals(bob, state.state.value.recentResult!!.winner)
    }
}
