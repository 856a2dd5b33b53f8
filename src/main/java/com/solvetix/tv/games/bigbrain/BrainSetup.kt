package com.solvetix.tv.games.bigbrain

/**
 * Big Brain settings: which packs to draw questions from, and how many
 * questions to play.
 *
 * Modes:
 * - "one"  — a single pack.
 * - "pick" — the packs checked by hand. The default.
 * - "all"  — every available pack.
 */
data class BrainSetup(
    val mode: String = "pick",
    val on: Set<String> = emptySet(), // which packs are in the run — every pack in "all" mode
    val questions: Int = 30,
) {
    /**
     * Steps run in order mode, pack, questions, so switching to "one" and checking a pack in the
     * same call ends with just that pack.
     */
    fun change(
        mode: String? = null,
        pack: Pair<String, Boolean>? = null, // pack id to (un)check, in one/pick modes only
        questions: Int? = null,
        available: Set<String>, // the packs that can be selected
    ): BrainSetup {
        // Packs that are no longer available are dropped first, so every later step works on a
        // valid selection.
        var next = copy(on = on.intersect(available))
        if (mode != null && mode in setOf("one", "pick", "all")) {
            // Switching modes re-shapes the selection to what the mode means:
            // "all" takes every available pack, "one" runs a single pack.
            next = next.copy(
                mode = mode,
                on = when (mode) {
                    "all" -> available
                    "one" -> setOfNotNull(
                        available.firstOrNull { it in next.on } ?: available.firstOrNull(),
                    )
                    else -> next.on
                },
            )
        }
        // A toggle is ignored if the pack is unavailable or the mode is "all".
        if (pack != null && pack.first in available && next.mode != "all") {
            next = next.copy(
                on = when (next.mode) {
                    // One at a time: checking a pack replaces the selection;
                    // unchecking leaves it as it is.
                    "one" -> if (pack.second) setOf(pack.first) else next.on
                    else -> if (pack.second) next.on + pack.first else next.on - pack.first
                },
            )
        }
        // Counts outside BRAIN_LENGTHS leave the setting unchanged.
        if (questions != null && questions in BRAIN_LENGTHS) {
            next = next.copy(questions = questions)
        }
        return next
    }
}
