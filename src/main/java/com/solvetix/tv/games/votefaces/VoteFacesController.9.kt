package com.solvetix.tv.games.votefaces

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvetix.tv.game.SubgameController
import com.solvetix.tv.state.Player
import com.solvetix.tv.ui.GameStage
import com.solvetix.tv.ui.GameTitle
import com.solvetix.tv.ui.SolvetixColors
import com.solvetix.tv.ui.PhaseHeader
import com.solvetix.tv.ui.WaitingChips

class VoteFacesController : SubgameController {

  enum class Phase { PROMPT, VOTING, LOCKING, REVEAL, TALLY }

  private data class RevealResult(
    val votes: Map<String, String>,
    val winners: List<String>,
    val title: String,
  )

  /** Renders the game screen for the given screen state, picking the stage by phase. */
  @Composable
  private fun Content(s: ScreenState, isPreview: Boolean) {
    val pink = SolvetixColors.pink

    /**
     * Intro shows only the title card and returns before the column, so no phase header is drawn
     * on that screen.
     */
    if (s == ScreenState.Intro) {
      GameTitle(
        title = "votefaces",
        icon = "votefaces",
        tagline = VoteFacesGame().tagline,
        color = pink,
      )
      return
    }

    Column(
      modifier = Modifier.fillMaxSize(),
      verticalArrangement = Arrangement.spacedBy(16.dp),
      horizontalAlignment = Alignment.Start,
    ) {
      // Reveal and final phases get an empty round label.
      val headerRound =
        when (s) {
          is ScreenState.PromptPhase -> "round ${s.roundNo} / ${s.totalRounds}"
          is ScreenState.VotingPhase -> "round ${s.roundNo} / ${s.totalRounds}"
          is ScreenState.TallyPhase -> "after round ${s.roundNo}"
          else -> ""
        }
      // A secondsLeft of zero or below switches the title to "votes locked" and also hides the
      // countdown below, so title and timer change together.
      val headerTitle =
        when (s) {
          is ScreenState.PromptPhase -> "the prompt"
          is ScreenState.VotingPhase ->
            if (s.secondsLeft > 0) "pick a face on ur phone" else "votes locked"
          is ScreenState.RevealPhase -> "the verdict"
          is ScreenState.TallyPhase -> "scoreboard"
          else -> "final"
        }
      // Countdown only while voting is still open.
      val seconds = (s as? ScreenState.VotingPhase)?.secondsLeft?.takeIf { it > 0 }

      PhaseHeader(
        round = headerRound,
        title = headerTitle,
        seconds = seconds,
        icon = "votefaces",
        subtitle = "votefaces",
        color = pink,
      )

      when (s) {
        is ScreenState.PromptPhase -> {
          val prompt = s.prompt
          // weight(1f) gives the stage the height left after the header, and after the chips while
          // voting.
          GameStage(modifier = Modifier.weight(1f)) {
            Box(
              modifier = Modifier.fillMaxSize(),
              contentAlignment = Alignment.CenterStart,
            ) {
              Hero(prompt, fontSizeSp = 112, maxLines = 2)
            }
          }
        }
        is ScreenState.VotingPhase -> {
          val totalVoters = s.voters.size
          val lockedInCount = s.votedCount
          // Voters are rebuilt as Player so the stage and the chips share one type; only id, name,
          // colorIndex and avatarUrl are passed across.
          val votersForStage =
            s.voters.map { p -> Player(id = p.id, name = p.name, colorIndex = p.colorIndex, avatarUrl = p.avatarUrl) }

          GameStage(modifier = Modifier.weight(1f)) {
            VotersStage(votersForStage, pink, this@VoteFacesController, s)
          }

          // doneIds is empty, so no chip is marked done; progress shows only in the count label,
          // e.g. "3 / 5 locked in".
          WaitingChips(
            players = votersForStage,
            doneIds = emptySet(),
            doneLabel = "$lockedInCount / $totalVoters locked in",
          )
        }
        is ScreenState.RevealPhase -> {
          GameStage(modifier = Modifier.weight(1f)) { RevealStage(s, pink, this@VoteFacesController) }
        }
        is ScreenState.TallyPhase -> {
          GameStage(modifier = Modifier.weight(1f)) { TallyStage(s) }
        }
        is ScreenState.FinalPhase -> {}
        else -> {}
      }
    }
  }

  /**
   * Hero always fills the width; with the default overflow, text beyond maxLines is clipped.
   */
  @Composable
  private fun Hero(
    s: String,
    modifier: Modifier = Modifier,
    fontSizeSp: Int,
    maxLines: Int,
  ) {
    Text(
      text = s,
      style =
        MaterialTheme.typography.headlineMedium.copy(
          fontWeight = FontWeight.Black,
          fontSize = fontSizeSp.sp,
        ),
      color = SolvetixColors.text,
      maxLines = maxLines,
      modifier = modifier.fillMaxWidth(),
    )
  }

}
