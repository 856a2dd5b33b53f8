/*
 * Holds the words that Doodle rounds draw from: a base list that is always in play, plus extra
 * words that are added only when after-dark play is on. The aliases map lists other guesses that
 * count as a given answer. Its keys come from both lists, and each key must match its answer
 * string exactly. The pool parameter has the same name as the extras list, so the function reaches
 * the list through the object name. Without that, it would pick up the Boolean parameter.
 */
package com.solvetix.tv.games.doodle

/** Word bank for Doodle rounds. */
object DoodleWords {
    /**
     * Entries are lowercase, and multi-word answers use single spaces. Any alias key must match
     * these strings exactly. When after-dark play is off, the pool returns this same list
     * unchanged. When it is on, these words come first and the extras follow.
     */
    private val base = listOf(
        "toilet", "mullet", "hangover", "goose",
        "wedgie", "karaoke",
        "kebab", "selfie", "sunburn", "pigeon", "moustache", "flip flop", "hot tub",
        "speed bump", "traffic cone", "shopping trolley", "bouncy castle", "disco ball",
        "lava lamp", "bin lorry",
        "nose hair", "belly button", "bald spot", "man bun", "monobrow", "six pack",
        "beer belly", "tan line", "double chin", "wisdom tooth",
        "pizza", "taco", "pineapple", "hot dog", "doughnut", "pancake", "burrito", "sausage",
        "fried egg", "ice cream",
        "cactus", "volcano", "tornado", "rainbow", "iceberg", "waterfall", "quicksand",
        "lighthouse", "igloo", "pyramid",
        "octopus", "flamingo", "sloth", "llama", "hedgehog", "jellyfish", "penguin",
        "giraffe", "crab", "snail",
        "vampire", "zombie", "mermaid", "wizard", "ghost", "alien", "robot", "pirate",
        "ninja", "clown",
        "skateboard", "unicycle", "submarine", "helicopter", "rollercoaster", "tractor",
        "canoe", "rocket", "parachute", "hot air balloon",
        "toothbrush", "plunger", "umbrella", "ladder", "scissors", "stapler",
        "hammock", "trampoline", "chandelier", "wheelbarrow", "handcuffs",
        "crown", "trophy", "anchor", "magnet", "compass",
        "candle", "balloon", "kite", "yo-yo", "sunglasses", "wig", "onesie", "bow tie",
        "high heels", "crocs", "bum bag", "tutu", "cape", "snorkel",
        "limbo", "tug of war", "high five", "belly flop", "cartwheel", "conga line",
        "arm wrestle", "pillow fight", "moonwalk", "air guitar", "sneeze", "hiccups",
        "sleepwalking", "brain freeze", "food coma", "bad haircut", "jet lag", "stage fright",
        "road rage", "sweat patch",
        "haunted house", "treasure map", "message in a bottle", "crop circle", "black hole",
        "time machine", "shooting star",
        "sandcastle", "snowman", "scarecrow", "seagull", "raccoon", "possum", "moth",
        "mosquito", "slug", "bat", "skunk", "ferret", "walrus",
        "bagpipes", "tuba", "banjo", "drum kit", "microphone", "jukebox", "megaphone",
        "headphones", "vinyl record", "piano",
        "wedding cake", "birthday candle", "pinata", "party hat", "confetti", "fireworks",
        "champagne", "cocktail", "beer pong", "dance floor",
    )

    /** Extra words that join the pool when after-dark play is on. */
    private val afterDark = listOf(
        "walk of shame", "love bite", "booty call", "mankini", "thong", "skinny dipping",
        "strip poker", "beer goggles", "lap dance", "one night stand", "nip slip",
        "builders bum", "morning breath", "hen party", "stag do", "wet t-shirt",
        "pole dance", "spin the bottle", "seven minutes in heaven", "the ex",
    )

    /** Alternative answers that count as the word itself, keyed by the bank's answer strings. */
    val aliases = mapOf(
        "goose" to listOf("geese"),
        "wisdom tooth" to listOf("wisdom teeth"),
        "snowman" to listOf("snowmen"),
        "cactus" to listOf("cacti"),
        "octopus" to listOf("octopi", "octopodes"),
        "doughnut" to listOf("donut"),
        "moustache" to listOf("mustache", "tash", "stache"),
        "kebab" to listOf("kebob", "kabob", "doner"),
        "flip flop" to listOf("sandal", "jandal"),
        "hot tub" to listOf("jacuzzi", "spa"),
        "speed bump" to listOf("speed hump", "sleeping policeman"),
        "traffic cone" to listOf("road cone", "cone"),
        "shopping trolley" to listOf("shopping cart", "trolley", "cart"),
        "bouncy castle" to listOf("bounce house", "bouncy house", "jumping castle"),
        "disco ball" to listOf("mirror ball", "glitter ball"),
        "bin lorry" to listOf("garbage truck", "bin truck", "rubbish truck", "dustcart", "trash truck"),
        "bald spot" to listOf("bald patch", "bald"),
        "monobrow" to listOf("unibrow"),
        "six pack" to listOf("abs", "6 pack"),
        "beer belly" to listOf("beer gut"),
        "pancake" to listOf("crepe"),
        "fried egg" to listOf("egg"),
        "rollercoaster" to listOf("coaster"),
        "hot air balloon" to listOf("air balloon"),
        "wheelbarrow" to listOf("barrow"),
        "sunglasses" to listOf("shades", "sunnies", "glasses"),
        "onesie" to listOf("jumpsuit"),
        "high heels" to listOf("heels", "stilettos"),
        "bum bag" to listOf("fanny pack", "belt bag"),
        "hiccups" to listOf("hiccough"),
        "sleepwalking" to listOf("sleepwalk", "sleepwalker"),
        "sweat patch" to listOf("sweat stain", "pit stain", "sweaty armpit"),
        "possum" to listOf("opossum"),
        "tornado" to listOf("twister"),
        "drum kit" to listOf("drums", "drum set"),
        "vinyl record" to listOf("record", "vinyl", "lp"),
        "headphones" to listOf("earphones", "headset"),
        "champagne" to listOf("prosecco", "bubbly"),
        "love bite" to listOf("hickey", "hickie"),
        "builders bum" to listOf("plumbers crack", "bum crack"),
        "hen party" to listOf("hen do", "bachelorette party", "hen night"),
        "stag do" to listOf("stag party", "bachelor party", "stag night"),
        "seven minutes in heaven" to listOf("7 minutes in heaven"),
        "one night stand" to listOf("1 night stand"),
        "the ex" to listOf("ex girlfriend", "ex boyfriend"),
        "moonwalk" to listOf("moon walk"),
        "arm wrestle" to listOf("arm wrestling"),
        "scarecrow" to listOf("scare crow")
    )

    /** The full working pool: the base bank plus the after-dark extras when enabled. */
    fun pool(afterDark: Boolean): List<String> = if (afterDark) base + DoodleWords.afterDark else base
}
