/*
 * Checks that the impostor game's TV screen draws each ScreenState with its expected text, under
 * Robolectric at a 1920x1080 landscape size. One controller is built for three seated players on a
 * throwaway coroutine scope and test scheduler, and its ScreenPreview becomes the Compose content
 * once. A mutableStateOf holder then swaps the state passed in, so each check recomposes the same
 * tree instead of setting new content. The checks run in order: intro, round intro, observing,
 * voting, three reveal stages, a notice and the final board.
 */
package com.solvetix.tv.games.impostor

import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.solvetix.tv.games.ComponentActivityDeclared
import com.solvetix.tv.games.TableContext
import com.solvetix.tv.games.checkShown
import com.solvetix.tv.games.impostor.ImpostorController.ScoreEntry
import com.solvetix.tv.games.impostor.ImpostorController.ScreenState
import com.solvetix.tv.games.seat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.test.TestCoroutineScheduler
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The TV screen of every phase, as TvScreen draws it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
class ImpostorTvTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * ComponentActivityDeclared is the outer rule, so it is applied before the Compose rule starts
     * and is torn down after it ends.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(ComponentActivityDeclared()).around(compose)

    @Test
    fun everyPhaseShowsOnTheTv() {
        val players = seat("Ann", "Bo", "Cy")
        val (ann, bo, cy) = players
        // The fresh Job is never cancelled here, and the scheduler is never advanced, so only the
        // state handed to ScreenPreview decides what is drawn.
        val imp = ImpostorController(TableContext(CoroutineScope(Job()), TestCoroutineScheduler(), players))
        val task = Tasks.pool(false).first()
        val order = listOf(Accusation(ann.id, bo.id), Accusation(cy.id, bo.id), Accusation(bo.id, ann.id))
        val board = listOf(ScoreEntry(ann, 1, false), ScoreEntry(cy, 1, false), ScoreEntry(bo, 0, true))
        var shown by mutableStateOf<ScreenState>(ScreenState.Intro)
        // With auto-advance off, the test clock does not run animations by itself; time moves only
        // when the test advances it.
        compose.mainClock.autoAdvance = false
        compose.setContent { imp.ScreenPreview(shown) }
        // Hands checkShown the state, the texts expected for it, and a lambda that swaps the shown
        // state.
        fun show(s: ScreenState, vararg texts: String) = compose.checkShown(s, texts) { shown = s }
        show(ScreenState.Intro, "impostor minute", "one of u has a job to do")
        show(ScreenState.IntroRound(1, 3), "round 1 / 3", "watch the room.")
        show(ScreenState.ObservePhase(1, 3, 40), "be normal.", "40s")
        // All three players are voters and 2 have accused, so the screen should read "2 / 3
        // accusations"; "Cy" checks that voter names appear.
        show(ScreenState.VotingPhase(1, 3, players.map { VoterBrief(it.id, it.name, it.colorIndex) }, 2, 15), "accuse someone on ur phone.", "who had the task?", "2 / 3 accusations", "Cy")
        // Ann and Cy accuse Bo, and Bo accuses Ann. Across the three reveal calls only the sixth
        // argument (2, then 3) and the seventh (false, then true) change, and each step expects a
        // different line of the verdict.
        show(ScreenState.RevealPhase(players, bo.id, task.tag, task.instruction, order, 2, false, true), "the verdict:", "the accusations")
        show(ScreenState.RevealPhase(players, bo.id, task.tag, task.instruction, order, 3, false, true), "but it was really")
        show(ScreenState.RevealPhase(players, bo.id, task.tag, task.instruction, order, 3, true, true), "caught", "Bo", task.tag, task.instruction)
        show(ScreenState.Notice("impostor left. round void."), "impostor left. round void.")
        // On the board Ann and Cy each have 1 point, and Bo has 0 with its flag set.
        show(ScreenState.FinalPhase(listOf(ann, cy), board), "the faces")
    }
}
