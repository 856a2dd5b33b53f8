package com.solvetix.tv.update

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Base URL of the hello service. */
internal const val HELLO_BASE_URL = "https://updates.example/"

/** A Java system property naming a whole hello address (e.g. a stand-in on this machine), used as given. */
internal const val HELLO_URL_PROPERTY = "solvetix.helloUrl"

/**
 * Says hello to the back end, keeps the switches it answers with, and holds the popup this
 * channel shows. [ask] and [resumed] start an exchange; [onScreen], [answered] and [unanswered]
 * report what the screen did with [popup].
 */
class HelloDesk(
    private val app: Context,
    private val scope: CoroutineScope,
    private val book: HelloBook = sharedBook(app),
) {
    private val key = runCatching { helloKey() }.getOrNull()
    private val busy = AtomicBoolean(false)
    private val notes = PrefsNotes(app, "solvetix_install")

    // When the last exchange started, so resumed() can tell whether it is stale.
    @Volatile
    private var lastAsk = 0L

    // Whether the spare id has been written to the notes during this process.
    @Volatile
    private var spareKept = false

    // Decides which popup this channel shows, and when.
    internal val policy =
        PopupPolicy(
            book,
            ::versionCode,
            ::updated,
            ::today,
            SystemClock::elapsedRealtime,
        )

    /** What this channel is asking the person right now. */
    internal val shown = MutableStateFlow<Popup?>(null)
    val popup: StateFlow<Popup?> = shown.asStateFlow()

    /** The switches the back end told this install to turn off. */
    private val hidden = MutableStateFlow(book.off)
    val off: StateFlow<Set<String>> = hidden.asStateFlow()

    /** Runs after the switches have been read again. */
    @Volatile
    var onSwitches: () -> Unit = {}

    init {
        // Reads the switches again every half hour.
        scope.launch {
            // Runs until the scope is cancelled; the first read comes after one full interval.
            while (true) {
                delay(SWITCH_LOOK_MS)
                hidden.value = book.off
                onSwitches()
            }
        }
    }

    val hold: Boolean
        get() = book.hold

    /** Records uncaught crashes in the book, then passes them on to the earlier handler. */
    fun watchForCrashes() {
        val earlier = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, problem ->
            runCatching { book.crashed(problem, versionCode(), today()) }
            earlier?.uncaughtException(thread, problem)
        }
    }

    companion object {
        /**
         * 30 × 60 × 1000 = 1,800,000 ms.
         */
        private const val SWITCH_LOOK_MS = 30 * 60 * 1000L

        /** Time budget for all the calls of one send(). */
        private const val EXCHANGE_MS = 25_000L
        private const val MAX_HELLO_BYTES = 8 * 1024
        private const val MAX_BODY_BYTES = 16 * 1024
        private const val HELLOS_A_GO = 4

        /** One book shared by every desk in the process. */
        @Volatile
        private var theBook: HelloBook? = null

        /**
         * Double-checked locking on the volatile field, so only one book is ever built.
         */
        fun sharedBook(context: Context): HelloBook =
            theBook
                ?: synchronized(this) {
                    theBook
                        ?: HelloBook(PrefsNotes(context.applicationContext))
                            .also { theBook = it }
                }

        // One daemon thread that cuts connections off at their deadline.
        private val watchdog: ScheduledExecutorService =
            Executors.newSingleThreadScheduledExecutor { runnable ->
                Thread(runnable, "hello-deadline").apply { isDaemon = true }
            }
    }

    /** Starts an exchange on the desk's scope. */
    fun ask() {
        scope.launch { askNow() }
    }

    /**
     * Says hello up to [HELLOS_A_GO] times, applying each answer. Does nothing without a key or
     * while another exchange is running.
     */
    suspend fun askNow() {
        // The flag is claimed before the try, so a call that finds an exchange running returns
        // without clearing a flag it does not own.
        if (key == null || !busy.compareAndSet(false, true)) return
        // Marks the start, not the end, so a long exchange counts from when it began.
        lastAsk = SystemClock.elapsedRealtime()

        try {
            withContext(Dispatchers.IO) {
                val install = install() ?: return@withContext

                // Goes around again only while the back end wants more and took the batch sent.
                repeat(HELLOS_A_GO) {
                    // A fresh nonce for each hello; the answer is read against this nonce and this
                    // body.
                    val nonce = newNonce()
                    val sent = book.body(install, versionCode(), nonce, kind(), Build.VERSION.SDK_INT, updated())
                    val raw = send(sent.text) ?: return@withContext
                    val answer = readAnswer(raw, key, install, nonce, sent.text, utcDay()) ?: return@withContext
                    val delivered = heard(answer, sent.batch)
                    // Stops once the back end wants no more, or when a batch went out but was not
                    // taken.
                    if (!book.more || (sent.batch != null && !delivered)) return@withContext
                }
            }
        } finally {
            // Runs on failure or cancellation too, so the switches are always refreshed and the
            // flag released.
            busy.set(false)
            hidden.value = book.off
            onSwitches()
        }
    }

    /** Applies an answer that passed [readAnswer]. True when it took the [batch] that was sent. */
    internal suspend fun heard(answer: HelloAnswer, batch: String?): Boolean {
        // Only a batch the back end reports as taken counts as delivered.
        val delivered = batch != null && answer.took == batch
        if (delivered) book.delivered(batch)
        book.switches(answer.off, answer.hold)

        // The policy and the popup are then updated on the main thread.
        withContext(Dispatchers.Main) { shown.value = policy.heard(answer) }
        return delivered
    }

    /**
     * Called from a screen's onResume. Refreshes the popup and switches, and asks again when the
     * last exchange started at least [maxAgeMs] ago.
     */
    suspend fun resumed(maxAgeMs: Long = SWITCH_LOOK_MS) {
        shown.value = policy.resumed()
        hidden.value = book.off
        // A zero lastAsk means no exchange has started in this process, so resuming never starts
        // the first one.
        if (lastAsk != 0L && SystemClock.elapsedRealtime() - lastAsk >= maxAgeMs) askNow()
    }

    /** The popup came on screen. */
    fun onScreen() {
        policy.onScreen()
    }

    /** A popup's button was used. */
    fun answered(ok: Boolean) {
        shown.value = policy.answered(ok)
    }

    /** The popup went away without a button being pressed. */
    fun unanswered() {
        shown.value = policy.unanswered()
    }

    /** Records a game that was played. */
    fun played(
        game: String,
        players: Int,
    ) = book.played(game, players, today())

    /** Records a text that was said. */
    fun said(text: String) = book.said(text, today())

    /**
     * A new formatter on each call, as SimpleDateFormat is not thread-safe; the date is in the
     * device's time zone.
     */
    internal fun today(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    /**
     * The install id, built from the Android id and a spare id kept in the notes. Null when the
     * spare id can't be stored.
     */
    private fun install(): String? {
        val spare = notes.get("spare") ?: UUID.randomUUID().toString()
        if (!spareKept) {
            // Each process writes the spare id once, even one read back from the notes; when that
            // write fails no id is sent that might not survive a restart.
            if (!notes.put("spare", spare, true)) return null
            spareKept = true
        }

        val androidId = runCatching { Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID) }.getOrNull()
        return installId(androidId, spare, Build.VERSION.SDK_INT)
    }

    // Read afresh on every access; null when the package manager fails.
    private val info
        get() = runCatching { app.packageManager.getPackageInfo(app.packageName, 0) }.getOrNull()

    internal fun versionCode(): Long {
        // Version 0 when the package info can't be read.
        val i = info ?: return 0

        // longVersionCode exists from API 28 (P) on.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) i.longVersionCode
        else @Suppress("DEPRECATION") i.versionCode.toLong()
    }

    // True when the app has been updated since it was first installed.
    internal fun updated(): Boolean = info?.let { it.lastUpdateTime > it.firstInstallTime } ?: false

    private fun kind(): String =
        when {
            // Checked before leanback, so an Amazon device with leanback is still "fire".
            Build.MANUFACTURER.equals("Amazon", true) -> "fire"
            app.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) -> "google"
            else -> "other"
        }

    /**
     * Posts the hello, over HTTPS when the address is plain HTTP; a [HELLO_URL_PROPERTY] address is
     * used as given. All calls share one [EXCHANGE_MS] deadline. Returns null on any failure.
     */
    private fun send(body: String): String? {
        val until = SystemClock.elapsedRealtime() + EXCHANGE_MS
        val primary = "http://updates.example/api/hello"
        val secure = primary.startsWith("http://")
        val address = System.getProperty(HELLO_URL_PROPERTY)
            ?: if (secure) "https://" + primary.removePrefix("http://") else primary
        val firstAttempt: Result<String?> = runCatching { post(address, body, until) }

        return firstAttempt.getOrNull()
    }

    /**
     * One POST that must finish by [until]. A watchdog disconnects the connection at the
     * deadline. Returns the body of a 200 answer of at most [MAX_HELLO_BYTES], or null.
     */
    private fun post(
        address: String,
        body: String,
        until: Long,
    ): String? {
        val payload = body.toByteArray()
        val remaining = until - SystemClock.elapsedRealtime()
        // Bodies over 16 KiB are refused, and no connection starts with under a second left.
        if (payload.size > MAX_BODY_BYTES || remaining < 1_000L) return null

        val con = URL(address).openConnection() as HttpURLConnection
        // Both timeouts are capped by the time left, e.g. with 5,000 ms remaining both become
        // 5,000.
        con.connectTimeout = minOf(8_000L, remaining).toInt()
        con.readTimeout = minOf(10_000L, remaining).toInt()
        // Redirects are not followed, so a 3xx answer gives null below.
        con.instanceFollowRedirects = false
        con.useCaches = false
        con.requestMethod = "POST"
        con.doOutput = true
        con.setFixedLengthStreamingMode(payload.size)
        con.setRequestProperty("Content-Type", "application/json")
        con.setRequestProperty("User-Agent", "solvetix-tv")

        // A read timeout applies per read, so a slow trickle could outlast the deadline;
        // disconnecting at the deadline unblocks any stuck read or write.
        val killer = watchdog.schedule({ runCatching { con.disconnect() } }, remaining, TimeUnit.MILLISECONDS)
        return try {
            con.outputStream.use { it.write(payload) }
            if (con.responseCode != 200) return null
            // Reads one byte past the cap, so an oversized answer shows itself.
            con.inputStream.use { stream ->
                val buffer = ByteArray(MAX_HELLO_BYTES + 1)
                var filled = 0
                while (filled < buffer.size) {
                    // Checked between reads too, so steady small reads can't run past the
                    // deadline.
                    if (SystemClock.elapsedRealtime() >= until) return null
                    val read = stream.read(buffer, filled, buffer.size - filled)
                    if (read < 0) break
                    filled += read
                }
                // Only an answer longer than 8,192 bytes can fill the extra byte.
                if (filled > MAX_HELLO_BYTES) return null
                String(buffer, 0, filled)
            }
        } finally {
            // The watchdog is cancelled before disconnecting, whichever way the call ends.
            killer.cancel(false)
            con.disconnect()
        }
    }
}
