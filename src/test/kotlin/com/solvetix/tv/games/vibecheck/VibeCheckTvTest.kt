/*
 * Renders VibeScreenPreview on a 1920x1080 landscape configuration, and moves one Compose state
 * through each VibeScreen phase. For every phase, checkShown is given the expected texts, and
 * shown is set inside its callback. The main clock's auto-advance is turned off, so frames move
 * only when the test's helpers advance it.
 */
package com.solvetix.tv.games.vibecheck

import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.solvetix.tv.games.ComponentActivityDeclared
import com.solvetix.tv.games.checkShown
import com.solvetix.tv.games.seat
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The TV screen of every phase, as TvScreen draws it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
class VibeCheckTvTest {
    /**
     * The compose rule is not annotated itself. It takes effect only through the chain below,
     * inside ComponentActivityDeclared.
     */
    private val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(ComponentActivityDeclared()).around(compose)

    @Test
    fun everyPhaseShowsOnTheTv() {
        val (ann, bo, cy) = seat("Ann", "Bo", "Cy")
        val card = VibeCard("red flag", "green flag")
        val marks = listOf(VibeScreen.Mark(bo, 20, 0), VibeScreen.Mark(cy, 57, 10))
        // A mutableStateOf, so setting shown recomposes the same content instead of setting it
        // again.
        var shown by mutableStateOf<VibeScreen>(VibeScreen.Intro)
        compose.mainClock.autoAdvance = false
        compose.setContent { VibeScreenPreview(shown) }
        fun show(s: VibeScreen, vararg texts: String) = compose.checkShown(s, texts) { shown = s }
        show(VibeScreen.Intro, "vibe check")
        show(VibeScreen.Clue(1, 5, card, ann, 40), "round 1 / 5", "one clue. no numbers.", "Ann is writing a clue…", "red flag", "green flag")
        // Bo is in the locked set, so 1 of the 2 guessers (Bo and Cy) shows as locked in.
        show(VibeScreen.Guess(1, 5, card, ann, "warm-ish", listOf(bo, cy), setOf(bo.id), 20), "where does it land? slide it on ur phone.", "“warm-ish”", "1 / 2 locked in")
        // With the spot null, the reveal shows the marks before the verdict.
        show(VibeScreen.Reveal(1, 5, card, ann, "warm-ish", marks, 2, null, 5), "where did everyone land?", "Ann says")
        // With the spot at 55, the verdict line appears, along with the giver's +5 and Cy's +10
        // mark (57 is 2 away).
        show(VibeScreen.Reveal(1, 5, card, ann, "warm-ish", marks, 2, 55, 5), "the verdict:", "the spot: 55   ·   Ann +5", "+10")
        show(VibeScreen.Skipped(2, 5, bo), "Bo choked.", "no clue. no points. moving on.")
        // The board's lines are passed in score order: Cy 10, Ann 5, Bo 0.
        show(VibeScreen.Outro(listOf(VibeScreen.BoardLine(cy, 10), VibeScreen.BoardLine(ann, 5), VibeScreen.BoardLine(bo, 0)), null), "vibes, ranked")
    }
}
