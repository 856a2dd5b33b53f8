/*
 * Holds three fixed catalogues of secret party tasks and merges them into one pool on request.
 * Each catalogue is a read-only list built once, when the singleton is first used. Every entry is
 * built from two strings: a lowercase instruction with no closing full stop, and a title that
 * starts with "the ". The pool function is the only place that combines the lists. It always puts
 * the everyday entries first and the grown-up ones second. It adds the after-dark entries at the
 * end only when its flag is true, so the adult list is left out by default.
 */
package com.solvetix.tv.games.impostor

/**
 * The host's whispered secret tasks — laughably simple observable behaviors, each paired with
 * a comic archetype title.
 */
object Tasks {

    /**
     * The base catalogue of 102 entries, which is always part of the pool. Quotation marks inside
     * an instruction are escaped as \" so that the spoken phrase keeps its quotes when shown. Some
     * instructions talk about the game itself, such as naming the impostor, asking about the rules
     * or calling the TV "the big guy". Most describe something a player says or does in the room.
     * Some titles look alike but are different strings, such as "the Namedropper" here and "the
     * Name Dropper" in the grown-up list. The same is true of "the Thermostat" and the after-dark
     * "the Thermostat Pervert".
     */
    val everyday: List<Task> = listOf(
        Task(
            "work the word \"regrettable\" into whatever you say",
            "the Regrettable",
        ),
        Task(
            "laugh way too hard at the next thing anybody says",
            "the Overlaugher",
        ),
        Task(
            "compliment someone's earlobes specifically",
            "the Earlobe Appraiser",
        ),
        Task(
            "start three sentences with \"back in my day\"",
            "the Elder",
        ),
        Task(
            "mention a cousin nobody has heard of",
            "the Cousin Dropper",
        ),
        Task(
            "yawn loudly twice and claim you slept great",
            "the Fake Yawner",
        ),
        Task(
            "casually reference a lawsuit that doesn't exist",
            "the Litigator",
        ),
        Task(
            "say \"anyway\" and immediately keep talking",
            "the Anyway Guy",
        ),
        Task(
            "mispronounce one common word with confidence",
            "the Linguist",
        ),
        Task(
            "name-drop a person who is clearly imaginary",
            "the Namedropper",
        ),
        Task(
            "claim you can hear a faint ringing",
            "the Hearer of Things",
        ),
        Task(
            "find a way to recommend a podcast",
            "the Podcast Pusher",
        ),
        Task(
            "pretend to recognize someone from somewhere",
            "the I-Know-You",
        ),
        Task(
            "say something was \"shockingly fine\"",
            "the Faint Praiser",
        ),
        Task(
            "quote a movie line slightly wrong",
            "the Misquoter",
        ),
        Task(
            "announce you're going to \"check the vibe\" and look around",
            "the Vibe Auditor",
        ),
        Task(
            "suggest the group \"should really do this more often\"",
            "the Reunion Planner",
        ),
        Task(
            "stretch dramatically and sigh with satisfaction",
            "the Cat",
        ),
        Task(
            "claim to have a stance on tap water quality",
            "the Hydrologist",
        ),
        Task(
            "call somebody \"boss\" and immediately regret it",
            "the Boss Caller",
        ),
        Task(
            "say \"that's what they want you to think\" at least once",
            "the Truther",
        ),
        Task(
            "rate something out of ten without being asked",
            "the Critic",
        ),
        Task(
            "touch your nose every time someone says your name",
            "the Nose Toucher",
        ),
        Task(
            "agree with everything the person to your left says",
            "the Yes Man",
        ),
        Task(
            "use the word \"moist\" naturally in conversation",
            "the Moist One",
        ),
        Task(
            "bring up the weather twice",
            "the Meteorologist",
        ),
        Task(
            "act like your drink tastes slightly wrong",
            "the Suspicious Sipper",
        ),
        Task(
            "pretend your phone just buzzed and ignore it dramatically",
            "the Ghost Buzzer",
        ),
        Task(
            "hum a song nobody can name",
            "the Hummer",
        ),
        Task(
            "ask someone if they've \"been working out\"",
            "the Gym Scout",
        ),
        Task(
            "say \"big if true\" about something small",
            "the Pundit",
        ),
        Task(
            "slowly lean further back in your seat the whole round",
            "the Recliner",
        ),
        Task(
            "give someone a thumbs up for no reason",
            "the Endorser",
        ),
        Task(
            "refer to the TV as \"the big guy\"",
            "the Big Guy Fan",
        ),
        Task(
            "blink slowly at someone like a cat three times",
            "the Cat Blinker",
        ),
        Task(
            "say a fact you're clearly making up",
            "the Fact Maker",
        ),
        Task(
            "whisper \"interesting\" after someone talks",
            "the Whisperer",
        ),
        Task(
            "mention that you \"used to be really into\" something oddly specific",
            "the Former Enthusiast",
        ),
        Task(
            "clap once, alone, at a random moment",
            "the Lone Clapper",
        ),
        Task(
            "pretend to remember a party nobody else remembers",
            "the Memory Keeper",
        ),
        Task(
            "call the game \"educational\"",
            "the Educator",
        ),
        Task(
            "say \"no offense\" before something completely inoffensive",
            "the Pre-Apologizer",
        ),
        Task(
            "get someone to say the word \"banana\"",
            "the Banana Baiter",
        ),
        Task(
            "get someone to high-five you",
            "the High-Five Hunter",
        ),
        Task(
            "ask a follow-up question about something nobody said",
            "the Interviewer",
        ),
        Task(
            "slip a fake statistic into conversation",
            "the Statistician",
        ),
        Task(
            "reference \"the incident\" without explaining",
            "the Incident Report",
        ),
        Task(
            "say \"respectfully\" before disagreeing with nothing",
            "the Respectful",
        ),
        Task(
            "look at the ceiling like you heard something up there",
            "the Attic Listener",
        ),
        Task(
            "use a sports metaphor for something that isn't sports",
            "the Coach",
        ),
        Task(
            "talk with your hands way more than usual",
            "the Conductor",
        ),
        Task(
            "say \"plot twist\" at a moment that is not a plot twist",
            "the Narrator",
        ),
        Task(
            "ask someone what their sign is",
            "the Astrologer",
        ),
        Task(
            "call somebody by the wrong name once and correct yourself",
            "the Name Fumbler",
        ),
        Task(
            "sniff the air and say \"does anyone else smell that\"",
            "the Smeller",
        ),
        Task(
            "complain that you're cold, then that you're hot",
            "the Thermostat",
        ),
        Task(
            "get someone to tell you the time",
            "the Clock Watcher",
        ),
        Task(
            "finish someone else's sentence, wrong",
            "the Finisher",
        ),
        Task(
            "say \"i'm just saying\" twice",
            "the Just Sayer",
        ),
        Task(
            "pretend to text someone urgently and sigh",
            "the Busy One",
        ),
        Task(
            "use the phrase \"in this economy\"",
            "the Economist",
        ),
        Task(
            "act like you've just had a brilliant idea, then never share it",
            "the Genius",
        ),
        Task(
            "compliment someone's shoes, then their socks",
            "the Footwear Critic",
        ),
        Task(
            "say the word \"vibes\" three times",
            "the Vibe Merchant",
        ),
        Task(
            "stand up for no reason and sit back down",
            "the Stander",
        ),
        Task(
            "say \"wait, go back\" when nothing important happened",
            "the Rewinder",
        ),
        Task(
            "pretend you can't remember a really common word",
            "the Word Loser",
        ),
        Task(
            "bring up a dream you had last night",
            "the Dreamer",
        ),
        Task(
            "snap your fingers when you agree with someone",
            "the Snapper",
        ),
        Task(
            "mention your \"guy\" who can get you something",
            "the Connected",
        ),
        Task(
            "rub your hands together like a cartoon villain",
            "the Schemer",
        ),
        Task(
            "say \"that tracks\" about something that doesn't",
            "the Tracker",
        ),
        Task(
            "get somebody to say your name",
            "the Name Fisher",
        ),
        Task(
            "start a sentence and abandon it halfway",
            "the Trailer-Off",
        ),
        Task(
            "accuse someone else of being the impostor first",
            "the Prosecutor",
        ),
        Task(
            "defend whoever is getting the most suspicion",
            "the Lawyer",
        ),
        Task(
            "make a little \"hmm\" noise after everything anyone says",
            "the Hmmer",
        ),
        Task(
            "pretend to stifle a sneeze",
            "the Almost-Sneezer",
        ),
        Task(
            "casually mention that you've been to Belgium",
            "the Belgian Expert",
        ),
        Task(
            "refer to a friend as \"my associate\"",
            "the Associate",
        ),
        Task(
            "say \"classic\" about something that just happened",
            "the Classicist",
        ),
        Task(
            "give the room a slow, approving nod",
            "the Approver",
        ),
        Task(
            "act briefly offended by a harmless comment",
            "the Offended",
        ),
        Task(
            "talk about soup with real passion",
            "the Soup Guy",
        ),
        Task(
            "look at your hands like you've never seen them before",
            "the Self-Discoverer",
        ),
        Task(
            "mention that you don't trust a specific bird",
            "the Bird Skeptic",
        ),
        Task(
            "get someone to repeat what they just said",
            "the Repeater",
        ),
        Task(
            "say \"to be fair\" and then not be fair",
            "the Fair One",
        ),
        Task(
            "start counting something in the room under your breath",
            "the Counter",
        ),
        Task(
            "call something \"a whole thing\"",
            "the Whole Thing",
        ),
        Task(
            "ask if anyone else is \"getting a weird energy\"",
            "the Energy Reader",
        ),
        Task(
            "pat your pockets like you lost something",
            "the Pocket Patter",
        ),
        Task(
            "say \"same\" to something that doesn't apply to you",
            "the Relater",
        ),
        Task(
            "make a dramatic gasp at something boring",
            "the Gasper",
        ),
        Task(
            "refuse to make eye contact with one specific person",
            "the Avoider",
        ),
        Task(
            "raise your hand before you talk",
            "the Student",
        ),
        Task(
            "say \"thoughts?\" after making a statement",
            "the Moderator",
        ),
        Task(
            "act like you're trying to remember where you know the music from",
            "the Song Detective",
        ),
        Task(
            "ask the room \"wait, what are the rules again?\"",
            "the Rules Lawyer",
        ),
        Task(
            "say \"love that for you\" to someone",
            "the Supporter",
        ),
        Task(
            "crack your knuckles before you speak",
            "the Knuckle Cracker",
        ),
        Task(
            "say \"in my professional opinion\" about something you're not a pro at",
            "the Professional",
        ),
    )

