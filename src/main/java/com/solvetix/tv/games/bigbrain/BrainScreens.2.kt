package com.solvetix.tv.games.bigbrain

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.unit.dp
import com.solvetix.tv.ui.Backdrop
import com.solvetix.tv.ui.FinalBoard
import com.solvetix.tv.ui.WinnerBackdrop

private val Cyan = Color(0xFF52E6FF)

/**
 * Preview of any screen that composes the real screen content
 * (Backdrop + header + round content).
 * elapsedMs drives the live timer for a specific frame; Outro and Handoff show the final board.
 */
@Composable
fun BrainScreenPreview(s: BrainScreen, elapsedMs: Long? = null) {
    if (s is BrainScreen.Outro || s is BrainScreen.Handoff) {
        // The outer check already limits s to Outro or Handoff, so this return is never reached;
        // it only makes the when exhaustive.
        val board = when (s) {
            is BrainScreen.Outro -> s.board
            is BrainScreen.Handoff -> s.board
            else -> return
        }
        val story = when (s) {
            is BrainScreen.Outro -> s.story
            is BrainScreen.Handoff -> s.story
            else -> null
        }
        FinalBoard(
            heading = "brains, ranked",
            scoreStrips = board.map { it.player to it.score },
            accent = Cyan,
            outro = story,
            elapsedMs = elapsedMs,
            gameId = "bigbrain",
            playAgainHint = "big brain time",
        )
        // Returning here keeps the header and round content below from composing under the final
        // board.
        return
    }
    // The key restarts the clock whenever the screen changes.
    val age = brainAge(
        when (s) {
            is BrainScreen.Reveal -> "reveal" + s.no
            is BrainScreen.Standings -> "standings" + s.no
            else -> s::class.simpleName.orEmpty()
        },
        if (s is BrainScreen.Reveal || s is BrainScreen.Standings) elapsedMs else 6000L,
    )
    Layout(
        content = {
            Backdrop {
                // Box stacks its children in order, so the round content is drawn over the header
                // and backdrop.
                Box(Modifier.fillMaxSize()) {
                    // The backdrop gets a constant 0L time, so elapsedMs never drives it.
                    WinnerBackdrop({ 0L }, Modifier.fillMaxSize())
                    Header(s)
                    when (s) {
                        is BrainScreen.Setup -> SetupTV(s)
                        is BrainScreen.Category -> CategoryTV(s)
                        is BrainScreen.Question ->
                            if (s.card.question.kind != "standard") BrainChoiceTV(s, elapsedMs)
                            else QuestionTV(s)
                        is BrainScreen.Reveal ->
                            if (s.card.question.kind != "standard") BrainChoiceRevealTV(s, elapsedMs)
                            else RevealTV(s, age)
                        is BrainScreen.Standings -> StandingsTV(s, age)
                        is BrainScreen.Special -> BrainRoundTV(s.state, elapsedMs)
                        is BrainScreen.Sabotaged -> SabotageTV(s)
                        is BrainScreen.Drink -> DrinkTV(s)
                        is BrainScreen.Pick -> PickTV(s)
                        is BrainScreen.Wager -> WagerTV(s)
                        is BrainScreen.Handoff -> Unit
                        else -> Unit
                    }
                }
            }
        },
        measurePolicy = remember {
            // Remembered with no keys, since the policy reads nothing from s.
            MeasurePolicy { measurables, constraints ->
                val placeables = measurables.map { it.measure(constraints) }
                layout(constraints.maxWidth, constraints.maxHeight) {
                    // Every child is measured with the incoming constraints and placed at the
                    // origin, so children overlap rather than flow.
                    placeables.forEach { it.place(0, 0) }
                }
            }
        },
    )
}

/**
 * Offset comes before size, so at(10, 20, 100, 50) moves the element 10dp right and 20dp down and
 * then sizes it 100dp by 50dp.
 */
fun at(x: Int, y: Int, w: Int, h: Int): Modifier =
    Modifier.offset(x.dp, y.dp).size(w.dp, h.dp)
