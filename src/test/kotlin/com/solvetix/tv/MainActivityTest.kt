/*
 * Drives MainActivity under Robolectric through a Compose test rule. One test reads the room code
 * from gameState, clicks two lobby switches by their labels, opens settings and goes back,
 * checking the visible text and the game state after each step.
 */
package com.solvetix.tv

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The program's start: MainActivity comes up with the lobby, its server, and keys that react. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class MainActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnTheLobbyWhoseKeysReact() {
        val activity = compose.activity
        compose.waitForIdle()
        // This snapshot's roomCode is reused after the settings round trip, so the test expects
        // the room code to stay the same when the screen changes.
        val state = activity.gameState.state.value
        compose.onNodeWithText("room ${state.roomCode}").assertIsDisplayed()
        assertTrue("the phones' server runs", activity.server != null)

        // Nodes are found by their whole label, so after a click the old label is gone and the
        // checks below look for the new one, such as "after dark: on".
        compose.onNodeWithText("after dark: off").performClick()
        compose.onNodeWithText("drinking: off").performClick()
        compose.waitForIdle()
        assertTrue(activity.gameState.state.value.afterDark)
        assertTrue(activity.gameState.state.value.drinking)
        compose.onNodeWithText("after dark: on").assertIsDisplayed()

        compose.onNodeWithText("settings").performClick()
        compose.onNodeWithText("house keeping").assertIsDisplayed()
        activity.onBackPressedDispatcher.onBackPressed()
        compose.waitForIdle()
        compose.onNodeWithText("room ${state.roomCode}").assertIsDisplayed()
        // No phone has joined in this test, so the player list must still be empty.
        assertEquals(0, activity.gameState.state.value.players.size)
    }
}
