package com.solvetix.tv.update

import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.io.encoding.Base64
import kotlinx.serialization.json.Json

// The "hello": one signed answer carrying the message (motd), the news, the
// game switches (off), the hold flag and `b`.
//
// The envelope is
//
//   p = JSON payload, s = base64(ECDSA-SHA256 signature over those exact bytes).
//
// The app embeds ONE public key (HELLO_KEY below). readAnswer() verifies that
// key's signature first and only reads the payload after. A wrong or short
// signature, a changed byte or junk that fails to parse all end in null.

internal val helloJson = Json { ignoreUnknownKeys = true }

// PUBLIC half, base64 X.509/SPKI EC key.
internal const val HELLO_KEY =
    "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEgYt3IOViyTUry+WLCzC9toDrWLChsRVjKekVTGnlkUcxDfkc8vpmUoEpF+suSZIdmW9X8CCXEz2Uk0uIGSQ0og=="

// --- Bounds -------------------------------------------------------------------
// Length limits for what an answer may carry.

internal const val MOTD_TITLE_MAX = 40
internal const val MOTD_BODY_MAX = 200
internal const val NEWS_LINE_MAX = 90
internal const val NEWS_LINES_MAX = 5

// Length in code points, so surrogate pairs count once.
internal fun String.letters(): Int = codePointCount(0, length)

// --- Crypto plumbing -----------------------------------------------------------

fun helloKey(base64: String = HELLO_KEY): PublicKey =
    KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.decode(base64)))

// Today's date in UTC as yyyy-MM-dd. (`now` can be passed in.)
fun utcDay(now: Long = System.currentTimeMillis()) =
    SimpleDateFormat("yyyy-MM-dd", Locale.US).run {
        // The format is always UTC whatever the device zone, and Locale.US keeps ASCII digits.
        timeZone = TimeZone.getTimeZone("UTC"); format(Date(now))
    }

// A calendar date's position in days, for sanity checks. Null = not a date.
private fun dayNumber(day: String): Long? = runCatching {
    // A fresh formatter per call, since SimpleDateFormat holds mutable state.
    SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC"); isLenient = false
    }.parse(day).time / 86_400_000L
}.getOrNull()

// Just the host of a link: no scheme, path or port.
fun linkHost(link: String) = link.removePrefix("https://").substringBefore('/').substringBefore(':')

// A fresh name for one conversation. Comes back in the answer's `n`; the pair
// (id, n) is what turns the reply into an answer rather than a replay.
fun newNonce(): String = ByteArray(8).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }

// Fingerprint of the OUTBOUND bytes — so an answer proves WHICH payload it
// spoke to, not just which nonce shouted it.
fun bodyHash(text: String): String = MessageDigest.getInstance("SHA-256")
    .digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

// --- Reading + verifying -------------------------------------------------------

private val MOTD_ID = Regex("[0-9a-f]{12}")
internal val GAME_ID = Regex("[a-z0-9]{1,24}")
private val NONCE = Regex("[0-9a-f]{16}")
private val DAY = Regex("\\d{4}-\\d{2}-\\d{2}")
/**
 * Cc is controls, Cf is format marks such as zero-width and bidi characters, and Zl and Zp are
 * line and paragraph separators.
 */
private val UNSEEN = Regex("[\\p{Cc}\\p{Cf}\\p{Zl}\\p{Zp}]")
private val GAPS = Regex("\\s+")

// One line, no shape tricks: control, format and separator characters become
// SPACES, runs of whitespace collapse to one, and edges are trimmed.
fun tidy(text: String) =
    text.replace(UNSEEN, " ").replace(GAPS, " ").trim()

// The reply. Null = nothing trustworthy arrived. Proof is composed: signature,
// our id, our echo of the random name, the hash of what we sent, and day
// sanity — so a stale, replayed, or mangled reply can't pass.
fun readAnswer(text: String, key: PublicKey, myId: String, nonce: String, sent: String, todayUtc: String): HelloAnswer? {
    val env = runCatching { helloJson.decodeFromString(Envelope.serializer(), text) }.getOrNull() ?: return null
    if (env.p.isEmpty() || env.s.isEmpty()) return null
    val proven = runCatching {
        Signature.getInstance("SHA256withECDSA").run {
            // The signature covers env.p's exact UTF-8 bytes, so the payload is never
            // re-serialized before checking. Bad base64 or a malformed signature throws, and
            // getOrDefault turns that into a rejection.
            initVerify(key); update(env.p.toByteArray()); verify(Base64.decode(env.s))
        }
    }.getOrDefault(false)
    if (!proven) return null
    // The payload is parsed only after the signature holds, so unsigned JSON never reaches the
    // decoder.
    val p = runCatching { helloJson.decodeFromString(Payload.serializer(), env.p) }.getOrNull() ?: return null
    // A non-lenient parse rejects rollovers such as month 13, which then return null here.
    val day = dayNumber(p.day) ?: return null
    val today = dayNumber(todayUtc) ?: return null
    // DateFormat.parse stops at the first character it can't use, so trailing text or one-digit
    // months would pass dayNumber. DAY pins the exact shape. Within two days passes, and a
    // difference of 3 is rejected.
    if (p.forId != myId || !NONCE.matches(nonce) || p.n != nonce || p.h != bodyHash(sent)
        || !DAY.matches(p.day) || kotlin.math.abs(day - today) > 2) return null
    // Ids are capped at 30 before deduplication, so 30 entries with two repeats leave 28.
    return HelloAnswer(
        p.motd?.let(::fitMotd),
        p.news?.let(::fitNews),
        p.off.filter { GAME_ID.matches(it) }.take(30).toSet(),
        p.hold,
        p.b,
    )
}

