/*
 * Defines the doodle game's fixed set of curses, each pairing an identifier string with a display
 * title and a short rule text.
 */
package com.solvetix.tv.games.doodle

/**
 * Every wire string is distinct, so a wire value maps back to exactly one constant.
 */
enum class Curse(val wire: String, val title: String, val rule: String) {
    /**
     * NONE is the curse-free entry.
     */
    NONE("none", "no curse", "blessed. draw like a normal person."),
    ONE_LINE("oneline", "one line", "one line. finger down once. make it count."),
    LOW_INK("lowink", "low ink", "the pen is nearly empty. spend it wisely."),
    BLIND("blind", "eyes shut", "ur phone won't show what u draw. the tv will."),
    UPSIDE_DOWN("flip", "upside down", "the tv shows it upside down."),
    FAT("fat", "fat marker", "the only pen left is enormous."),
    WRONG_HAND("wronghand", "wrong hand", "draw with ur other hand. we're trusting u."),
    SPEED("speed", "speed round", "25 seconds. go."),
    GHOST("ghost", "ghost ink", "every line fades after 4 seconds.");
}