    /**
     * A 30-entry catalogue of adult themes such as drinking, dating and exes. The pool function
     * always adds it after the everyday list, so without the after-dark option the pool holds 102
     * + 30 = 132 entries. Because this list is always included, new entries here reach every game.
     * Any content that should need the opt-in belongs in the after-dark list instead. Its
     * instructions keep the same style as the everyday list: lowercase, no closing full stop, and
     * spoken phrases in escaped quotes.
     */
    val grownup: List<Task> = listOf(
        Task(
            "bring up your ex in a way that sounds healed but isn't",
            "the Healed",
        ),
        Task(
            "flirt subtly with whoever is to your right",
            "the Flirt",
        ),
        Task(
            "say \"that's what she said\" at the worst possible moment",
            "the Office Veteran",
        ),
        Task(
            "act a little too drunk for how much you've had",
            "the Lightweight",
        ),
        Task(
            "mention your \"therapist\" like they're a close friend",
            "the Patient",
        ),
        Task(
            "wink at someone and act like it never happened",
            "the Winker",
        ),
        Task(
            "confess a fake minor crime",
            "the Confessor",
        ),
        Task(
            "ask someone if they're single, for a \"friend\"",
            "the Matchmaker",
        ),
        Task(
            "say \"daddy\" in a completely normal sentence",
            "the Daddy Issue",
        ),
        Task(
            "call the room \"a bunch of freaks\" affectionately",
            "the Affectionate",
        ),
        Task(
            "toast to something nobody understands",
            "the Toastmaster",
        ),
        Task(
            "act like you're hiding a hickey",
            "the Bitten",
        ),
        Task(
            "mention you were \"kind of a big deal\" in college",
            "the Legend",
        ),
        Task(
            "say \"i'm not drunk\" unprompted",
            "the Sober One",
        ),
        Task(
            "compliment someone's \"energy\" in a weirdly suggestive way",
            "the Energy Inspector",
        ),
        Task(
            "talk about your horoscope like it ruined your week",
            "the Victim of Mars",
        ),
        Task(
            "say \"we don't talk about that night\" about any night",
            "the Night Keeper",
        ),
        Task(
            "use a pickup line on the TV",
            "the TV Flirt",
        ),
        Task(
            "bite your lip at someone and look away",
            "the Lip Biter",
        ),
        Task(
            "mention a \"situationship\" in passing",
            "the Situationship",
        ),
        Task(
            "act jealous when two people agree",
            "the Jealous Type",
        ),
        Task(
            "bring up a hangover from a party nobody was at",
            "the Survivor",
        ),
        Task(
            "say \"my body is a temple\" while being the least temple person here",
            "the Temple",
        ),
        Task(
            "rate someone's outfit out of ten like a judge",
            "the Judge",
        ),
        Task(
            "refer to your drink as \"my little friend\"",
            "the Friend of Drinks",
        ),
        Task(
            "claim you dated someone famous, vaguely",
            "the Name Dropper",
        ),
        Task(
            "give someone a slow, impressed once-over",
            "the Appraiser",
        ),
        Task(
            "say \"you didn't hear it from me\" before nothing",
            "the Source",
        ),
        Task(
            "propose a toast to \"bad decisions\"",
            "the Decision Maker",
        ),
        Task(
            "announce you're \"emotionally unavailable tonight\"",
            "the Unavailable",
        ),
    )

