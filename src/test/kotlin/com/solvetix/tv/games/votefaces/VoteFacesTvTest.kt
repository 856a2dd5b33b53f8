/*
 * Builds a VoteFacesController on a throwaway TableContext, made of a new CoroutineScope with its
 * own Job and a fresh TestCoroutineScheduler. The controller is never started; the test uses only
 * its ScreenPreview. It moves one Compose state through each ScreenState on a 1920x1080 landscape
 * configuration, and checks through checkShown the texts each phase draws. The main clock's
 * auto-advance is off, so frames move only when the test's helpers advance it.
 */
package com.solvetix.tv.games.votefaces

import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.solvetix.tv.games.ComponentActivityDeclared
import com.solvetix.tv.games.TableContext
import com.solvetix.tv.games.checkShown
import com.solvetix.tv.games.seat
import com.solvetix.tv.games.votefaces.VoteFacesController.ScoreEntry
import com.solvetix.tv.games.votefaces.VoteFacesController.ScreenState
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
class VoteFacesTvTest {
    /**
     * The compose rule takes effect only through the rule chain below, inside
     * ComponentActivityDeclared.
     */
    private val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(ComponentActivityDeclared()).around(compose)

    @Test
    fun everyPhaseShowsOnTheTv() {
        val players = seat("Ann", "Bo", "Cy")
        val (ann, bo, cy) = players
        // Only ScreenPreview is called on this controller.
        val vf = VoteFacesController(TableContext(CoroutineScope(Job()), TestCoroutineScheduler(), players))
        val q = "most likely to fight a goose and lose"
        // Ann and Cy vote for Bo, and Bo votes for Ann.
        val order = listOf(VoteReveal(ann.id, bo.id), VoteReveal(cy.id, bo.id), VoteReveal(bo.id, ann.id))
        // The board has Bo on 2 points with one title, and Ann and Cy on 0. Only Cy's entry has
        // the last flag set.
        val board = listOf(ScoreEntry(bo, 2, listOf("Goose Liability"), false), ScoreEntry(ann, 0, emptyList(), false), ScoreEntry(cy, 0, emptyList(), true))
        var shown by mutableStateOf<ScreenState>(ScreenState.Intro)
        compose.mainClock.autoAdvance = false
        compose.setContent { vf.ScreenPreview(shown) }
        fun show(s: ScreenState, vararg texts: String) = compose.checkShown(s, texts) { shown = s }
        show(ScreenState.Intro, "votefaces", "cursed 'most likely to ___' voting")
        show(ScreenState.PromptPhase(1, 5, q), "round 1 / 5", "the prompt", q)
        // One of the three voters is counted, with 12 seconds left. Every voter's name, Cy's
        // included, is on screen.
        show(ScreenState.VotingPhase(1, 5, q, players.map { VoterBrief(it.id, it.name, it.colorIndex) }, 1, 12), "pick a face on ur phone", "12s", "1 / 3 locked in", q, "Cy")
        // With 2 of the 3 votes counted, the screen is still counting.
        show(ScreenState.RevealPhase(q, order, 2, false, listOf(bo.id), "Goose Liability", players), "the verdict", "counting the votes")
        // With all 3 votes counted but no crown yet, the room's answer is being built up.
        show(ScreenState.RevealPhase(q, order, 3, false, listOf(bo.id), "Goose Liability", players), "and the room says")
        // Once crowned, the winner's name and the lowercased title in quotes are shown.
        show(ScreenState.RevealPhase(q, order, 3, true, listOf(bo.id), "Goose Liability", players), "Bo", "\"goose liability\"")
        // Bo's 2 points appear on the board after round 1.
        show(ScreenState.TallyPhase(1, 5, board, listOf(bo.id), "Goose Liability"), "after round 1", "scoreboard", "2")
        show(ScreenState.FinalPhase(listOf(bo), board), "ultimate menace")
    }
}
