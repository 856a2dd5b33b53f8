/*
 * Steps the Blankies TV screen through each phase at a 1920x1080 landscape size under Robolectric
 * with native graphics, and checks that the expected texts appear before saving a PNG of each
 * phase. A single Compose state holds the ScreenState to draw. Each step assigns a new state
 * inside checkShown, then captures the activity into Screenshots.dir. The two reveal steps also
 * check that authors' names stay face down until the reveal count reaches their line.
 */
package com.solvetix.tv.games.blankies

import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import com.solvetix.tv.Screenshots
import com.solvetix.tv.games.ComponentActivityDeclared
import com.solvetix.tv.games.TableContext
import com.solvetix.tv.games.blankies.BlankiesController.OutroLine
import com.solvetix.tv.games.blankies.BlankiesController.RevealLine
import com.solvetix.tv.games.blankies.BlankiesController.ScreenState
import com.solvetix.tv.games.blankies.BlankiesController.VoteLine
import com.solvetix.tv.games.checkShown
import com.solvetix.tv.games.seat
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.test.TestCoroutineScheduler
import org.junit.Assert.assertFalse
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
class BlankiesTvTest {
    /**
     * Not a rule on its own. It only runs through the chain below, which wraps it.
     */
    private val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * outerRule puts ComponentActivityDeclared outside the compose rule, so it is applied before
     * the activity launches and released after it closes.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(ComponentActivityDeclared()).around(compose)

    @Test
    fun everyPhaseShowsOnTheTvAndTheNamesComeOutFaceUp() {
        val players = seat("Ann", "Bo", "Cy")
        val game = BlankiesController(TableContext(CoroutineScope(Job()), TestCoroutineScheduler(), players))
        val prompt = "the real reason the wifi keeps dropping: ___"
        // Each line's author name must be absent at a low reveal count and present at the full
        // count of three.
        val lines = listOf(RevealLine("bo", "Bo", 1, "the cat", 2), RevealLine("ann", "Ann", 0, "ghosts", 1), RevealLine("cy", "Cy", 2, "mercury", 0))
        var shown by mutableStateOf<ScreenState>(ScreenState.Intro)
        // With auto-advance off, the test clock moves only when something advances it, so
        // animations cannot drift between a state change and its checks.
        compose.mainClock.autoAdvance = false
        compose.setContent { game.ScreenPreview(shown) }
        // Searches the unmerged tree with substring matching, so a name inside a longer text node
        // still counts as shown.
        fun has(text: String) = compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
        fun show(name: String, s: ScreenState, vararg texts: String) {
            // The state change is handed over as a lambda, so checkShown can apply it and then
            // look for every text in texts.
            compose.checkShown(name, texts, 6_000, substring = true) { shown = s }
            Screenshots.capture(compose.activity, File(Screenshots.dir, "blankies-$name.png"))
        }
        show("intro", ScreenState.Intro, "blankies", "fill the blank. roast the table.")
        show("submit", ScreenState.Submit(1, 3, prompt, 2, 3, 17), "round 1 / 3", "type on ur phone", prompt, "2 / 3 locked in", "17s")
        show("vote", ScreenState.Vote(1, 3, prompt, lines.map { VoteLine(it.authorId, it.text) }, 1, 3, 12), "pick the best. not ur own.", "the cat", "ghosts", "1 / 3 voted")
        // With only one line revealed, Cy's "mercury" line and Cy's name are expected, while the
        // other authors stay hidden.
        show("reveal-1", ScreenState.Reveal(1, 3, prompt, lines, 1), "the verdict:", "mercury", "who wrote this?", "Cy")
        // Any node containing "Bo" anywhere would fail this, so no other on-screen text may
        // contain that substring.
        assertFalse("Bo is still face down", has("Bo"))
        // At a count of three, every author, including Bo and Ann, is expected face up.
        show("reveal", ScreenState.Reveal(1, 3, prompt, lines, 3), "Bo", "Ann", "the cat")
        // The outro needs only its heading to pass. The board lines themselves are not checked.
        show("final", ScreenState.Outro(listOf(OutroLine("bo", "Bo", 1, 4), OutroLine("ann", "Ann", 0, 2), OutroLine("cy", "Cy", 2, 0))), "final cuts")
    }
}
