package com.solvetix.tv.game

import com.solvetix.tv.state.Player
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonElement
import java.util.WeakHashMap
import kotlin.random.Random

/**
 * Services passed to every [SubgameController]. Controllers never touch transport internals
 * directly — they only see this surface area.
 */
interface SubgameContext {
    /** The party's players. */
    val players: StateFlow<List<Player>>

    /** True iff the session was opened with the "Drinking" rule. */
    val drinking: Boolean

    /**
     * True iff the session was opened with the "After dark" rule: games may supply spicier
     * content. Independent of [drinking] — either, both, or neither.
     */
    val afterDark: Boolean

    /** Has the subgame already been ended? */
    val over: Boolean get() = false

    /** The party host's player id, or null when there is none. */
    val hostId: String? get() = null

    /** The round count picked for this game, or null when none was picked. */
    val rounds: Int? get() = null

    /** Wall-clock "now" in epoch ms. */
    fun nowMillis(): Long = System.currentTimeMillis()

    /** Read a bundled text asset. Null when it isn't available. */
    fun readAsset(path: String): String? = null

    /** Push a JSON payload to a single phone. */
    suspend fun sendTo(playerId: String, payload: JsonElement)

    /** Broadcast a JSON payload to every attached phone. */
    suspend fun broadcast(payload: JsonElement)

    /** Signal the subgame is over. */
    suspend fun endGame(result: GameResult)

    /** Scope tied to the subgame's lifetime. */
    val scope: CoroutineScope

    /** Suspend for [ms] milliseconds. */
    suspend fun pause(ms: Long) { delay(ms) }

    /** The games played tonight so far. Empty by default. */
    val tonight: List<GameResult> get() = emptyList()

    /** On-device champions for this game. */
    fun houseRecord(key: String): HouseRecord?
    fun offerHouseRecord(key: String, name: String, score: Int, display: String): Boolean

    /** Draw [count] items from [pool] using a per-context content deck, preferring unused ones. */
    fun <T : Any> drawFreshContent(
        pool: List<T>,
        count: Int,
        rng: Random,
        key: (T) -> String,
    ): List<T> = defaultContentDeck(this).drawFresh(
        nightKey = "context",
        bucket = "content",
        pool = pool,
        max = count,
        rng = rng,
        key = key,
    )

    /** The items of [pool] not yet drawn from this context's content deck. */
    fun <T : Any> unusedContent(pool: List<T>, key: (T) -> String): List<T> = defaultContentDeck(this).unused(
        nightKey = "context",
        bucket = "content",
        pool = pool,
        key = key,
    )

    /** Draw [count] items from [pool]. */
    fun <T : Any> drawContent(pool: List<T>, count: Int, rng: Random, key: (T) -> String): List<T>

    /** Draw up to [max] entries of the custom content of the given [kind]. */
    fun drawCustom(kind: String, max: Int, rng: Random): List<String>
}

/**
 * Default content decks keyed weakly by context, so a deck is kept only while its context is still
 * reachable and is dropped with it. Keys match by the context's equals and hashCode.
 */
private val defaultContentDecks = WeakHashMap<SubgameContext, ContentDeck>()

/**
 * WeakHashMap is not thread-safe, and contexts may draw from several coroutine threads. The lock
 * makes lookup and creation one step, so a context never gets two decks.
 */
private fun defaultContentDeck(context: SubgameContext) = synchronized(defaultContentDecks) {
    // The first call for a context creates an empty deck, and later calls return that same one.
    // Since the default methods always pass "context" and "content", all of a context's draws
    // share one record of used items.
    defaultContentDecks.getOrPut(context) { ContentDeck() }
}
