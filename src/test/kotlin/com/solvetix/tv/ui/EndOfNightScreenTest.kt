/*
 * Renders EndOfNightScreen at one frozen instant inside a Robolectric ComponentActivity, with
 * native graphics so real pixels are drawn. The test counts exact lime pixels in a screenshot of
 * the window, then checks that "new game night" holds focus and that a centre key press calls the
 * callback. The order of setup matters: the activity is registered with the package manager before
 * the launch, and touch mode is switched off before any focus checks.
 */
package com.solvetix.tv.ui

import android.app.Application
import android.content.ComponentName
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.solvetix.tv.game.GameResult
import com.solvetix.tv.game.GameResult.ScoreLine
import com.solvetix.tv.state.AvatarStore
import com.solvetix.tv.state.GameState
import com.solvetix.tv.state.GameState.NightStanding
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
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EndOfNightScreenTest {
    /**
     * The rule starts no activity of its own. ActivityScenario launches it after the setup below.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun theFirstAwardDocksOnStageAndNewNightHasTheFocus() {
        // colour 1 is lime, which nothing else on screen uses before the standings.
        val a = Player("a", "ana", 1)
        // Player b takes colour 0, so player a is the only lime player.
        val b = Player("b", "bo", 0)
        val night = listOf(
            GameResult("g1", a, leaderboard = listOf(ScoreLine("a", 9), ScoreLine("b", 2))),
            GameResult("g2", a, leaderboard = listOf(ScoreLine("a", 7), ScoreLine("b", 3))),
        )
        // The standings match the two games: a has 9 + 7 = 16 and b has 2 + 3 = 5.
        val state = GameState.LobbyState(
            roomCode = "ABCD", endOfNight = true, nightResults = night,
            finalStandings = listOf(NightStanding(a, 16, emptyList(), 1), NightStanding(b, 5, emptyList(), 2)),
        )
        // Counts how many times the new-night callback runs.
        var newNights = 0
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Registers ComponentActivity with the shadow package manager so that ActivityScenario can
        // resolve it in the test app.
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        // With touch mode off, focus stays visible on a node and key presses go to the focused
        // node.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        // Pinned 300 ms into the first award's stage: the big card with the winner's initial disc.
        val at = NightTimeline(1, 1).awardAt(0) + 300L
        val scenario = ActivityScenario.launch(ComponentActivity::class.java).onActivity {
            it.setContent { SolvetixTheme { EndOfNightScreen(state, AvatarStore(), { newNights++ }, frozenAt = at) } }
        }
        // Waits for composition and layout to finish before the view is drawn into the bitmap.
        compose.waitForIdle()
        // Converts the Compose colour to an ARGB int so that it can be compared with
        // Bitmap.getPixel.
        val lime = SolvetixColors.lime.toArgb()
        var limeCount = 0
        scenario.onActivity {
            val view = it.window.decorView
            val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(shot))
            // Only exact matches are counted, so blended edge pixels are left out. The threshold
            // of 500 is therefore a lower bound.
            for (y in 0 until shot.height) for (x in 0 until shot.width) if (shot.getPixel(x, y) == lime) limeCount++
        }
        assertTrue("the award card is drawn in the winner's colour ($limeCount px)", limeCount > 500)
        compose.onNodeWithText("new game night").assertIsFocused()
        // DirectionCenter is sent to the root and goes to the focused "new game night" button.
        compose.onRoot().performKeyInput { pressKey(Key.DirectionCenter) }
        compose.waitForIdle()
        assertEquals(1, newNights)
    }
}
