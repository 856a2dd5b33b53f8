package com.solvetix.tv.games.lastcall

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.solvetix.tv.state.Player
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The TV shows the higher-or-lower number, the answer tabs, and each drinker with their sips. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class LastCallTvTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun cardAndResultShowTheNumbersAndTheSips() {
        val ann = Player("a", "ann", 0)
        val bob = Player("b", "bob", 1)
        var screen: LcScreen by mutableStateOf(
            LcScreen.Card(2, 5, LcKind.HIGHLOW, "higher or lower than 3?", listOf(ann, bob), setOf("a"), 12, number = 3),
        )
        compose.setContent { LastCallScreenPreview(screen) }
        compose.onNodeWithText("3").assertIsDisplayed()
        compose.onNodeWithText("higher").assertIsDisplayed()
        compose.onNodeWithText("lower").assertIsDisplayed()

        screen = LcScreen.Result(2, 5, LcKind.HIGHLOW, "higher or lower than 3?", "it was 7. higher it is.",
            listOf(LcScreen.Drink(bob, 1)), number = 3, next = 7)
        compose.onNodeWithText("7").assertIsDisplayed()
        compose.onNodeWithText("bob").assertIsDisplayed()
        compose.onNodeWithText("1 sip").assertIsDisplayed()
    }
}