// Refits a VALIDATED motd to the bounds: tidied title and body, a link only if
// it matches LINK, and null if the id or lengths are off.
private fun fitMotd(m: Motd): Motd? {
    val id = tidy(m.title)
    val body = tidy(m.body)
    val link = m.link?.takeIf { it.length <= MOTD_LINK_MAX && LINK.matches(it) }
    // The body may be empty after tidying, but the title may not. The id is checked untidied.
    return if (MOTD_ID.matches(m.id) && id.isNotEmpty() && id.letters() <= MOTD_TITLE_MAX && body.letters() <= MOTD_BODY_MAX)
        Motd(m.id, id, body, link) else null
}

// The news, fitted like the motd: tidy lines, drop empty lines and lines past
// the bound, cap the count.
private fun fitNews(n: News): News? {
    val title = tidy(n.title)
    // Lines are filtered before the cap, so dropped lines don't use up slots. From 7 lines with 2
    // too long, the 5 survivors are kept.
    val lines = n.lines.map { tidy(it) }.filter { it.isNotEmpty() && it.letters() <= NEWS_LINE_MAX }.take(NEWS_LINES_MAX)
    // An empty list of lines still yields News. Only the title must be non-empty.
    return if (n.v in 1..9_999_999 && title.isNotEmpty() && title.letters() <= MOTD_TITLE_MAX) News(n.v, title, lines) else null
}

// HTTPS with a host, an optional port and a printable-ASCII path.
private val LINK = Regex("https://[A-Za-z0-9.-]{1,80}(?::\\d{1,5})?(?:/[\\x21-\\x7e]*)?")

// --- Identity ------------------------------------------------------------------

// The install id: sha256 of ANDROID_ID (on SDK 26+ and when not blank) or else
// of the fallback, truncated to 32 hex.
fun installId(androidId: String?, spare: String, sdk: Int): String {
    // A blank ANDROID_ID falls back to spare just like an older SDK does.
    val id = if (sdk >= 26) androidId?.takeUnless { it.isBlank() } else null
    val source = id ?: spare
    // The 32 hex characters are the first 16 bytes of the digest.
    return MessageDigest.getInstance("SHA-256").digest("solvetix-install:$source".toByteArray())
        .joinToString("") { "%02x".format(it) }.take(32)
}

// --- The tap-to-send report ------------------------------------------------------
// `what` = the exception CHAIN, one line: "A < B < C" with full class names.
// `trace` = frames around the throw, one per line, capped at TRACE_MAX.

private const val WHAT_MAX = 120
private const val TRACE_MAX = 3000

/**
 * The chain ends at a null cause or a self-cause. take(4) also bounds longer cycles.
 */
fun crashWhat(e: Throwable): String =
    generateSequence(e) { it.cause.takeIf { c -> c !== it } }
        .take(4).joinToString(" < ") { it.javaClass.name }.take(WHAT_MAX)

fun crashTrace(e: Throwable): String {
    // The innermost throw's own frames plus a few of the outer one's, capped so
    // a long trace stays within the limit.
    val root = generateSequence(e) { it.cause.takeIf { c -> c !== it } }.take(8).last()
    // 18 + 8 = 26, the same frame count as a lone exception.
    val frames = if (root !== e) root.stackTrace.take(18) + e.stackTrace.take(8)
    else e.stackTrace.take(26)
    // A missing file name prints as "?".
    return frames.joinToString("\n") {
        "${it.className}.${it.methodName}(${it.fileName ?: "?"}:${it.lineNumber})"
    }.take(TRACE_MAX)
}

// --- Record caps -----------------------------------------------------------------

private const val FEEDBACK_KEPT = 5      // the newest messages you wrote
private const val PLAYS_KEPT = 100
private const val SEEN_KEPT = 200
private const val IDS_KEPT = 10
const val FEEDBACK_MAX = 500             // tap-to-send note body cap
const val MOTD_LINK_MAX = 200
const val SAID_A_DAY = 5

// --- The day's cast -----------------------------------------------------------------

const val SWITCHES_HOLD_MS = 7L * 24 * 3600 * 1000   // one week
private const val CRASHES_KEPT = 5                   // the last few tracebacks
// Byte cap for one daily upload batch.
internal const val MAX_BATCH_BYTES = 12_000
