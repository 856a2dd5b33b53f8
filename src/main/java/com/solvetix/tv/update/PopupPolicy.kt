package com.solvetix.tv.update

/**
 * One popup at a time, and after one is answered or dismissed, none for [REST_MS] by the clock,
 * unless the UI resumes.
 */
internal class PopupPolicy(
    private val book: HelloBook,
    private val version: () -> Long,
    private val updated: () -> Boolean,
    private val today: () -> String,
    private val clock: () -> Long,
) {
    var current: Popup? = null
        private set

    private var latest: HelloAnswer? = null
    private var restedAt = 0L
    private var resting = false

    /** A new answer arrived. Returns the popup to show now, or null if there is nothing to show or the rest is not over. */
    fun heard(answer: HelloAnswer): Popup? {
        latest = answer
        // A new answer ends the rest only after REST_MS; rested at 0, an answer at 599999 still
        // rests, at 600000 it shows.
        if (resting && clock() - restedAt >= REST_MS) resting = false
        return offer()
    }

    /** The UI is back: the rest ends and the latest answer is offered again. */
    fun resumed(): Popup? {
        resting = false
        return offer()
    }

    fun onScreen() { current?.let { book.popup(it.id, false) } }

    /** The popup was answered; [ok] is also recorded against its id. */
    fun answered(ok: Boolean): Popup? {
        val shown = current ?: return null
        when (shown) {
            is Popup.WhatsNew -> book.newsAnswered(shown.news.v)
            is Popup.Message -> book.motdAnswered(shown.motd, today())
        }
        // The answer is recorded either way; only an ok one marks the id true.
        if (ok) book.popup(shown.id, true)
        return rest()
    }

    /** Dismissed without an answer. */
    fun unanswered(): Popup? = rest()

    private fun rest(): Popup? {
        resting = true; restedAt = clock(); current = null
        return null
    }

    /* What's New takes precedence over the message of the day. */
    private fun offer(): Popup? {
        // With no answer yet, or while resting, current is cleared so onScreen records nothing.
        val heard = latest?.takeUnless { resting } ?: return null.also { current = null }
        current = when {
            // The !! holds only if newsDue and motdDue are false for a null item.
            book.newsDue(heard.news, version(), updated()) -> Popup.WhatsNew(heard.news!!)
            book.motdDue(heard.motd, today()) -> Popup.Message(heard.motd!!)
            else -> null
        }
        return current
    }

    companion object {
        /* Ten minutes. */
        const val REST_MS = 10 * 60_000L
    }
}
