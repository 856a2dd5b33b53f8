package com.solvetix.tv.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import com.solvetix.tv.game.UpdateControl
import com.solvetix.tv.game.UpdateStatus
import com.solvetix.tv.state.GameState
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Self-updates: fetch the manifests from [UPDATE_BASE_URLS], download the newest wanted
 * build, verify size, SHA-256, package name, version and signers, then hand the APK to the
 * system package installer.
 *
 * The status line shown by the admin menu lives in [shared].
 */
class Updater(
    context: Context,
    private val scope: CoroutineScope,
    private val gameState: GameState,
    private val roomIsEmpty: () -> Boolean,
) : UpdateControl {

    private val app = context.applicationContext
    private val prefs = app.getSharedPreferences("updates", Context.MODE_PRIVATE)
    // One check or install at a time.
    private val busy = AtomicBoolean(false)

    /** When this says yes, nothing is downloaded or installed. */
    @Volatile
    var onHold: () -> Boolean = { false }

    /** A verified download, held until the room is empty (or the admin taps). */
    @Volatile
    private var ready: File? = null

    @Volatile
    private var readyName = ""

    @Volatile
    private var readyCode = 0

    /** The ready file we already tried to install by ourselves; it isn't tried again. */
    @Volatile
    private var autoTried: File? = null

    @Volatile
    private var lastLook = SystemClock.elapsedRealtime()

    init {
        // Clear downloads left over from an earlier run.
        scope.launch(Dispatchers.IO) {
            runCatching { File(app.cacheDir, "update").listFiles()?.forEach { it.delete() } }
        }
    }

    /**
     * Backed by the companion flow, so every instance shows the same line.
     */
    override val status: StateFlow<UpdateStatus> = shared.asStateFlow()

    /** The admin menu's auto-install switch, kept in the prefs file. */
    var auto: Boolean
        get() = prefs.getBoolean(KEY_AUTO, true)
        set(value) {
            prefs.edit().putBoolean(KEY_AUTO, value).apply()
        }

    /** The installed version name, or empty if unknown. */
    val installedName: String
        get() = runCatching { info(app.packageName)?.versionName }.getOrNull().orEmpty()

    // ---- triggers ----

    /** The admin menu's check: always reports, even when up to date. */
    override fun check() {
        scope.launch(Dispatchers.IO) { look(byItself = false) }
    }

    /** A background check that only speaks up when it has something to show. */
    fun checkQuietly() {
        scope.launch(Dispatchers.IO) { look(byItself = true) }
    }

    /** Checks quietly if the last check is older than [maxAgeMs]. */
    fun checkIfStale(maxAgeMs: Long = 30 * 60_000L) {
        // elapsedRealtime ignores clock changes. lastLook starts at construction, so the first
        // stale check comes maxAgeMs after startup.
        if (SystemClock.elapsedRealtime() - lastLook >= maxAgeMs) checkQuietly()
    }

    /** Called when the lobby empties: installs a waiting file once, if auto-install is on. */
    fun installIfWaiting() {
        val file = ready ?: return
        // Files compare by path, so the same download is attempted only once automatically.
        if (!auto || !roomIsEmpty() || autoTried == file || onHold()) return
        if (!allowed()) return // no install permission: the status line says so.
        // autoTried is cleared again if no session starts. A failed start is tried again the next
        // time the lobby empties.
        if (startInstall()) autoTried = file
    }

    // ---- check + download (IO) ----

    private fun look(byItself: Boolean) {
        // A background check doesn't run while an install is pending.
        if (byItself && inFlight.get() != null) return
        // This flag is shared with startInstall, so a check never runs while an install is being
        // staged; a losing check returns without touching the status line.
        if (!busy.compareAndSet(false, true)) return
        lastLook = SystemClock.elapsedRealtime()
        try {
            if (onHold()) {
                // A background check clears the line rather than announcing the hold.
                say(if (byItself) "" else HELD, busy = false)
                return
            }
            if (!byItself) say("checking for a new one", busy = true)
            val offers = offers(UPDATE_BASE_URLS, ::fetchManifest)
            if (offers.isEmpty()) {
                if (byItself) rest()
                else say("couldn't reach the update server. is the tv online?", canInstall = waiting())
                return
            }
            // installedCode is Long.MAX_VALUE when our own package info can't be read, so nothing
            // counts as newer then.
            val newer = offers.filter { isNewer(it.manifest, installedCode()) }
            if (newer.isEmpty()) {
                ready = null
                say("up to date. this is $installedName.", busy = false)
                return
            }
            // Background checks skip versions that failed recently.
            val now = System.currentTimeMillis()
            val ripe = wanted(newer, if (waiting()) readyCode else null) { version ->
                if (byItself) placeRested(prefs.getLong(KEY_FAILED + version, 0), now) else true
            }
            if (ripe.isEmpty()) {
                when {
                    waiting() -> say("$readyName is ready to install.", canInstall = true)
                    byItself -> rest()
                    else -> say("the download didn't finish. try again later.")
                }
                return
            }
            if (onHold()) {
                say(if (byItself) "" else HELD)
                return
            }
            val found = fetchNewest(UPDATE_BASE_URLS, ripe, ::download, ::problemWith,
                { it.delete() }, { onHold() }, { say("downloading ${it.versionName}", busy = true) },
            ) { version ->
                // Remember the failure so background checks rest this version for a while.
                prefs.edit().putLong(KEY_FAILED + version, System.currentTimeMillis()).apply()
            }
            val file = found.file
            val took = found.manifest
            if (onHold()) {
                file?.delete()
                say(if (byItself) "" else HELD, busy = false)
            } else if (file != null && took != null) {
                val old = ready
                readyName = took.versionName
                readyCode = took.versionCode
                ready = file
                // Only a different file is deleted. Deleting when old == file would remove the
                // download that was just readied.
                if (old != file) old?.delete()
                say("${took.versionName} is ready to install.", canInstall = true, busy = false)
            } else if (waiting()) { // an earlier download still waits
                say("$readyName is ready to install.", canInstall = true, busy = false)
            } else say(found.problem ?: "the download didn't finish. try again later.")
        } catch (e: Exception) {
            if (byItself) rest()
            else say("the update check fell over. try again later.", canInstall = waiting())
        } finally {
            busy.set(false)
            // Runs after busy is cleared, because holdChanged does nothing while the line is busy.
            holdChanged()
        }
    }

    /**
     * Checks the disk too, since the cache can be emptied underneath the reference.
     */
    private fun waiting(): Boolean = ready?.exists() == true

    /** Settles the line: the waiting update if there is one, otherwise nothing. */
    private fun rest() =
        if (waiting()) say("$readyName is ready to install.", canInstall = true) else say("", busy = false)

    // ---- package info ----

    private fun installedCode(): Long =
        info(app.packageName)?.let(::codeOf) ?: Long.MAX_VALUE

    private fun info(pkg: String): PackageInfo? = runCatching {
        app.packageManager.getPackageInfo(pkg, signFlag())
    }.getOrNull()

    private fun codeOf(info: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else info.versionCode.toLong()

    private fun signFlag(): Int =
        if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES
        else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES

    // ---- network ----

    private fun open(base: String, name: String): HttpURLConnection =
        (URL(base + name).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000
            readTimeout = 20000
            // A redirect isn't a 200, so it ends the fetch with null instead of being followed.
            instanceFollowRedirects = false
            // No HTTP cache, so each check sees the current manifest.
            useCaches = false
            setRequestProperty("User-Agent", "solvetix-updater")
        }

    /** Runs [work] with a deadline; a watchdog disconnects [c] once [ms] have passed. */
    private fun <T> within(c: HttpURLConnection, ms: Long, work: (Long) -> T): T {
        val deadline = SystemClock.elapsedRealtime() + ms
        // The watchdog disconnects from its own thread, which makes a read blocked past the
        // deadline fail instead of hanging.
        val timer = watchdog.schedule(Runnable { runCatching { c.disconnect() } }, ms, TimeUnit.MILLISECONDS)
        try {
            return work(deadline)
        } finally {
            timer.cancel(false)
            c.disconnect()
        }
    }

    internal fun fetchManifest(base: String): UpdateManifest? {
        val conn = open(base, "version.json")
        // The whole exchange shares one deadline, so a trickling server can't stall the check.
        return within(conn, MANIFEST_MS) { deadline ->
            if (conn.responseCode != 200) return@within null
            val body = conn.inputStream.use { stream ->
                val buf = ByteArray(MAX_MANIFEST_BYTES + 1) // one byte over the limit detects oversize
                var total = 0
                while (total < buf.size) {
                    // Checked before every read, so a server that trickles bytes is still cut off
                    // at the shared deadline.
                    if (SystemClock.elapsedRealtime() >= deadline) return@within null
                    val read = stream.read(buf, total, buf.size - total)
                    if (read < 0) break
                    total += read
                }
                if (total > MAX_MANIFEST_BYTES) return@within null
                String(buf, 0, total)
            }
            parseManifest(body)
        }
    }

    /** Downloads the APK into the cache. Null if it didn't arrive. */
    private fun download(base: String, manifest: UpdateManifest): File? {
        val dir = File(app.cacheDir, "update").apply { mkdirs() }
        // Drop every cached file except the one that is ready to install.
        val held = ready
        // This also removes partial files left by downloads that were cut off.
        dir.listFiles()?.forEach { if (it != held) it.delete() }
        val dest = File(dir, "solvetix-${manifest.versionCode}.apk")
        // This version is already downloaded and waiting.
        if (dest == held) return null
        val conn = open(base, manifest.apk)
        return within(conn, DOWNLOAD_MS) { deadline ->
            if (conn.responseCode != 200) return@within null
            conn.inputStream.use { body ->
                dest.outputStream().use { out ->
                    val buf = ByteArray(1 shl 16)
                    var written = 0L
                    while (true) {
                        val got = body.read(buf)
                        if (got < 0) break
                        written += got
                        // 80 MB ceiling on the download.
                        if (written > 80L shl 20) return@within null
                        if (onHold()) return@within null
                        if (SystemClock.elapsedRealtime() >= deadline) return@within null
                        out.write(buf, 0, got)
                    }
                    // An empty body counts as no download.
                    if (written > 0) dest else null
                }
            }
        }
    }

    /**
     * What's wrong with the downloaded [file], or null if it may be installed.
     * Checks size, SHA-256, package name, version and signers, cheapest first.
     */
    private fun problemWith(file: File, manifest: UpdateManifest): String? {
        // A manifest size of 0 or less skips the length check.
        if (manifest.size > 0 && file.length() != manifest.size) return DAMAGED
        // Hash in chunks rather than reading the whole file into memory.
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { stream ->
            val buf = ByteArray(1 shl 16)
            while (true) {
                val read = stream.read(buf)
                if (read < 0) break
                digest.update(buf, 0, read)
            }
        }
        val sha = digest.digest()
        // Lower-case hex, two digits per byte (0x0a gives "0a"). The comparison is exact, so the
        // manifest hash must be lower-case too.
        val hex = sha.joinToString("") { "%02x".format(it) }
        if (hex != manifest.sha256) return DAMAGED
        val parsed = runCatching { app.packageManager.getPackageArchiveInfo(file.path, signFlag()) }.getOrNull()
            ?: return UNPLAYABLE
        if (parsed.packageName != app.packageName) return NOT_SOLVETIX
        // The installed version may have changed since the manifest check, so it is compared again
        // here.
        if (codeOf(parsed) <= installedCode()) return "up to date. this is $installedName."
        val theirs = signersOf(parsed)
        val ours = info(app.packageName)?.let(::signersOf) ?: emptySet()
        return if (theirs.isNotEmpty() && ours.isNotEmpty() && theirs != ours) {
            "that download isn't signed by solvetix. not installing it."
        } else null
    }

    /** SHA-256 of each signing certificate, as hex. */
    private fun signersOf(info: PackageInfo): Set<String> {
        // With a single signer the whole rotation history is compared, so both sides need the same
        // certificate lineage to match as sets.
        val certs = if (Build.VERSION.SDK_INT >= 28) {
            val s = info.signingInfo
            when {
                s == null -> null
                s.hasMultipleSigners() -> s.apkContentsSigners
                else -> s.signingCertificateHistory
            }
        } else @Suppress("DEPRECATION") info.signatures
        // No certificates gives an empty set.
        return (certs ?: emptyArray()).map { sig ->
            MessageDigest.getInstance("SHA-256").digest(sig.toByteArray())
                .joinToString("") { "%02x".format(it) }
        }.toSet()
    }

    // ---- install ----

    /** The admin menu's install tap: never through a hold. */
    override fun install() {
        if (onHold()) say(HELD) else startInstall()
    }

    /**
     * Brings the status line in line with [onHold] when neither a check nor an install
     * owns it.
     */
    fun holdChanged() {
        val now = shared.value
        // A running check or a pending install owns the line, so a hold change waits for them.
        if (now.busy || inFlight.get() != null) return
        if (onHold()) {
            if (now.canInstall) say(HELD)
        } else if (now.text == HELD || now.text.isEmpty()) {
            rest()
        }
    }

    /** Starts a package installer session for the ready file. True if one was started. */
    private fun startInstall(): Boolean {
        val file = ready ?: return false
        if (!busy.compareAndSet(false, true)) return false
        // One pending session at a time, until it's given up on.
        val old = inFlight.get()
        // A pending session younger than INSTALL_PATIENCE_MS (2 min) blocks a new one. An older
        // one is abandoned below before the new session is created.
        if (old != null && SystemClock.elapsedRealtime() - old.since < INSTALL_PATIENCE_MS) {
            busy.set(false)
            return false
        }
        // A null token means the game won't allow an install now, so nothing is started and busy
        // is handed back.
        val installToken = gameState.beginInstall() ?: run {
            busy.set(false)
            return false
        }
        // The game's install hold is released after a minute at the latest.
        scope.launch { delay(60_000L); gameState.finishInstall(installToken) }
        // Set only once a session exists. The completion handler uses it to tell a handed-over
        // session from one that never got that far.
        var staged: InFlight? = null
        scope.launch(Dispatchers.IO) {
            var session = -1
            var installer: PackageInstaller? = null
            try {
                val pkg = app.packageManager.packageInstaller
                installer = pkg
                old?.let { runCatching { pkg.abandonSession(it.session) } }
                say("installing $readyName. back in a sec.", busy = true)
                val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                    setAppPackageName(app.packageName)
                    setSize(file.length())
                    if (Build.VERSION.SDK_INT >= 31) {
                        setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
                    }
                }
                session = pkg.createSession(params)
                // release is how the game's hold ends once the installer's result comes in.
                val opened = InFlight(session, SystemClock.elapsedRealtime()) { gameState.finishInstall(installToken) }
                inFlight.set(opened)
                staged = opened
                pkg.openSession(session).use { open ->
                    open.openWrite("solvetix.apk", 0, file.length()).use { out ->
                        file.inputStream().use { it.copyTo(out) }
                        open.fsync(out)
                    }
                    // The installer reports the result to UpdateReceiver.
                    val replyTo = Intent(app, UpdateReceiver::class.java)
                        .setAction("com.solvetix.tv.update.RESULT")
                    // On API 31+ a PendingIntent must declare its mutability. It is mutable here
                    // so the installer can add its result extras.
                    val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                        (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0)
                    // Last chance to back out before committing.
                    if (onHold()) throw HeldBack()
                    open.commit(
                        PendingIntent.getBroadcast(app, session, replyTo, flags).intentSender,
                    )
                }
            } catch (e: Exception) {
                if (session >= 0) runCatching { installer?.abandonSession(session) }
                // Only clear the pending session if it is still ours.
                staged?.let { inFlight.compareAndSet(it, null) }
                staged = null
                if (autoTried == file) autoTried = null
                gameState.finishInstall(installToken)
                if (e is HeldBack) say(HELD) else say(
                    "couldn't start the install. try again from the admin menu.",
                    canInstall = true,
                )
            }
        }.invokeOnCompletion {
            // Runs whether the IO job finished or threw. startInstall has already returned true by
            // then.
            busy.set(false)
            val handed = staged
            if (handed == null) {
                gameState.finishInstall(installToken)
                return@invokeOnCompletion
            }
            scope.launch {
                // If no result has arrived by now, give up on the session.
                delay(INSTALL_PATIENCE_MS)
                // If inFlight was already cleared or holds a newer session, the compare fails and
                // the line is left alone.
                if (inFlight.compareAndSet(handed, null)) {
                    say("still waiting on that update. try again from the admin menu.", canInstall = true)
                }
            }
        }
        return true
    }

    private fun say(text: String, canInstall: Boolean = false, busy: Boolean = false) {
        shared.value = UpdateStatus(
            text,
            canInstall,
            busy,
            if (ready != null) readyName else "",
            canInstall && !allowed(),
        )
    }

    private fun allowed(): Boolean =
        Build.VERSION.SDK_INT < 26 || runCatching { app.packageManager.canRequestPackageInstalls() }.getOrDefault(true)

    /** Refreshes whether the line should ask for the install permission. */
    fun noticeAllowed() {
        val now = shared.value
        val needs = now.canInstall && !allowed()
        if (now.needsAllow != needs) shared.value = now.copy(needsAllow = needs)
    }

    private class HeldBack : Exception()

    /** A committed installer session and what to do when it ends. */
    class InFlight(val session: Int, val since: Long, val release: () -> Unit = {})

    companion object {
        private const val KEY_AUTO = "auto"
        private const val KEY_FAILED = "failed_at_" // + version code
        private const val MANIFEST_MS = 20_000L
        private const val MAX_MANIFEST_BYTES = 4096
        private const val DOWNLOAD_MS = 15 * 60_000L
        private const val INSTALL_PATIENCE_MS = 2 * 60_000L

        /** Disconnects connections that outlive their deadline. */
        private val watchdog: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "update-deadline").apply { isDaemon = true }
        }

        /** The status line, shared by every instance. */
        internal val shared = MutableStateFlow(UpdateStatus())

        /** The session handed to the installer and not yet answered. */
        internal val inFlight = AtomicReference<InFlight?>(null)
    }
}

private const val HELD = "updates are on hold for a moment. the makers are on it."
private const val DAMAGED = "the download came through damaged. try again later."
private const val UNPLAYABLE = "that download isn't an app this tv can install."
private const val NOT_SOLVETIX = "that download isn't solvetix. not installing it."
