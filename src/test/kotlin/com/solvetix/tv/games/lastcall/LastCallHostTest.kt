/*
 * Plays a full five-card Last Call game through SubgameHost, with three players added to a real
 * GameState and real delays under runBlocking. The host's send callback decodes each outgoing
 * WireMessage, keeps only game messages, and stores their payloads per phone. Each phone runs a
 * loop that answers its newest open card once with its first option. After GameState records a
 * recent result, the test checks card numbering, the final cheers card and the per-phone results.
 * It also checks that the outro board, the running totals and the series scores agree.
 */
package com.solvetix.tv.games.lastcall

import com.solvetix.tv.game.SubgameHost
import com.solvetix.tv.net.WireMessage
import com.solvetix.tv.state.GameState
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A whole game of five cards with three phones, through the real SubgameHost as LobbyServer joins it. */
@RunWith(RobolectricTestRunner::class)
class LastCallHostTest {
    /**
     * The same settings decode what the host sends and parse the hand-written pick; "type" is the
     * field that names each message's kind.
     */
    private val json = Json { classDiscriminator = "type"; ignoreUnknownKeys = true; encodeDefaults = true }
    /**
     * Concurrent collections let the host's callback add payloads while the answering loops read
     * them.
     */
    private val phones = ConcurrentHashMap<String, MutableList<LcPayload>>()

    @Test
    fun threePhonesPlayFiveCardsAndTheTabReachesTheNight() = runBlocking {
        val state = GameState()
        // addPlayer gives a nullable player, and !! fails the test if any name is refused.
        val players = listOf("ann", "bob", "cy").map { state.addPlayer(it)!! }
        val host = SubgameHost(
            state,
            { json.encodeToString(WireMessage.serializer(), it) },
            { id, text ->
                val m = json.decodeFromString(WireMessage.serializer(), text) as? WireMessage.GameMessage ?: return@SubgameHost
                phones.computeIfAbsent(id) { CopyOnWriteArrayList() } += json.decodeFromJsonElement(LcPayload.serializer(), m.payload)
            },
            { },
        )
        assertTrue(host.startGame("lastcall"))
        // Incoming game messages must carry the current run id, so it is read once here.
        val runId = host.currentRunId()!!

        // Each phone answers every open card with its first option (thumbs: once it says go).
        val answering = players.map { p ->
            launch {
                val answered = HashSet<Int>()
                while (true) {
                    // Only the newest card is considered. Cards already answered, closed, or
                    // without options are skipped, and so is a thumbs card before it says go.
                    val card = phones[p.id].orEmpty().filterIsInstance<LcPayload.Card>().lastOrNull()
                    if (card != null && card.cardNo !in answered && !card.closed && card.options.isNotEmpty() &&
                        (card.kind != "thumbs" || card.go)
                    ) {
                        answered += card.cardNo
                        // Builds the pick by hand as the phone's JSON, using the card's number and
                        // its first option's id.
                        val pick = """{"type":"pick","cardNo":${card.cardNo},"choice":"${card.options.first().id}"}"""
                        host.routeIncoming(p.id, WireMessage.GameMessage("lastcall", runId, json.parseToJsonElement(pick)))
                    }
                    delay(50)
                }
            }
        }
        var waited = 0
        // Polls up to 1800 times at 100 ms, about three minutes, for the game's result. The
        // answering loops are then cancelled, since they never end by themselves.
        while (state.state.value.recentResult == null && waited++ < 1800) delay(100)
        answering.forEach { it.cancel() }

        val ann = phones[players[0].id].orEmpty()
        // The same card can reach a phone more than once, for example when it is closed, so number
        // and kind pairs are made distinct before counting to five.
        val cards = ann.filterIsInstance<LcPayload.Card>().map { it.cardNo to it.kind }.distinct()
        assertEquals((1..5).toList(), cards.map { it.first })
        assertEquals("cheers", cards.last().second)
        assertEquals(5, ann.filterIsInstance<LcPayload.Result>().size)

        // The outro's tab, each phone's running total and the night's series scores agree.
        val board = ann.filterIsInstance<LcPayload.Outro>().single().board
        assertEquals(players.map { it.id }.toSet(), board.map { it.playerId }.toSet())
        for (p in players) {
            // Each player's last Result carries a running total that must match their sips on the
            // board.
            assertEquals(board.first { it.playerId == p.id }.sips, phones[p.id]!!.filterIsInstance<LcPayload.Result>().last().total)
        }
        // Only non-zero scores appear in the night's series scores, so zero entries are dropped
        // before comparing.
        assertEquals(board.filter { it.score != 0 }.associate { it.playerId to it.score }, state.state.value.seriesScores)
        assertEquals("lastcall", state.state.value.recentResult!!.gameId)
    }
}
