/*
 * Supplies fixed card decks for a party game: plain "never" statements and two-choice splits, each
 * with an optional after-dark extra set. Callers ask for a deck through nevers(afterDark) or
 * splits(afterDark), and the flag decides whether the extra cards are joined on after the base
 * ones. The decks hold no mutable state. Nothing here shuffles, picks or removes cards, so the
 * order callers see is the order written below.
 */
package com.solvetix.tv.games.lastcall

/**
 * As a Kotlin object, the single instance and all its lists are built once, on first access, and
 * shared by every caller.
 */
object LastCallCards {
    /**
     * These 50 base statements are returned on their own when afterDark is false. When it is true
     * they still come first, at indices 0 to 49 of the combined deck.
     */
    private val nevers = listOf(
        "pretended to be on the phone to dodge someone",
        "sent a text to the person it was about",
        "fallen asleep on public transport and missed my stop",
        "lied about having seen a famous movie",
        "googled my own name",
        "waved back at someone who wasn't waving at me",
        "re-gifted a present",
        "cried at an advert",
        "clapped when the plane landed",
        "been told off by a stranger's kid",
        "eaten food off the floor and stood by it",
        "stalked an ex's new partner online",
        "said \"u too\" when the waiter said enjoy ur meal",
        "faked being sick to get out of plans",
        "walked into a glass door",
        "laughed at a joke i didn't get",
        "forgotten the name of someone i'd met five times",
        "left a group chat and been added straight back",
        "lied about my age",
        "tripped up the stairs sober",
        "sung in the shower loud enough for the neighbours",
        "pretended to know a song and mumbled it",
        "replied all by mistake",
        "locked myself out of my own home",
        "taken a selfie and deleted forty versions of it",
        "blamed a fart on a pet",
        "practised an argument in the mirror",
        "been caught talking to myself",
        "pulled a push door, twice",
        "kept a library book forever",
        "said i was five minutes away while still in bed",
        "eaten someone else's labelled food",
        "screenshotted a chat to send to someone else",
        "liked a very old photo while snooping",
        "fallen off a chair for no reason",
        "pretended to text to look busy",
        "ordered for the table and regretted it",
        "worn something inside out all day",
        "called a teacher or a boss \"mum\"",
        "cheated at a board game",
        "watched a whole series in one day",
        "had a full conversation with a pet",
        "used someone's toothbrush without telling them",
        "been kicked out of somewhere",
        "forgotten my own phone number",
        "sent a voice note longer than three minutes",
        "bought something just because it was on sale",
        "peeked at someone's phone over their shoulder",
        "missed a flight or a train by minutes",
        "danced on a table",
    )

    /**
     * These 12 cards are only reachable through nevers(true), where they follow the base 50. The
     * combined deck then has 62 cards, with these at indices 50 to 61.
     */
    private val neversAfterDark = listOf(
        "sent a spicy text to the wrong person",
        "kissed someone in this room",
        "had a crush on a friend's sibling",
        "done the walk of shame",
        "been walked in on",
        "faked it",
        "gone skinny dipping",
        "matched with someone i already knew, and swiped right anyway",
        "hooked up with an ex \"one last time\"",
        "lied about my number",
        "had a dream about someone in this room",
        "kissed more than one person in a night",
    )

    /**
     * These 40 base pairs each give LcSplit two option strings, and the order of the two is kept
     * exactly as written. They are returned alone when afterDark is false.
     */
    private val splits = listOf(
        LcSplit("cats", "dogs"),
        LcSplit("sweet", "savoury"),
        LcSplit("early bird", "night owl"),
        LcSplit("beach", "mountains"),
        LcSplit("call", "text"),
        LcSplit("too hot", "too cold"),
        LcSplit("pizza", "burger"),
        LcSplit("window seat", "aisle seat"),
        LcSplit("shower in the morning", "shower at night"),
        LcSplit("always late", "always early"),
        LcSplit("coffee", "tea"),
        LcSplit("big night out", "big night in"),
        LcSplit("cereal first", "milk first"),
        LcSplit("fight one horse-sized duck", "fight a hundred duck-sized horses"),
        LcSplit("no music forever", "no films forever"),
        LcSplit("be able to fly", "be invisible"),
        LcSplit("know when u die", "know how u die"),
        LcSplit("always itchy", "always sticky"),
        LcSplit("pineapple on pizza", "absolutely not"),
        LcSplit("socks in bed", "never"),
        LcSplit("the book", "the film"),
        LcSplit("toilet roll over", "toilet roll under"),
        LcSplit("lose ur phone", "lose ur wallet"),
        LcSplit("summer", "winter"),
        LcSplit("cook", "wash up"),
        LcSplit("road trip", "fly there"),
        LcSplit("karaoke hero", "karaoke hostage"),
        LcSplit("crunchy", "smooth"),
        LcSplit("speak every language", "talk to animals"),
        LcSplit("live without cheese", "live without chocolate"),
        LcSplit("ketchup in the fridge", "ketchup in the cupboard"),
        LcSplit("double text", "never double text"),
        LcSplit("lights on", "lights off"),
        LcSplit("sing everything u say", "dance everywhere u go"),
        LcSplit("stairs", "lift"),
        LcSplit("spicy", "mild"),
        LcSplit("ghosts are real", "ghosts are not real"),
        LcSplit("rewind time", "pause time"),
        LcSplit("be famous", "be rich and unknown"),
        LcSplit("camping", "hotel"),
    )

    /**
     * These 8 pairs are only added by splits(true). They land after the 40 base pairs, which gives
     * a 48-card deck.
     */
    private val splitsAfterDark = listOf(
        LcSplit("text the ex", "text the boss"),
        LcSplit("kiss on the first date", "make them wait"),
        LcSplit("big spoon", "little spoon"),
        LcSplit("read ur partner's texts", "let them read urs"),
        LcSplit("tell the room ur number", "tell the room ur search history"),
        LcSplit("morning", "night"),
        LcSplit("love at first sight", "lust at first sight"),
        LcSplit("date someone here", "never date again"),
    )

    // After-dark cards are appended to the base deck rather than replacing it.
    fun nevers(afterDark: Boolean): List<String> =
        if (afterDark) nevers + neversAfterDark else nevers

    /**
     * Works like nevers: with false it returns the same list instance on every call. With true, +
     * builds a new list each call, copying the base pairs and then the after-dark ones. Any
     * shuffling must happen in the caller, because the order here never changes.
     */
    fun splits(afterDark: Boolean): List<LcSplit> =
        if (afterDark) splits + splitsAfterDark else splits
}
