package com.solvetix.tv.games.arcade

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.solvetix.tv.game.SubgameContext
import com.solvetix.tv.game.SubgameController
import com.solvetix.tv.games.arcade.party.FloorGame
import com.solvetix.tv.games.arcade.party.FloorGeometry
import com.solvetix.tv.games.arcade.party.PartySky
import com.solvetix.tv.games.arcade.party.Pill
import com.solvetix.tv.games.arcade.party.Stage
import com.solvetix.tv.games.arcade.party.ToyFace
import com.solvetix.tv.state.Player
import com.solvetix.tv.ui.screenPadH
import com.solvetix.tv.ui.screenPadV
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class ArcadeController(
    private val ctx: SubgameContext,
    private val room: ArcadeRoom,
) : SubgameController {

    private var roster: List<Player> = emptyList()

    private val screen: StateFlow<ScreenState> = MutableStateFlow(ScreenState.Loading)

    // Outro and live party scenes take the whole sky; the floor intro is shown as a
    // preview of the stage; everything else goes in a padded box.
    @Composable
    override fun TvScreen() {
        val s by screen.collectAsState()

        val outro = s as? ScreenState.Outro
        if (outro != null) {
            PartySky {
                OutroScreen(outro)
            }
            return
        }

        // Only a Play whose scene is a Party goes full-sky; other Play scenes use PlayScreen in
        // the padded box.
        val party = (s as? ScreenState.Play)?.scene as? Scene.Party
        if (party != null) {
            SceneStage(party)
            return
        }

        val intro = s as? ScreenState.Intro
        // Only the intro whose title matches this exact string is previewed on the stage. Any
        // other intro, including a retitled one, falls through to the padded IntroScreen.
        if (intro != null && intro.title == "the floor is lying") {
            // Read once while this intro stays composed, and shared by both Stage.read and
            // FloorGeometry.read.
            val json = remember { ctx.readAsset("party/floor/scene.json") }
            // Keyed on roster, so a different roster at recomposition builds and starts a fresh
            // game at round 0. Since roster is a plain field, changing it alone does not trigger
            // recomposition.
            val game = remember(roster) {
                FloorGame(Stage.read(json), FloorGeometry.read(json)).also { it.start(roster, 0) }
            }
            SceneStage(
                Scene.Party(
                    "floor",
                    game.stage,
                    game.geometry,
                    game.snapshot().copy(secondsLeft = intro.secondsLeft, mode = "rules"),
                    intro.startedAt,
                    caption = "round ${intro.roundNo} of ${intro.totalRounds}",
                )
            )
            return
        }

        val body: @Composable () -> Unit = {
            Box(
                Modifier
                    .fillMaxSize()
                    .padding(horizontal = screenPadH, vertical = screenPadV)
            ) {
                when (val st = s) {
                    // While loading, only the sky is drawn.
                    ScreenState.Loading -> Unit
                    is ScreenState.Intro -> IntroScreen(st)
                    is ScreenState.Play -> PlayScreen(st)
                    is ScreenState.Results -> ResultsScreen(st)
                    is ScreenState.Outro -> OutroScreen(st)
                }
            }
        }
        PartySky {
            body()
        }
    }

    @Composable
    private fun Initial(player: Player, size: Dp = 56.dp) {
        ToyFace(player, size)
    }

    @Composable
    private fun RoundTag(roundNo: Int, totalRounds: Int) {
        Pill("${room.title}, round $roundNo of $totalRounds")
    }
}
