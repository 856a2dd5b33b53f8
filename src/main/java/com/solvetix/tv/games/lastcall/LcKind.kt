package com.solvetix.tv.games.lastcall

/** The card kinds the deal is built from. */
enum class LcKind(val wire: String, val title: String) {
    /**
     * The wire key and title differ for most kinds, e.g. "likely" versus "point the finger".
     */
    NEVER("never", "never have i ever"),
    LIKELY("likely", "point the finger"),
    HIGHLOW("highlow", "higher or lower"),
    SPLIT("split", "pick a side"),
    THUMBS("thumbs", "thumbs"),
    GIVE("give", "pass it on"),
    CHEERS("cheers", "last call"),
}
