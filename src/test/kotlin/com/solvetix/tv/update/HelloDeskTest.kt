/*
 * The first test lets the desk post a real hello, captured in posts, and checks both what the post
 * carried and that the reply changed nothing; the handler echoes the posted id, nonce and batch
 * plus a hash of the body, so those fields match the request. The other two call heard directly,
 * then step the popup through onScreen, answered, unanswered and resumed. The HelloBook over
 * MemoryNotes keeps what the desk records between calls, and nextBody reads it back as the next
 * hello would carry it.
 */
package com.solvetix.tv.update

import android.app.Application
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * HelloDesk against a JDK HttpServer on 127.0.0.1 that answers like the back end but cannot sign.
 * What a checked reply does is tried by handing the desk an answer as [readAnswer] passes it.
 */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class HelloDeskTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val book = HelloBook(MemoryNotes())
    /**
     * Filled from the server's handler thread and read on the test thread, hence a thread-safe
     * list.
     */
    private val posts = CopyOnWriteArrayList<String>()
    private lateinit var server: HttpServer
    /**
     * Its id and title are spliced into the reply JSON without escaping, so they must hold no
     * quote or backslash.
     */
    private val motd = Motd("0123456789ab", "quiz night", "at eight")

    @Before
    fun setUp() {
        // Anything dispatched to Dispatchers.Main runs at once on the calling thread; tearDown
        // resets Main.
        Dispatchers.setMain(Dispatchers.Unconfined)
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/api/hello") { ex ->
                val text = ex.requestBody.readBytes().decodeToString()
                posts += text
                val sent = helloJson.decodeFromString(HelloBody.serializer(), text)
                // All a real answer holds, with a signature made by no key.
                val payload = """{"for":"${sent.id}","day":"${utcDay()}","n":"${sent.nonce}","h":"${bodyHash(text)}",""" +
                    """"b":"${sent.batch}","off":["acro"],"hold":true,"motd":{"id":"${motd.id}","title":"${motd.title}"}}"""
                val reply = helloJson.encodeToString(Envelope.serializer(), Envelope(payload, "MEUCIQD" + "A".repeat(89)))
                    .toByteArray()
                ex.sendResponseHeaders(200, reply.size.toLong())
                ex.responseBody.write(reply)
                ex.close()
            }
            start()
        }
        System.setProperty(HELLO_URL_PROPERTY, "http://127.0.0.1:${server.address.port}/api/hello")
    }

    @After
    fun tearDown() {
        scope.cancel()
        server.stop(0)
        System.clearProperty(HELLO_URL_PROPERTY)
        Dispatchers.resetMain()
    }

    /**
     * Builds a fresh body from the book with fixed arguments and decodes it, to see what the desk
     * left for the next hello.
     */
    private fun nextBody() = helloJson.decodeFromString(HelloBody.serializer(), book.body("id", 1, "0011223344556677", "other", 35, false).text)

    @Test
    fun theHelloCarriesTheNightAndItsUnsignedReplyIsRefused() {
        val desk = HelloDesk(app, scope, book)
        val before = Thread.getDefaultUncaughtExceptionHandler()
        // A no-op goes in first, so a handler the desk installs over it has nothing harmful to
        // hand on to; finally restores the runner's own.
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
        try {
            desk.watchForCrashes()
            // The installed handler is called directly rather than by throwing, so no thread dies;
            // the report lists the chain outermost first, joined by " < ".
            Thread.getDefaultUncaughtExceptionHandler()!!
                .uncaughtException(Thread.currentThread(), IllegalStateException("boom", ArithmeticException()))
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
        desk.played("acro", 4)
        assertTrue(desk.said("more rounds, please"))

        runBlocking { desk.askNow() }

        val sent = helloJson.decodeFromString(HelloBody.serializer(), posts.single())
        assertEquals(listOf(Play("acro", 4, desk.today())), sent.plays)
        assertEquals(listOf("more rounds, please"), sent.feedback?.map { it.text })
        assertEquals("java.lang.IllegalStateException < java.lang.ArithmeticException", sent.crashes?.single()?.what)
        // Refused: none of what it says is applied, and the batch waits to go again.
        assertNull(desk.popup.value)
        assertEquals(emptySet<String>(), desk.off.value)
        assertFalse(desk.hold)
        // The batch that was not taken keeps its id, so the next body carries the same one again.
        assertEquals(sent.batch, nextBody().batch)
    }

    @Test
    fun aCheckedReplyShowsItsPopupAndAppliesItsSwitches() {
        val desk = HelloDesk(app, scope, book)
        desk.said("hello")
        val out = book.body("id", 1, "0011223344556677", "other", 35, false)
        // took names the batch the answer acknowledges; heard returns true for it, and book.more
        // then reads false.
        val took = runBlocking { desk.heard(HelloAnswer(motd, null, setOf("acro"), hold = true, took = out.batch), out.batch) }
        assertTrue(took)
        assertFalse("the batch was delivered", book.more)
        assertEquals(Popup.Message(motd), desk.popup.value)
        assertTrue(desk.hold)

        // onScreen marks the popup shown, which the next body reports in shown; answered(ok =
        // true) clears it and puts it in ok.
        desk.onScreen()
        desk.answered(ok = true)
        assertNull(desk.popup.value)
        runBlocking { desk.resumed() }
        assertNull("an answered message is not shown again today", desk.popup.value)
        assertEquals(setOf("acro"), desk.off.value)
        val next = nextBody()
        assertEquals(listOf(motd.id), next.shown)
        assertEquals(listOf(motd.id), next.ok)
    }

    @Test
    fun aTimedOutPopupComesBackButBackAnswersNo() {
        val desk = HelloDesk(app, scope, book)
        runBlocking { desk.heard(HelloAnswer(motd, null, emptySet(), hold = false), null) }
        // unanswered hides the popup without settling it, so resumed shows it again; answered(ok =
        // false) settles it with no entry in ok.
        desk.unanswered()
        assertNull(desk.popup.value)
        runBlocking { desk.resumed() }
        assertEquals(Popup.Message(motd), desk.popup.value)

        desk.answered(ok = false)
        runBlocking { desk.resumed() }
        assertNull(desk.popup.value)
        assertNull(nextBody().ok)
    }
}
