package com.solvetix.tv.update

import java.io.IOException
import java.util.UUID
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * Delivery bookkeeping, kept through [Notes]. The one JSON record is the
 * delivery ledger: its waiting lists accrue facts, and [body] moves what fits
 * into a batch under a fresh batch id. While a batch awaits its ack nothing
 * else is packed. The bedroom switches and the seen marks are plain notes.
 */
class HelloBook(
    private val notes: Notes,
    private val newBatchId: () -> String = { UUID.randomUUID().toString().replace("-", "").take(8) },
    private val now: () -> Long = System::currentTimeMillis,
) {

    /** A request body and the id of the batch it carries, if any. */
    class Out(val text: String, val batch: String?)

    // A missing or unreadable record counts as an empty ledger, and the next write replaces it.
    private fun ledger(): Ledger = notes.get(LEDGER)
        ?.let { runCatching { helloJson.decodeFromString<Ledger>(it) }.getOrNull() }
        ?: Ledger()

    /**
     * Stores the ledger. For urgent writes the outcome is remembered in
     * [unsaved]; lazy writes leave it as it is.
     */
    private fun keep(ledger: Ledger, urgent: Boolean = false) {
        val durable = notes.put(LEDGER, helloJson.encodeToString(ledger), urgent)
        // Only urgent writes set or clear the flag, so a successful lazy write does not clear an
        // earlier failure.
        if (urgent) unsaved = !durable
    }

    /** Set when the last urgent write failed; while it is set, [body] sends
        no batch. */
    private var unsaved = false

    private fun waiting(urgent: Boolean = false, change: (Lists) -> Lists) {
        val led = ledger()
        keep(led.copy(waiting = change(led.waiting)), urgent)
    }

    /** A game launched. Only catalog-shaped ids with 1..10 players are
        recorded, and only the 100 newest records are kept. */
    @Synchronized
    fun played(game: String, players: Int, day: String) {
        if (!game.matches(GAME_ID) || players !in 1..10) return
        val led = ledger()
        val w = led.waiting
        // Appending and then taking the last 100 drops the oldest plays.
        keep(led.copy(waiting = w.copy(plays = (w.plays + Play(game, players, day)).takeLast(100))), false)
    }

    /** A crash, written urgently; only the five newest are kept. */
    @Synchronized
    @Throws(IOException::class)
    fun crashed(e: Throwable, version: Long, day: String) {
        val led = ledger()
        val w = led.waiting
        keep(
            led.copy(waiting = w.copy(crashes = (w.crashes + Crash(version, day, crashWhat(e), crashTrace(e))).takeLast(5))),
            urgent = true,
        )
    }

    /** One piece of feedback, cut to 500 letters. Refused when empty, when
        five are already waiting or batched, or after five on the same UTC day
        of the clock. `day` is only the tag written into the record. */
    @Synchronized
    fun said(text: String, day: String): Boolean {
        // The cut falls on a code point boundary, so a surrogate pair is never split.
        val clean = tidy(text).let { if (it.letters() > MAX_WHAT) it.substring(0, it.offsetByCodePoints(0, MAX_WHAT)) else it }
        val led = ledger()
        val today = utcDay(now())
        // The count applies only to the current UTC day of the clock and starts again at zero on a
        // new day.
        val asked = if (led.saidDay == today) led.saidCount else 0
        // Feedback already cut into a pending batch still counts toward the limit of five.
        val fromUs = led.waiting.feedback.size + (led.batch?.lists?.feedback?.size ?: 0)
        if (clean.isEmpty() || fromUs >= MAX_FEEDBACK || asked >= MAX_SAID) return false
        keep(
            led.copy(waiting = led.waiting.copy(feedback = led.waiting.feedback + Said(day, clean)), saidDay = today, saidCount = asked + 1),
            false,
        )
        return true
    }

    /** A popup was shown or confirmed. Each id is reported once per outcome;
        the 40 newest marks are remembered. */
    @Synchronized
    fun popup(id: String, ok: Boolean) {
        // The prefix keeps the shown and ok reports of one id apart.
        val mark = "${if (ok) "k" else "s"}$id"
        val led = ledger()
        // A repeated report returns before anything is written.
        if (mark in led.told) return
        val w = led.waiting
        keep(
            led.copy(
                waiting = if (ok) w.copy(ok = (w.ok + id).takeLast(10))
                else w.copy(shown = (w.shown + id).takeLast(10)),
                told = (led.told + mark).takeLast(40),
            ),
            false,
        )
    }

    /**
     * Build one attempt's body. With no batch pending, what fits of the
     * waiting facts is cut into a new batch first; a pending batch is resent
     * under the same id.
     */
    @Synchronized
    fun body(id: String, version: Long, nonce: String, kind: String, sdk: Int, updated: Boolean): Out {
        var led = ledger()
        // A pending batch blocks packing, so waiting facts keep accruing until it is acked.
        if (led.batch == null && !led.waiting.empty) {
            val (now, later) = pack(led.waiting)
            led = led.copy(batch = Batch(newBatchId(), now), waiting = later)
            keep(led, urgent = true)
        } else if (led.batch != null && unsaved) {
            // Retry the failed urgent write of the pending batch.
            keep(led, urgent = true)
        }
        // While the last urgent write failed, no batch id goes out, so the server never acks an id
        // the stored ledger may not hold.
        val batch = led.batch.takeIf { !unsaved }
        val payload = batch?.lists
        val text = helloJson.encodeToString(
            HelloBody(
                id = id, version = version, nonce = nonce, batch = batch?.id, kind = kind, sdk = sdk, updated = updated,
                shown = payload?.shown?.takeIf { it.isNotEmpty() },
                ok = payload?.ok?.takeIf { it.isNotEmpty() },
                plays = payload?.plays?.takeIf { it.isNotEmpty() },
                crashes = payload?.crashes?.takeIf { it.isNotEmpty() },
                feedback = payload?.feedback?.takeIf { it.isNotEmpty() },
            )
        )
        return Out(text, batch?.id)
    }

    /**
     * Choose what leaves in this attempt and return the remainder. Lists are
     * filled in the order shown, ok, crashes, feedback, plays, each entry
     * weighed by its serialized JSON size, against a budget of 12,000 bytes.
     */
    private fun pack(w: Lists): Pair<Lists, Lists> {
        var budget = MAX_BATCH_BYTES
        fun <T> fill(list: List<T>, weigh: (T) -> Int): Pair<List<T>, List<T>> {
            // The first entry that does not fit ends this list, even if smaller ones after it
            // would fit; order is kept.
            val cut = list.indexOfFirst {
                // Each entry costs its JSON bytes plus one comma. For example, the id "ab12"
                // encodes as six bytes and takes 7, leaving 11,993. The budget is shared, so lists
                // filled later get only what earlier ones left.
                val left = budget - (weigh(it) + 1) // + the JSON comma its no-whitespace serialization adds
                if (left >= 0) budget = left
                left < 0
            }
            // No cut means the whole list fits and nothing remains for later.
            return if (cut < 0) list to emptyList() else list.take(cut) to list.drop(cut)
        }
        fun text(s: String) = helloJson.encodeToString(String.serializer(), s).toByteArray().size
        val (shown, shown1) = fill(w.shown) { text(it) }
        val (ok, ok1) = fill(w.ok) { text(it) }
        val (crashes, crashes1) = fill(w.crashes) { helloJson.encodeToString(Crash.serializer(), it).toByteArray().size }
        val (feedback, feedback1) = fill(w.feedback) { helloJson.encodeToString(Said.serializer(), it).toByteArray().size }
        val (plays, plays1) = fill(w.plays) { helloJson.encodeToString(Play.serializer(), it).toByteArray().size }
        return Lists(shown, ok, plays, crashes, feedback) to Lists(shown1, ok1, plays1, crashes1, feedback1)
    }

    /** Acknowledged. Only the EXACT id of the pending batch drops it; the
        drop is written urgently. */
    @Synchronized
    fun delivered(batch: String?) {
        val led = ledger()
        // A null ack or an id from an older batch leaves the pending batch in place.
        if (batch != null && led.batch?.id == batch) keep(led.copy(batch = null), urgent = true)
    }

    /** Is there anything at all waiting or batched? */
    @get:Synchronized
    val more: Boolean get() { val led = ledger(); return led.batch != null || !led.waiting.empty }

    // The ids answered on [day], stored as "day|id,id,...".
    private fun seenOn(day: String): List<String> {
        val raw = notes.get(SEEN) ?: return emptyList()
        // A record from another day reads as empty, so the next answer starts a fresh list for
        // today.
        val parts = raw.split('|').takeIf { it.size == 2 && it[0] == day } ?: return emptyList()
        return parts[1].split(',').filter { it.isNotEmpty() }
    }

    /** Due until it has been answered today. */
    @Synchronized
    fun motdDue(motd: Motd?, today: String): Boolean = motd != null && motd.id !in seenOn(today)

    /** Mark it answered for TODAY; the 200 newest ids are kept. Returns what
        [Notes.put] reports. */
    @Synchronized
    fun motdAnswered(motd: Motd, today: String): Boolean = notes.put(
        SEEN,
        "$today|${(seenOn(today) + motd.id).distinct().takeLast(200).joinToString(",")}",
    )

    fun newsDue(news: News?, version: Long, updated: Boolean): Boolean {
        val nv = news ?: return false
        // News shows only after an update, for the current version, and until that version is
        // stored as answered.
        return updated && nv.v == version && notes.get(NEWS_SEEN) != version.toString()
    }

    fun newsAnswered(version: Long): Boolean = notes.put(NEWS_SEEN, version.toString())

    // ---- The bedroom switches, mirrored from the config ----
    // They count only for a week after they were last heard.

    @Synchronized
    fun switches(off: Set<String>, hold: Boolean) {
        // An empty set is passed as null rather than as an empty string.
        notes.put(OFF, off.joinToString(",").takeUnless(String::isEmpty))
        notes.put(HOLD, if (hold) "1" else null)
        notes.put(HEARD, now().toString())
    }

    // Whether the switches were heard within the last week.
    private fun fresh(): Boolean {
        val heard = notes.get(HEARD)?.toLongOrNull() ?: return false
        val d = now() - heard
        // 604,800,000 ms is seven days. A negative gap, from a clock set back, counts as not
        // fresh.
        return d in 0..SWITCHES_HOLD_MS
    }

    // The catalog-shaped game ids switched off, while the switches are fresh.
    @get:Synchronized
    val off: Set<String>
        get() = if (!fresh()) emptySet() else notes.get(OFF)?.split(',')
            .orEmpty().filter { it.matches(GAME_ID) }.toSet()

    // Whether a hold is set, while the switches are fresh.
    @get:Synchronized
    val hold: Boolean get() = fresh() && notes.get(HOLD) == "1"

    private companion object {
        // Keys in [Notes].
        const val LEDGER = "ledger"
        const val SEEN = "seen" // day|id,id,... — the ids answered that day
        const val NEWS_SEEN = "news_seen" // the version whose news was already answered
        const val OFF = "off" // the bedroom switches, comma list
        const val HOLD = "hold" // "1" while on hold
        const val HEARD = "heard" // the clock of the last switches() call
        const val MAX_SAID = 5
        const val MAX_FEEDBACK = 5
        const val MAX_WHAT = 500

    }

}
