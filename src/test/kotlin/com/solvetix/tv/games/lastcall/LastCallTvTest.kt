package com.solvetix.tv.games.lastcall

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import com.solvetix.tv.Screenshots
import com.solvetix.tv.state.Player
import java.io.File
import java.time.Duration
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The TV draws the card, the result (higher-or-lower number, drinkers with sips) and the tab. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class LastCallTvTest {
    @Test
    fun cardResultAndTabAreDrawn() {
        val ann = Player("a", "ann", 0)
        val bob = Player("b", "bob", 1)
        val screens = listOf(
            "card" to LcScreen.Card(2, 5, LcKind.HIGHLOW, "higher or lower than 3?", listOf(ann, bob), setOf("a"), 12, number = 3),
            "result" to LcScreen.Result(2, 5, LcKind.HIGHLOW, "higher or lower than 3?", "it was 7. higher it is.",
                listOf(LcScreen.Drink(bob, 1)), number = 3, next = 7),
            "tab" to LcScreen.Outro(listOf(LcScreen.TabLine(ann, 0, 4), LcScreen.TabLine(bob, 3, 2))),
        )
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        try {
            var shown: LcScreen by mutableStateOf(screens.first().second)
            activity.get().setContent { LastCallScreenPreview(shown) }
            for ((name, screen) in screens) {
                shown = screen
                Snapshot.sendApplyNotifications()
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
                val png = Screenshots.capture(activity.get(), File(Screenshots.dir, "lastcall-$name.png"))
                val colours = Screenshots.distinctColors(png).size
                assertTrue("$name drawn: $colours colours", colours > 10)
            }
        } finally {
            activity.pause().stop().destroy()
        }
    }
}
