package com.solvetix.tv.games.arcade

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvetix.tv.game.SubgameController
import com.solvetix.tv.games.arcade.party.Jiggle
import com.solvetix.tv.state.Player
import kotlinx.coroutines.channels.Channel

class ArcadeController : SubgameController {

  @Composable private fun StandingRow(
    row: ResultRow, name: String, line: String, detail: String?, size: Dp,
    focus: Boolean, sinking: Boolean, jig: () -> Jiggle
  ) {
    val landing = Landing(row.player.id)
    // Exactly 100.dp already counts as big.
    val big = size >= 100.dp
    // Focus wins over size, so a focused big row gets 36sp, below the 40sp of an unfocused big
    // one.
    val fontSize = if (focus) 36.sp else if (!big) 32.sp else 40.sp
    // For example, 40sp gives a 50sp line height.
    val lineHeight = fontSize * 1.25f
    // fallers look sad; the scoring leader cheers; everyone else idles
    val pose = if (sinking) "sad" else if (row.rank == 1 && row.points > 0) "cheer" else "idle"
    // the detail column only takes room when there is something scored to explain
    val showDetail = detail != null && row.score > 0
    // Passed to BadgeRow and used for the detail text, so both work from the same column width.
    val detailWidth = if (!showDetail) 0.dp else if (big) 104.dp else 88.dp
    BadgeRow(name, size, focus, jig, landing, detailWidth) { _ ->
      Column(
        Modifier.semantics { stateDescription = pose },
        verticalArrangement = Arrangement.Center
      ) {
        Text(
          line,
          fontSize = fontSize,
          lineHeight = lineHeight,
          fontWeight = if (focus) FontWeight.Black else FontWeight.Bold,
          maxLines = if (big) 2 else 1,
          overflow = TextOverflow.Ellipsis
        )
        Text(row.display, fontSize = fontSize * 0.6f, maxLines = 1)
      }
      // Repeats the null check so detail smart-casts to String; the compiler does not carry that
      // through showDetail.
      if (showDetail && detail != null) {
        // Start padding is a tenth of the size, e.g. 10.dp at 100.dp.
        Text(
          detail,
          Modifier.width(detailWidth).padding(start = size * 0.1f),
          fontSize = fontSize * 0.5f,
          maxLines = 2,
          overflow = TextOverflow.Ellipsis
        )
      }
    }
  }

  data class Entry(val score: Int, val display: String, val done: Boolean)

  data class LiveRow(val player: Player, val score: Int, val display: String, val done: Boolean)

  data class ResultRow(val player: Player, val rank: Int, val score: Int, val display: String, val points: Int)

  private class RoundState(val roundNo: Int, val game: MiniGame) {
    var playing: Boolean = false
    var stopped: Boolean = false
    var lastPingAt: Long = 0L
    /**
     * This and the other linked maps and sets iterate in insertion order.
     */
    val scores: MutableMap<String, Entry> = LinkedHashMap()
    var intro: ArcadePayload.Intro? = null
    var introEndsAt: Long = 0L
    var go: ArcadePayload.Go? = null
    var goAt: Long = 0L
    val results: MutableMap<String, ArcadePayload.Results> = LinkedHashMap()
    var live: Channel<LiveEvent>? = null
    var liveRoster: Set<String> = emptySet()
    var bots: List<Player> = emptyList()
    val waiting: MutableSet<String> = LinkedHashSet()
    val acts: MutableMap<String, Int> = LinkedHashMap()
    val actWindows: MutableMap<String, ArrayDeque<Long>> = LinkedHashMap()
  }
}
