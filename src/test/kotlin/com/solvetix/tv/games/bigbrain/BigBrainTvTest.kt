/*
 * Renders BigBrainScreenPreview for one hand-built state per phase and special round, checks the
 * texts each one draws, and writes each screen to Screenshots.dir as bigbrain-<name>.png. A single
 * mutableStateOf feeds the composition, so assigning it inside checkShown recomposes the same
 * content with the next state. The questions, locks and rows are literals, so every check depends
 * only on what the screen makes of them.
 */
package com.solvetix.tv.games.bigbrain

import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.solvetix.tv.Screenshots
import com.solvetix.tv.games.ComponentActivityDeclared
import com.solvetix.tv.games.checkShown
import com.solvetix.tv.games.seat
import com.solvetix.tv.ui.FinaleStory
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The TV screen of every phase, as TvScreen draws it; each is also written as a PNG. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
class BigBrainTvTest {
    /**
     * The compose rule is kept as a field so that the rule chain decides its order.
     */
    private val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * ComponentActivityDeclared wraps the compose rule, so it is in place before the activity is
     * launched.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(ComponentActivityDeclared()).around(compose)

    @Test
    fun everyPhaseAndSpecialRoundShowsOnTheTv() {
        val players = seat("Ann", "Bo", "Cy")
        val (ann, bo, cy) = players
        // The first pack that BrainPacks loads gives the general knowledge name shown on several
        // screens.
        val general = BrainPacks.all.first()
        // The answers are reshuffled with "eight" at index 1, which is why the last argument is 1.
        val std = BrainShuffled(BrainQuestion("g1", "general", "how many legs does a spider have?", listOf("eight", "six", "ten", "twelve"), "spiders are not insects."), listOf("six", "eight", "ten", "twelve"), 1)
        // Special questions have no answer list and take -1 as the index of the right slot.
        val closest = BrainShuffled(BrainQuestion("c1", "general", "how many days in a leap year?", emptyList(), "29 february.", "closest",
            BrainSpecial(answer = 366, min = 300, max = 400, unit = "days", hint = "one more than usual")), emptyList(), -1)
        val pin = BrainShuffled(BrainQuestion("p1", "general", "where is paris?", emptyList(), "on the seine.", "pin",
            BrainSpecial(place = "paris", lat = 48.86, lon = 2.35, km = 50.0)), emptyList(), -1)
        val rows = listOf(BrainRow(ann, 1880, 1, 2), BrainRow(bo, 880, 2, 1), BrainRow(cy, 0, 3, 3))
        // Composition starts on a setup screen with only general switched on and Ann named as
        // host.
        var shown by mutableStateOf<BrainScreen>(BrainScreen.Setup(listOf(BrainPool(general, listOf(std.question))), BrainSetup(on = setOf("general")), players, "Ann", false))
        // The clock moves only when checkShown advances it.
        compose.mainClock.autoAdvance = false
        compose.setContent { BrainScreenPreview(shown) }
        fun show(name: String, s: BrainScreen, vararg texts: String) {
            // Substring matching lets short texts such as "how many legs" match inside longer
            // drawn lines; each screen is captured after its check passes.
            compose.checkShown(name, texts, 6_000, substring = true) { shown = s }
            Screenshots.capture(compose.activity, File(Screenshots.dir, "bigbrain-$name.png"))
        }
        show("setup", shown, "general knowledge")
        show("category", BrainScreen.Category(1, 10, general, players), "question 1 of 10", "general knowledge")
        show("question", BrainScreen.Question(1, 10, std, players, setOf(ann.id), 12_000L), "how many legs", "eight", "six")
        // Real or made up runs on a 10 s clock: with 9 s left a lock is still worth the full 1000.
        val realFake = BrainShuffled(BrainQuestion("r1", "general", "a spider has eight legs.", listOf("real", "made up"), "it does.", "realfake"), listOf("real", "made up"), 0)
        show("realfake", BrainScreen.Question(2, 10, realFake, players, emptySet(), 9_000L), "a spider has eight legs.", "1000")
        // Ann's lock is on slot 1, the right index of the shuffled question, which is what the
        // reveal praises.
        show("reveal", BrainScreen.Reveal(1, 10, std, players, mapOf(ann.id to BrainLock(1, 900, 1000), bo.id to BrainLock(0, 3000, 0)), mapOf(ann.id to 1000), ann.id), "eight. ur toys knew.", "fastest")
        show("round", BrainScreen.Special(BrainRoundState(3, 10, closest, players, "round", 3000L)), "closest wins")
        // The range line is built from min, max and unit, giving "300 to 400 days".
        show("closest", BrainScreen.Special(BrainRoundState(3, 10, closest, players, "special_open", 14_000L, mapOf(bo.id to BrainResponse.Guess(360)))), "how many days", "300 to 400 days", "14 s")
        // Bo's guess and his gain of 1000 appear together on one reveal line.
        show("closest-reveal", BrainScreen.Special(BrainRoundState(3, 10, closest, players, "reveal", 7_000L, mapOf(bo.id to BrainResponse.Guess(360)), gains = mapOf(bo.id to 1000))), "366 days", "Bo: 360  +1000")
        show("pin-reveal", BrainScreen.Special(BrainRoundState(8, 10, pin, players, "reveal", 7_000L, mapOf(cy.id to BrainResponse.Pin(BrainPin(0.51, 0.23))))), "paris", "Cy:")
        show("sabotaged", BrainScreen.Sabotaged(listOf(BrainSabotageRow(bo, ann, "short"))), "sabotage.", "short timer")
        show("standings", BrainScreen.Standings(5, 10, rows), "Ann")
        show("wager", BrainScreen.Wager(10, 10, general, players, setOf(bo.id), 15_000L), "final wager.")
        show("final", BrainScreen.Handoff(rows, FinaleStory()), "brains, ranked")
    }
}
