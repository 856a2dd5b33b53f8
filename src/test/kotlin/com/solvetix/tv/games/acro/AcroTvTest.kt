/*
 * Draws AcroScreenPreview in a fixed 1920×1080 landscape setup and checks that each AcroScreen
 * phase shows its key texts. The screen sits in Compose state, so each show call swaps the phase
 * in place. checkShown then applies that change and moves the paused main clock on by a second
 * before looking for the texts.
 */
package com.solvetix.tv.games.acro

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
class AcroTvTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(ComponentActivityDeclared()).around(compose)

    @Test
    fun everyPhaseShowsOnTheTv() {
        val (ann, bo, cy) = seat("Ann", "Bo", "Cy")
        val lines = listOf(
            AcroScreen.Line(bo, "tall ants sing", 2, 7, true),
            AcroScreen.Line(ann, "two angry seals", 1, 2, false),
            AcroScreen.Line(cy, "tiny alpine snail", 0, 0, false),
        )
        var shown by mutableStateOf<AcroScreen>(AcroScreen.Intro)
        // With auto-advance off, only checkShown's advanceTimeBy moves animations along.
        compose.mainClock.autoAdvance = false
        compose.setContent { AcroScreenPreview(shown) }
        // The screen itself is the label, so a failure message names the phase that was missing a
        // text.
        fun show(s: AcroScreen, vararg texts: String) = compose.checkShown(s, texts) { shown = s }
        show(AcroScreen.Intro, "u get random letters. make a sentence out of them. funniest one wins.")
        // One submitted id out of three seated players shows as "1 / 3 in".
        show(AcroScreen.Write(1, 5, "TAS", listOf(ann, bo, cy), setOf(bo.id), 42), "round 1 / 5", "one word per letter. in this order. on ur phone.", "1 / 3 in", "T", "S")
        show(AcroScreen.Vote(1, 5, "TAS", lines.map { it.text }, 1, 3, 20), "vote for the funniest. not ur own.", "1 / 3 voted", "two angry seals")
        // At reveal step 1, a "?" is expected next to Cy's name. At step 3, the verdict with Bo's
        // +7 is expected.
        show(AcroScreen.Reveal(1, 5, "TAS", lines, 1), "who wrote these?", "?", "Cy")
        show(AcroScreen.Reveal(1, 5, "TAS", lines, 3), "the verdict:", "Bo", "+7")
        show(AcroScreen.Empty(2, 5, "PDQ"), "the letters win this round.", "nobody wrote anything.")
        show(AcroScreen.Outro(listOf(AcroScreen.BoardLine(bo, 7), AcroScreen.BoardLine(ann, 2), AcroScreen.BoardLine(cy, 0))), "the wordsmiths")
    }
}
