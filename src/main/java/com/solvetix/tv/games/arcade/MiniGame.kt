/*
 * Describes the arcade catalog as data. MiniGame holds one game's fixed settings, and most fields
 * have defaults so that short entries only set what differs. MiniGames keeps the catalog as a
 * single fixed list and finds entries by key. Each entry's show lambda is the only place that
 * knows what its integer score means. Callers get an entry from byKey and then read its flags or
 * format a score through show.
 */
package com.solvetix.tv.games.arcade

/**
 * One entry in the arcade catalog. [show] turns the raw score into the
 * text shown for it.
 */
data class MiniGame(
    val key: String,
    val title: String,
    val howTo: String,
    val durationMs: Long,
    val live: Boolean = false,
    val minPlayers: Int = 1,
    val record: Boolean = true,
    val maxScore: Int = 0,
    val show: (Int) -> String = { "$it pts" },
    /**
     * Whether round/win points survive the tv reloading the page.
     */
    val keepsScoreOnReload: Boolean = true,
    /**
     * Crowd cap: the most players this game is meant for.
     */
    val maxPlayers: Int = Int.MAX_VALUE,
    /**
     * Phones act as buttons; rounds of these games carry a per-player
     * toy number (see [toys]).
     */
    val pad: Boolean = false,
)

/**
 * Holds the catalog as one shared, read-only list. It has no state that changes.
 */
object MiniGames {
    // Each key here is distinct, so a key names at most one game. Only "floor" sets pad and caps
    // maxPlayers, at 4. Only "reaction" drops its score on reload. The live entries leave maxScore
    // at 0. Entries without their own show fall back to the "pts" text. The floor and sober scores
    // count tenths of a second, so floor's 123 shows as "12.3 s". The reaction score stores 2000
    // minus the average time, so 1650 shows as "350 ms avg", and 0 shows as "no time".
    val all: List<MiniGame> =
        listOf(
            MiniGame(
                key = "floor",
                title = "the floor is lying",
                howTo = "stand still and ur tile drops. red ones drop the second u land. shove people off. fall and u come back as a ghost.",
                durationMs = 44_000L,
                live = true,
                minPlayers = 1,
                record = false,
                show = { "${it / 10}.${it % 10} s" },
                maxPlayers = 4,
                pad = true,
            ),
            MiniGame("tap", "tap frenzy", "tap the button as fast as humanly possible.", 10_000L, maxScore = 600, show = { "$it taps" }),
            MiniGame(
                "reaction",
                "don't flinch",
                "wait for green, then tap. jump early and it costs u.",
                22_000L,
                maxScore = 2000,
                show = { if (it > 0) "${2000 - it} ms avg" else "no time" },
                keepsScoreOnReload = false,
            ),
            MiniGame("stack", "stack it", "drag to aim. lift to drop. spin the awkward ones. tallest tower wins.", 30_000L, maxScore = 2000, show = { "$it cm high" }),
            MiniGame("whack", "whack-a-thing", "smack the faces. do not smack the bombs.", 20_000L, maxScore = 600),
            MiniGame("balloon", "pump it", "pump for points, bank before it pops. greed is a choice.", 20_000L, maxScore = 4000, show = { "$it banked" }),
            MiniGame("stroop", "color clash", "tap the color of the ink, not what the word says.", 20_000L, maxScore = 200, show = { "$it right" }),
            MiniGame("copycat", "copycat", "watch the pads light up. tap them back in order. it gets longer.", 35_000L, maxScore = 30, show = { "$it long" }),
            MiniGame("odd", "odd one out", "one of these is not like the others. tap it.", 20_000L, maxScore = 120, show = { "$it found" }),
            MiniGame(
                "sober",
                "sobriety test",
                "keep ur finger on the dot. it does not hold still.",
                15_000L,
                maxScore = 160,
                show = { "${it / 10}.${it % 10}s on it" },
            ),
            MiniGame("pour", "pour decisions", "hold to pour, let go on the line. spill it and u get nothing.", 28_000L, maxScore = 500),
            MiniGame("floaty", "floaty", "tap to float through the gaps. splat and u start over.", 30_000L, maxScore = 25, show = { "$it gaps" }),
            MiniGame(
                "nerve",
                "hold ur nerve",
                "hold the button while the pot climbs. let go to bank it. if it busts first, u get nothing.",
                72_000L,
                live = true,
                minPlayers = 2,
            ),
            MiniGame(
                "unique",
                "lonely number",
                "pick a number, 1 to 10. the lowest one nobody else picked wins.",
                42_000L,
                live = true,
                minPlayers = 3,
                record = false,
            ),
            MiniGame(
                "potato",
                "hot potato",
                "holding the bomb earns points. throw it before it blows. it will blow.",
                66_000L,
                live = true,
                minPlayers = 3,
                record = false,
            ),
            MiniGame(
                "missing",
                "who left",
                "watch the tv. the faces shuffle and somebody leaves. say who, fast.",
                78_000L,
                live = true,
                minPlayers = 2,
                record = false,
            ),
        )

    // Does a case-sensitive linear scan. It returns null for an unknown or empty key.
    fun byKey(key: String): MiniGame? = all.firstOrNull { it.key == key }
}
