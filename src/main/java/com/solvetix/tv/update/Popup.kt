package com.solvetix.tv.update

/**
 * The one popup shown at a time: either a message of the day or the notes for a new version.
 */
sealed interface Popup {
    /**
     * Key under which HelloBook records the popup as shown and as accepted.
     */
    val id: String

    /** A message of the day; it takes the message's own id. */
    data class Message(val motd: Motd) : Popup { override val id get() = motd.id }
    /** The notes for a version, identified by that version. */
    data class WhatsNew(val news: News) : Popup { override val id get() = "news-${news.v}" }
}
