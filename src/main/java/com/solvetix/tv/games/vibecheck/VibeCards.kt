/*
 * Holds two fixed decks of cards, each card a pair of opposing labels, and exposes them only
 * through a pool built from a single flag. The base deck is always in the pool, while the
 * after-dark deck is appended only when the flag is set, so callers never see the after-dark cards
 * on their own.
 */
package com.solvetix.tv.games.vibecheck

/**
 * As a Kotlin object, both decks are built once, when the object is first accessed, and then
 * shared by every caller for the life of the process.
 */
object VibeCards {
    /**
     * Passes the first argument as the left label and the second as the right, so in every entry
     * below the left text is one end of the scale and the right text is the opposite end.
     */
    private fun card(left: String, right: String) = VibeCard(left, right)

    /**
     * Sixty cards, always part of the pool whatever the flag. Appending here changes what every
     * game draws from; reordering changes only the positions in the returned list.
     */
    private val baseCards = listOf(
        card("overrated", "underrated"),
        card("red flag", "green flag"),
        card("dies first in a horror movie", "makes it to the sequel"),
        card("fine to do at a wedding", "gets u uninvited from the next one"),
        card("a snack", "a full meal"),
        card("boring superpower", "would ruin society"),
        card("normal thing to own", "evidence"),
        card("fine to say to ur boss", "career-ending"),
        card("a kid could do it", "needs a professional"),
        card("smells amazing", "smells like a crime"),
        card("cheap thrill", "expensive mistake"),
        card("forgettable", "u think about it weekly"),
        card("ok to do on a first date", "there is no second date"),
        card("totally legal", "definitely a felony"),
        card("worst pizza topping", "best pizza topping"),
        card("nobody's hobby", "everybody's personality"),
        card("nap-worthy", "heart-attack exciting"),
        card("fits in a pocket", "needs its own room"),
        card("cool at 15", "cool at 50"),
        card("would trust with a secret", "would tell the whole street"),
        card("harmless lie", "friendship over"),
        card("soft", "absolutely not soft"),
        card("u could beat it in a fight", "it beats u in a fight"),
        card("needs no introduction", "nobody has heard of it"),
        card("background noise", "the whole room stops"),
        card("peak comfort", "peak chaos"),
        card("basic", "unhinged"),
        card("worth getting out of bed for", "not even for money"),
        card("good gift", "an insult with wrapping paper"),
        card("fine cold", "must be hot"),
        card("a villain's drink", "a hero's drink"),
        card("gets better with age", "should have stopped years ago"),
        card("acceptable ringtone", "leave the country"),
        card("would survive a week in the woods", "gone by lunch"),
        card("tastes like childhood", "tastes like regret"),
        card("quiet luxury", "loud and proud of it"),
        card("ok to google at work", "clear ur history"),
        card("makes u look smart", "makes u look like u peaked"),
        card("a little treat", "a cry for help"),
        card("round", "pointy"),
        card("useless in an apocalypse", "the group's only hope"),
        card("one-time thing", "a lifestyle"),
        card("better alone", "better with a crowd"),
        card("the group chat ignores it", "the group chat explodes"),
        card("ur nan approves", "ur nan must never know"),
        card("mildly annoying", "ruins the whole day"),
        card("tuesday energy", "saturday night energy"),
        card("looks easy, is easy", "looks easy, is impossible"),
        card("fine to pay full price for", "only if it's free"),
        card("a pet", "dinner"),
        card("makes a house a home", "makes guests leave"),
        card("everyone secretly loves it", "everyone secretly hates it"),
        card("pure skill", "pure luck"),
        card("ok to wear to a funeral", "security is called"),
        card("underdressed", "overdressed"),
        card("sounds made up", "sadly real"),
        card("worth the hangover", "never again"),
        card("main character", "background extra"),
        card("5 minute job", "there goes the weekend"),
        card("friendly animal", "it has a body count"),
    )

    /**
     * Ten cards with more adult wording, reachable only through pool(true), where they sit after
     * all sixty base cards.
     */
    private val afterDarkCards = listOf(
        card("fine to say in bed", "kills the mood forever"),
        card("romantic", "restraining order"),
        card("would brag about it", "taking it to the grave"),
        card("flirty text", "screenshot goes to the group chat"),
        card("a turn-on", "the ick"),
        card("fine with the lights on", "lights firmly off"),
        card("first-date story", "never-tell-anyone story"),
        card("sexy job", "deeply unsexy job"),
        card("harmless crush", "home-wrecker"),
        card("ok to do at the afterparty", "banned from the afterparty"),
    )

    /**
     * When the flag is false, the same base list is returned on every call. When it is true, the
     * plus operator builds a new list on each call with the base cards first and the after-dark
     * cards after them. For example, pool(false) has 60 cards and pool(true) has 70, with the
     * first after-dark card at index 60. Neither list is shuffled, so any random order is left to
     * the caller.
     */
    fun pool(afterDark: Boolean): List<VibeCard> =
        if (afterDark) baseCards + afterDarkCards else baseCards
}
