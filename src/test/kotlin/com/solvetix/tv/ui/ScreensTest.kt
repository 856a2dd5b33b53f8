/*
 * Robolectric Compose tests for the lobby, admin, final-board and FitText screens. The shared show
 * helper registers ComponentActivity and turns touch mode off. It then launches the activity, sets
 * the content inside SolvetixTheme and waits until idle. Tests that change what is on screen after
 * launch do it through Compose state objects (mutableStateOf, mutableLongStateOf), so the running
 * composition recomposes. Replacing a plain captured value would not do that. Taps and key presses
 * go through the compose rule, and lists or callbacks record what the screens reported.
 */
package com.solvetix.tv.ui

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.solvetix.tv.game.AdminActions
import com.solvetix.tv.game.AdminModel
import com.solvetix.tv.game.GameResult
import com.solvetix.tv.game.Remembered
import com.solvetix.tv.game.SubgameRegistry
import com.solvetix.tv.state.AvatarStore
import com.solvetix.tv.state.GameState
import com.solvetix.tv.state.Player
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Each call launches a new activity, and every test calls it once.
     */
    private fun show(content: @Composable () -> Unit) {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        // A TV is driven by keys, not touch.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        // The content is wrapped in SolvetixTheme here, so each test passes only the screen
        // itself.
        ActivityScenario.launch(ComponentActivity::class.java).onActivity { it.setContent { SolvetixTheme(content) } }
        compose.waitForIdle()
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun theLobbyFocusesTheFirstGameAndOffersEndNightOnlyAfterAGame() {
        val started = mutableListOf<String>()
        // Uses the first two offered games as the lobby's list.
        val games = SubgameRegistry.offered.take(2)
        var state = GameState.LobbyState(roomCode = "ABCD")
        // The lobby reads shown.value, so assigning it later recomposes the screen. Reassigning
        // state alone would not.
        val shown = mutableStateOf(state)
        show {
            LobbyScreen(
                shown.value, null, AvatarStore(), { started += it }, {}, {}, {}, emptyList(), {}, "", null, {}, games,
            )
        }
        // Uses substring matching because the focused node's text contains more than the display
        // name.
        compose.onNodeWithText(games[0].displayName, substring = true).assertIsFocused()
        compose.onRoot().performKeyInput { pressKey(Key.DirectionCenter) }
        compose.waitForIdle()
        // The centre press starts the focused first game, and its id is recorded.
        assertEquals(listOf(games[0].id), started)
        compose.onNodeWithText("room ABCD").assertExists()
        compose.onNodeWithText("end night").assertDoesNotExist()
        // Giving the state a recentResult is what makes "end night" appear.
        state = state.copy(recentResult = GameResult(games[0].id))
        shown.value = state
        // The finder waits for the recomposition, so no explicit waitForIdle is needed here.
        compose.onNodeWithText("end night").assertExists()
    }

    @Test
    fun adminKicksAndClearedRecordsNeedASecondPress() {
        val kicked = mutableListOf<String>()
        val cleared = mutableListOf<String>()
        show {
            AdminScreen(
                AdminModel(players = listOf(Player("p1", "ana", 0)), people = listOf(Remembered("r1", "bo", 3, 1, 10, admin = false))),
                AdminActions(kick = { kicked += it }, clearScores = { cleared += it }),
            )
        }
        // The first press only arms the kick: nothing is recorded, and the label changes to "sure?
        // again".
        compose.onNodeWithText("kick").performClick()
        assertEquals(emptyList<String>(), kicked)
        // The second press on the armed label sends p1's id.
        compose.onNodeWithText("sure? again").performClick()
        assertEquals(listOf("p1"), kicked)
        // Clearing a record also needs two presses, and its armed label reads "sure?".
        compose.onNodeWithText("clear record").performClick()
        assertEquals(emptyList<String>(), cleared)
        compose.onNodeWithText("sure?").performClick()
        assertEquals(listOf("r1"), cleared)
    }

    @Test
    fun theFinalBoardRoastsLastPlaceAtTheRoastMoment() {
        // The rows are unsorted, and cy on 1 is the clear last place, so story.roast is non-null
        // for the !! below.
        val rows = listOf(Player("b", "bo", 1) to 5, Player("a", "ana", 0) to 9, Player("c", "cy", 2) to 1)
        val story = finaleStory(rows, drinking = false)
        // Starts at 7000 ms, before the roast moment for three rows.
        val at = mutableLongStateOf(7_000L)
        // scoreLabels replaces b's score with the text "3 sips".
        show { FinalBoard("the tab", rows, story, "lastcall", scoreLabels = mapOf("b" to "3 sips"), elapsedMs = at.longValue) }
        compose.onNodeWithText("3 sips").assertExists()
        compose.onNodeWithText(story.roast!!).assertDoesNotExist()
        // Moving the elapsed time to the three-row roastAt recomposes the board, and the roast
        // appears.
        at.longValue = FinaleTimeline(rows.size).roastAt
        compose.onNodeWithText(story.roast!!).assertExists()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text measuring, so the prompt wraps
    fun aTwoLineFitTextGivenOnlyASizeKeepsItsLinesApart() {
        var laid: TextLayoutResult? = null
        // The box is 700 by 400 dp and the text is 112 sp with up to two lines. onTextLayout keeps
        // the latest layout result.
        show { Box(Modifier.size(700.dp, 400.dp)) { FitText("who would win in a fight with a goose", fontSize = 112.sp, maxLines = 2, onTextLayout = { laid = it }) } }
        val layout = laid!!
        assertEquals(2, layout.lineCount)
        // Converts the layout's font size to pixels using the layout's own density, so it compares
        // with the line bounds in the same unit.
        val fontPx = with(layout.layoutInput.density) { layout.layoutInput.style.fontSize.toPx() }
        // The first line's height must be at least the font size, so the two lines do not overlap.
        assertTrue("line height ${layout.getLineBottom(0) - layout.getLineTop(0)} under font size $fontPx", layout.getLineBottom(0) - layout.getLineTop(0) >= fontPx)
    }
}
