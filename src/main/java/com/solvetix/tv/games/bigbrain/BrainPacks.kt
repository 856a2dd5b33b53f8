/*
 * Builds the quiz question pools for this game from bundled JSON assets. Each pack's question is
 * checked field by field against length, type and range rules, and any entry that fails is
 * dropped. load reads one file per active pack and keeps packs that yield at least one question.
 * loadSpecial reads a shared special file whose entries each name a target pack and carry
 * kind-specific data; a target must be in the caller's loaded set, so load's result is normally
 * needed first. Photo-based entries are kept only when their image assets can be read.
 */
package com.solvetix.tv.games.bigbrain

import com.solvetix.tv.game.SubgameContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object BrainPacks {
    /**
     * The id is used by load to find packs/<id>.json and by special entries in their pack field.
     * "afterdark" is the only pack that load filters by a context flag.
     */
    val all = listOf(
        BrainPack("general", "general knowledge", 0xFF52E6FF, "M20 18H50V82H20ZM50 18H80V82H50"),
        BrainPack("history", "history and politics", 0xFFFFE23F, "M15 80H85M25 70V35M50 70V35M75 70V35M10 25L50 8L90 25Z"),
        BrainPack("geography", "geography", 0xFFB6FF4A, "M50 8C0 8 0 92 50 92C100 92 100 8 50 8ZM10 50H90M50 8V92"),
        BrainPack("science", "science and nature", 0xFF52E6FF, "M20 15L80 85M80 15L20 85M15 50H85"),
        BrainPack("arts", "literature and arts", 0xFFFF3FA4, "M20 20H80V80H20ZM32 35H68M32 50H60"),
        BrainPack("sports", "sports", 0xFFFF7A3F, "M15 35L50 15L85 35V65L50 85L15 65Z"),
        BrainPack("movies", "movies and tv", 0xFFFF3FA4, "M15 25H85V80H15ZM15 40H85M30 10L40 25M60 10L70 25"),
        BrainPack("music", "music", 0xFF52E6FF, "M35 75V20L80 10V65M35 75C35 90 10 90 10 75S35 60 35 75M80 65C80 80 55 80 55 65S80 50 80 65"),
        BrainPack("games", "video games comics and anime", 0xFFB36BFF, "M20 30H80L95 80H65L55 65H45L35 80H5ZM20 50H40M30 40V60M70 48H72"),
        BrainPack("food", "food and drink", 0xFFFF7A3F, "M20 15H80L70 60H30ZM50 60V85M30 85H70"),
        BrainPack("80s", "the 80s", 0xFFFFE23F, "M15 25H85V80H15ZM30 15V35M70 15V35M30 50H70M30 65H60"),
        BrainPack("90s", "the 90s", 0xFFFF3FA4, "M10 30H90V75H10ZM25 45H40M60 45H75"),
        BrainPack("2000s", "the 2000s", 0xFF52E6FF, "M15 20H85V80H15ZM30 35H70M30 50H70M30 65H50"),
        BrainPack("silly", "niche and silly", 0xFFB6FF4A, "M15 70L35 15L55 70L80 35L90 85H10"),
        BrainPack("horror", "horror", 0xFFFF4D63, "M15 85V40Q15 5 50 5Q85 5 85 40V85L65 70L50 85L35 70ZM33 35V50M67 35V50"),
        BrainPack("badly", "badly explained", 0xFFFF7A3F, "M15 20H85V65H45L20 90V65H15ZM30 35H70M30 50H55"),
        BrainPack("realfake", "real or made up", 0xFFB6FF4A, "M15 50L35 70L85 20M20 10L80 90"),
        BrainPack("toys", "toys and nostalgia", 0xFFFFE23F, "M20 25H80V85H20ZM10 45H90M50 25V85M50 25C10 25 20 0 40 10ZM50 25C90 25 80 0 60 10Z"),
        BrainPack("afterdark", "after dark", 0xFFB36BFF, "M72 12A40 40 0 1 0 88 72A44 44 0 0 1 72 12Z")
    )

    private val json = Json { ignoreUnknownKeys = true }

    // Questions that fail validation are skipped; for duplicate ids the first one wins.
    fun parse(
        raw: String,
        pack: String,
        loaded: Set<String>,
        exists: (String) -> Boolean = { true }
    ): List<BrainQuestion> = runCatching {
        // The whole file must be a JSON array. If it is malformed or has any other shape, the
        // outer runCatching turns the failure into an empty list.
        json.parseToJsonElement(raw).jsonArray.mapNotNull {
            // Errors are absorbed per item. These include a failed require, a missing key from
            // getValue, and a wrong element type from the jsonObject or jsonArray casts.
            runCatching { parseQuestion(it, pack, loaded, exists) }.getOrNull()
        }.distinctBy { it.id }
    }.getOrDefault(emptyList())

    private fun parseQuestion(
        item: JsonElement,
        pack: String,
        loaded: Set<String>,
        exists: (String) -> Boolean
    ): BrainQuestion {
        val item = item.jsonObject
        val id = item.text("id", 128)
        // A missing kind counts as "standard".
        val kind = item["kind"]?.jsonPrimitive?.content ?: "standard"
        // Only special entries choose their own pack. A target that is not in loaded rejects the
        // entry, so special questions never land in a pack that was filtered out.
        val routePack = if (pack == "special") item.text("pack", 32) else pack
        require(routePack in loaded)
        // Only the letter kind may have a blank fact.
        val fact = item.text("fact", 90, allowBlank = kind == "letter")
        if (pack != "special") {
            // Ordinary packs accept only standard questions, except "realfake", which accepts only
            // realfake ones.
            require(kind == if (pack == "realfake") "realfake" else "standard")
            val q = item.text("q", 110)
            // Realfake questions always get the same two fixed answers instead of reading "a".
            val answers = if (kind == "standard") item.strings("a", 4, 34) else listOf("real", "made up")
            // The answer is true for standard questions. For realfake, "real" must be a JSON
            // boolean literal: a quoted "true" fails the isString check, and a number fails in
            // boolean.
            val correct = if (kind != "realfake") true else {
                val flag = item.getValue("real").jsonPrimitive
                require(!flag.isString)
                flag.boolean
            }
            return BrainQuestion(id, pack, q, answers, fact, kind, real = correct)
        }
        require(kind in BRAIN_SPECIAL_KINDS)
        // Letter questions get fixed text. Closest questions allow 80 characters and the other
        // special kinds allow 60.
        val q = if (kind == "letter") "one letter" else item.text("q", if (kind == "closest") 80 else 60)
        if (kind == "picture" || kind == "face") {
            val answers = item.strings("a", 4, 34)
            val photo = item.text("photo", 64)
            // The name may contain only letters, digits, underscore and hyphen. Slashes and dots
            // cannot reach the asset path built below.
            require(Regex("[a-zA-Z0-9_-]+").matches(photo))
            // A face needs two images. For example, photo "abc" requires both photos/abc-q.webp
            // and photos/abc-a.webp, and either one missing drops the question.
            val paths = if (kind == "face") listOf("$photo-q", "$photo-a") else listOf(photo)
            paths.forEach { path -> require(exists("games/bigbrain/photos/$path.webp")) }
            return BrainQuestion(
                id, routePack, q, answers, fact, kind,
                special = BrainSpecial(photo = photo, credit = item.text("credit", 70, allowBlank = true))
            )
        }
        // Any special kind other than pin, order or closest falls to the clue branch. This
        // includes letter.
        val special = when (kind) {
            "pin" -> {
                val place = item.text("place", 34)
                val lat = item.number("lat")
                require(lat in -90.0..90.0)
                val lon = item.number("lon")
                require(lon in -180.0..180.0)
                val km = item.number("km")
                // The km radius is limited to 1 to 500 inclusive.
                require(km in 1.0..500.0)
                BrainSpecial(place = place, lat = lat, lon = lon, km = km)
            }
            "order" -> BrainSpecial(first = item.text("first", 34), items = item.strings("items", 4, 24))
            "closest" -> {
                val minimum = item.int("min")
                val maximum = item.int("max")
                val step = item.int("step")
                val value = item.int("answer")
                require(step > 0 && minimum <= maximum && minimum <= value && value <= maximum)
                // The answer must lie on the step grid, which may have at most 400 steps.
                val range = maximum.toLong() - minimum
                // The subtraction is done in Long so an extreme span cannot overflow Int. Example:
                // min 0, max 1000, step 5 gives 200 steps, so answer 35 passes, while 37 fails the
                // grid check.
                require(range % step == 0L && (value.toLong() - minimum) % step == 0L && range / step <= 400)
                val unit = item.text("unit", 8, allowBlank = true)
                // The unit may be empty, but it may not contain any whitespace.
                unit.forEach { require(!it.isWhitespace()) }
                BrainSpecial(
                    answer = value,
                    min = minimum,
                    max = maximum,
                    step = step,
                    unit = unit,
                    hint = item.text("hint", 34)
                )
            }
            else -> {
                // Each clue needs a string q of up to 60 non-blank characters and a letter that is
                // exactly one ASCII capital. There must be exactly five clues.
                val clues = item.getValue("clues").jsonArray.map { element ->
                    val clue = element.jsonObject
                    val text = clue.getValue("q").jsonPrimitive
                    require(text.isString)
                    val letter = clue.getValue("letter").jsonPrimitive
                    require(letter.isString)
                    val clueText = text.content
                    val clueLetter = letter.content
                    require(clueText.isNotBlank() && clueText.length <= 60)
                    require(clueLetter.matches(Regex("[A-Z]")))
                    BrainClue(clueText, clueLetter)
                }
                require(clues.size == 5)
                BrainSpecial(clues = clues)
            }
        }
        return BrainQuestion(id, routePack, q, emptyList(), fact, kind, special = special)
    }

    /**
     * A missing key throws. Numbers and booleans are not coerced to text, and length is counted in
     * UTF-16 chars.
     */
    private fun JsonObject.text(key: String, max: Int, allowBlank: Boolean = false): String {
        val value = getValue(key).jsonPrimitive
        require(value.isString)
        val text = value.content
        require(text.length <= max && (allowBlank || text.isNotBlank()))
        return text
    }

    /**
     * Quoted numbers are rejected. value.int also throws for fractions or values beyond Int range.
     */
    private fun JsonObject.int(key: String): Int {
        val value = getValue(key).jsonPrimitive
        require(!value.isString)
        return value.int
    }

    /**
     * NaN and infinities are rejected, so the range checks above compare real numbers.
     */
    private fun JsonObject.number(key: String): Double {
        val value = getValue(key).jsonPrimitive
        require(!value.isString)
        val number = value.double
        require(!number.isInfinite() && !number.isNaN())
        return number
    }

    /**
     * The list must have exactly count entries with no repeats. Comparison is case-sensitive, so
     * "Paris" and "paris" both pass.
     */
    private fun JsonObject.strings(key: String, count: Int, maxLength: Int): List<String> {
        val items = getValue(key).jsonArray.map {
            val value = it.jsonPrimitive
            require(value.isString)
            val content = value.content
            require(content.isNotBlank() && content.length <= maxLength)
            content
        }
        require(items.size == count && items.distinct().size == count)
        return items
    }

    fun load(ctx: SubgameContext): List<BrainPool> {
        // Because ids is built before any file is read, it also contains packs whose file later
        // turns out missing or empty.
        val active = all.filter { it.id != "afterdark" || ctx.afterDark }
        val ids = active.map { it.id }.toSet()
        return active.mapNotNull { pack ->
            val raw = runCatching {
                ctx.readAsset("games/bigbrain/packs/${pack.id}.json")
            }.getOrNull() ?: return@mapNotNull null
            val questions = parse(raw, pack.id, ids)
            // A pack with no valid questions is dropped, so every returned pool holds at least one
            // question.
            if (questions.isEmpty()) null else BrainPool(pack, questions)
        }
    }

    fun loadSpecial(ctx: SubgameContext, loaded: Set<String>): List<BrainQuestion> {
        // If there is no special file, no special questions are loaded.
        val raw = runCatching {
            ctx.readAsset("games/bigbrain/packs/special.json")
        }.getOrNull() ?: return emptyList()
        // An asset counts as present only when readAsset returns non-null without throwing.
        return parse(raw, "special", loaded) { path ->
            runCatching { ctx.readAsset(path) != null }.getOrDefault(false)
        }
    }
}
