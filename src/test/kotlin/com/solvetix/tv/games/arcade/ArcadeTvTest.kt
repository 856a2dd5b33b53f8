/*
 * Drives the arcade controller's TV composable through a fixed list of screen states and checks
 * the texts each one draws. TvScreen is composed once, and each check swaps the shown state
 * through showForPreview. That lets one controller render the intro, play, results and outro
 * screens and every live scene that a play state carries. The result rows, award cards and a
 * stepped floor game are built first because later states embed them.
 */
package com.solvetix.tv.games.arcade

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.solvetix.tv.games.ComponentActivityDeclared
import com.solvetix.tv.games.TableContext
import com.solvetix.tv.games.arcade.ArcadeController.ScreenState
import com.solvetix.tv.games.arcade.party.FloorGame
import com.solvetix.tv.games.arcade.party.FloorGeometry
import com.solvetix.tv.games.arcade.party.Stage
import com.solvetix.tv.games.checkShown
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

/** Every arcade screen and live scene, as TvScreen draws it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
class ArcadeTvTest {
    /**
     * The compose rule is kept as a plain field so that the rule chain below decides its order.
     */
    private val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * ComponentActivityDeclared is the outer rule, so it is applied before the compose rule
     * launches the activity and is removed after it.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(ComponentActivityDeclared()).around(compose)

    @Test
    fun everyPhaseAndSceneShowsOnTheTv() {
        val players = seat("Ann", "Bo", "Cy")
        val (ann, bo, cy) = players
        // The controller gets a fresh scope and a test scheduler that nothing here advances, so
        // only the states pushed by show are drawn.
        val ac = ArcadeController(TableContext(CoroutineScope(Job()), TestCoroutineScheduler(), players))
        // Scene timestamps are set relative to this wall-clock time. For example, a play state
        // started 3 s ago with 10_000 ms to run.
        val now = System.currentTimeMillis()
        val rows = listOf(
            ArcadeController.ResultRow(ann, 1, 48, "48 taps", 5),
            ArcadeController.ResultRow(bo, 2, 31, "31 taps", 3),
            ArcadeController.ResultRow(cy, 3, 12, "12 taps", 2),
        )
        // Final totals replace each row's score with its award points, so Ann's total is 5 and its
        // display comes from ptsWords.
        val totals = rows.map { it.copy(score = it.points, display = ptsWords(it.points)) }
        // The award cards are picked from the totals and the single round of rows; the outro check
        // expects every card title on screen.
        val cards = pickToyAwards(totals, listOf(rows), emptyMap(), true, ArcadeRoom.Thumbs)
        // Runs 120 steps so that the floor snapshot shows a game already under way rather than its
        // start positions.
        val floor = FloorGame(Stage(), FloorGeometry()).also { it.start(players, 1) }
        repeat(120) { floor.step() }
        // Wraps any scene in round 2 of 3 of tap frenzy, turns each result row into a live row and
        // flags only rank 1 as the leader.
        fun play(scene: Scene?) = ScreenState.Play(2, 3, "tap frenzy", 7, rows.map { ArcadeController.LiveRow(it.player, it.score, it.display, it.rank == 1) }, scene, now - 3_000, 10_000)
        // With auto-advance off, the main clock moves only when checkShown advances it, so timed
        // animations don't race the assertions.
        compose.mainClock.autoAdvance = false
        compose.setContent { ac.TvScreen() }
        // Each call pushes the state through showForPreview and then checks that every given text
        // is drawn.
        fun show(s: ScreenState, vararg texts: String) = compose.checkShown(s, texts) { ac.showForPreview(s) }
        show(ScreenState.Intro(2, 3, "tap frenzy", "tap the button as fast as humanly possible.", 5, "52 taps · ann", now),
            "tap frenzy", "starts in", "house record", "52 taps   ann")
        show(play(null), "seconds left", "Ann", "48 taps")
        show(ScreenState.Results(2, 3, "tap frenzy", rows, "Ann", "Cy"), "Ann", "Bo", "31 taps", "+5 pts", "new house record", "Cy came last. drink.")
        show(ScreenState.Outro(totals, cards, 9_000), "thumb olympics, final", *cards.map { it.title }.toTypedArray())
        show(play(Scene.Nerve(1, 3, Scene.Nerve.Phase.CLIMB, now - 2_000, 0,
            players.map { Scene.Nerve.Seat(it, Scene.Nerve.Status.IN, 0, 10) })), "hold ur nerve", "let go to bank it.", "pot 1 of 3")
        show(play(Scene.Unique(Scene.Unique.Phase.REVEAL, now, 4, 3, players.mapIndexed { i, p -> Scene.Unique.Seat(p, i + 2) })),
            "lonely number", "Bo was alone on 3.")
        show(play(Scene.Potato(1, 3, Scene.Potato.Phase.LIVE, now, now - 4_000, bo.id, ann.id, now - 1_000,
            players.map { Scene.Potato.Seat(it, 20, false) })), "hot potato", "bomb 1 of 3", "Bo is holding it.")
        show(play(Scene.Missing(1, 4, Scene.Missing.Phase.GUESS, now + 5_000,
            players.map { Scene.Missing.Member(it.id, it.name, it.colorIndex, null, it) }, 1, bo.id, emptySet(), 1, 3)),
            "who left", "1 of 3 answered")
        show(ScreenState.Intro(1, 3, "the floor is lying", "stand still and ur tile drops.", 5, null, now), "last toy up wins.", "round 1 of 3")
        // No texts are given for the party scene, so this check only needs the floor snapshot to
        // render.
        show(play(Scene.Party("floor", floor.stage, floor.geometry, floor.snapshot(), now - 2_000)))
    }
}
