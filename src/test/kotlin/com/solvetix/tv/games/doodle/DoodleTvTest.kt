/*
 * Sets each DoodleScreen variant into one Compose state, which DoodleScreenPreview draws at a
 * 1920x1080 landscape size. For each variant, checkShown confirms that the listed texts appear
 * once the state changes. The variants cover the intro, choosing, drawing with its guess feed,
 * both kinds of turn end, a skipped turn and the outro.
 */
package com.solvetix.tv.games.doodle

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
class DoodleTvTest {
    /**
     * Runs only inside the rule chain below, with ComponentActivityDeclared outside it.
     */
    private val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(ComponentActivityDeclared()).around(compose)

    @Test
    fun everyPhaseShowsOnTheTv() {
        val (ann, bo, cy) = seat("Ann", "Bo", "Cy")
        // Two crossing strokes and a single-point stroke, reused by the drawing, turn-end and
        // story screens.
        val ink = listOf(listOf(100, 100, 900, 900), listOf(900, 100, 100, 900), listOf(500, 500))
        // The guess feed mixes a line with text and lines with null text. Their rendering is
        // checked through "a cross", "is so close" and "got it!" on the drawing screen.
        val feed = listOf(DoodleScreen.FeedLine(bo, "a cross"), DoodleScreen.FeedLine(cy, null, true), DoodleScreen.FeedLine(bo, null))
        val gains = listOf(DoodleScreen.Gain(ann, 3, true), DoodleScreen.Gain(bo, 9))
        val picture = DoodleRoundStory(ann.id, "hot dog", Curse.UPSIDE_DOWN, ink, listOf(bo.id))
        var shown by mutableStateOf<DoodleScreen>(DoodleScreen.Intro)
        // The clock only moves when advanced, so screen transitions stay in step with each check.
        compose.mainClock.autoAdvance = false
        compose.setContent { DoodleScreenPreview(shown) }
        fun show(s: DoodleScreen, vararg texts: String) = compose.checkShown(s, texts) { shown = s }
        show(DoodleScreen.Intro, "cursed doodles")
        show(DoodleScreen.Choosing(1, 5, ann, Curse.GHOST, 8), "drawing 1 / 5", "Ann is picking a word", "cursed: ghost ink", "everyone else: get ready to guess on ur phone.")
        // Only Bo is in the got-it list, out of two guessers, so "1 / 2 got it" is expected.
        show(DoodleScreen.Draw(1, 5, ann, Curse.UPSIDE_DOWN, "h _ _   _ _ _", ink, feed, listOf(bo, cy), listOf(bo.id), 31),
            "Ann is drawing", "H", "a cross", "is so close", "got it!", "1 / 2 got it")
        show(DoodleScreen.TurnEnd(1, 5, ann, Curse.FAT, "hot dog", ink, gains), "it was:", "drew it", "+9", "D")
        // A turn whose only gain is the drawer's zero is expected to read "nobody got it.", with
        // "no curse" for Curse.NONE.
        show(DoodleScreen.TurnEnd(2, 5, bo, Curse.NONE, "crab", ink, listOf(DoodleScreen.Gain(bo, 0, true))), "nobody got it.", "no curse")
        show(DoodleScreen.Skipped(3, 5, cy), "the artist has left the building.", "Cy is gone. next drawing.")
        // The outro is passed a board, null and the story of one picture. Only its heading is
        // checked.
        show(DoodleScreen.Outro(listOf(DoodleScreen.BoardLine(bo, 9), DoodleScreen.BoardLine(ann, 3)), null, picture), "the gallery")
    }
}
