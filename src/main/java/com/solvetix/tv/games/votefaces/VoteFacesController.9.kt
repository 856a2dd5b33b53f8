/*
 * Draws headline text for the vote-faces subgame: a private composable sets the given string full
 * width in the theme's headlineMedium style, with heaviest weight and the app text color.
 */
package com.solvetix.tv.games.votefaces

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.solvetix.tv.game.SubgameController
import com.solvetix.tv.ui.SolvetixColors

// A second Hero (material3 Text, SolvetixColors.text); VoteFacesController.kt keeps the FitText one.
class VoteFacesController : SubgameController {

  /**
   * Callers must pass fontSizeSp and maxLines, since neither has a default, and any text past
   * maxLines is clipped.
   */
  @Composable
  private fun Hero(
    s: String,
    modifier: Modifier = Modifier,
    fontSizeSp: Int,
    maxLines: Int,
  ) {
    // Copying headlineMedium replaces only weight and size, so line height and spacing still
    // follow MaterialTheme.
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