    /**
     * The 30 most explicit entries, which join the pool only when the after-dark flag is true. The
     * pool then grows to 102 + 30 + 30 = 162. This property has the same name as the parameter of
     * the pool function. Inside that function it has to be written as this.afterDark, because the
     * bare name means the Boolean parameter there. Dropping the prefix would try to concatenate a
     * Boolean to the list and would not compile. Renaming either the property or the parameter
     * means updating that expression too.
     */
    val afterDark: List<Task> = listOf(
        Task(
            "say \"that's hot\" about something deeply unsexy",
            "the Turned On",
        ),
        Task(
            "describe your last snack like it was a lover",
            "the Food Fetishist",
        ),
        Task(
            "bring up a \"position\" in a totally innocent context",
            "the Positioner",
        ),
        Task(
            "use the word \"thrust\" in a sentence",
            "the Thruster",
        ),
        Task(
            "call someone \"daddy\" or \"mommy\" and keep going",
            "the Parental Advisory",
        ),
        Task(
            "lick your lips slowly at someone",
            "the Licker",
        ),
        Task(
            "say \"harder\" about something that isn't",
            "the Encourager",
        ),
        Task(
            "mention that you \"go both ways\" about a normal topic",
            "the Bi-Directional",
        ),
        Task(
            "talk about a cucumber with too much respect",
            "the Gardener",
        ),
        Task(
            "say \"that's what he said\" about something",
            "the Office Reboot",
        ),
        Task(
            "breathe heavily for a few seconds and act normal",
            "the Breather",
        ),
        Task(
            "call your drink \"wet\" more than once",
            "the Hydrated",
        ),
        Task(
            "rate the room's \"sexual tension\" out of ten",
            "the Tension Inspector",
        ),
        Task(
            "say \"i'm close\" while doing anything",
            "the Almost There",
        ),
        Task(
            "give a slow wink to the person across from you",
            "the Bedroom Eyes",
        ),
        Task(
            "use the word \"moist\" seductively",
            "the Moist Seducer",
        ),
        Task(
            "bring up your \"wild phase\" in vague detail",
            "the Wild One",
        ),
        Task(
            "say \"spank me\" in a fake British accent",
            "the Proper Brit",
        ),
        Task(
            "ask if anyone else is \"getting a little hot\"",
            "the Thermostat Pervert",
        ),
        Task(
            "refer to your phone as \"my vibrator\" once",
            "the Buzzer",
        ),
        Task(
            "compliment someone's hands like it means something",
            "the Hand Connoisseur",
        ),
        Task(
            "say \"it's not the size, it's how you use it\" about anything",
            "the Philosopher",
        ),
        Task(
            "act embarrassed like someone said something filthy",
            "the Blusher",
        ),
        Task(
            "mention a safe word like it's a normal word",
            "the Pineapple",
        ),
        Task(
            "say \"deeper\" when someone explains something",
            "the Depth Seeker",
        ),
        Task(
            "describe the TV remote as \"sensitive\"",
            "the Remote Lover",
        ),
        Task(
            "say \"we should get a room\" to two people agreeing",
            "the Concierge",
        ),
        Task(
            "talk about your bed like it's a person",
            "the Bed Romantic",
        ),
        Task(
            "say \"ooh, kinky\" to something boring",
            "the Kink Detector",
        ),
        Task(
            "ask someone \"are you flirting with me?\" seriously",
            "the Flirt Detective",
        ),
    )

    /** The task pool: everyday and grown-up tasks, plus after-dark tasks when enabled. */
    fun pool(afterDark: Boolean): List<Task> =
        if (afterDark) everyday + grownup + this.afterDark else everyday + grownup
}
