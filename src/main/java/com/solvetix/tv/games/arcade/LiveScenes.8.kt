package com.solvetix.tv.games.arcade

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solvetix.tv.games.arcade.party.Pill
import com.solvetix.tv.games.arcade.party.ToyFace
import com.solvetix.tv.games.arcade.party.partyInk
import com.solvetix.tv.games.arcade.party.plate
import com.solvetix.tv.ui.FitText
import com.solvetix.tv.ui.SolvetixColors

import kotlin.random.Random

// The MissingStage composable lays out the cast, the clock or answer count for each
// phase, and the reveal of who was missing and who noticed.
@Composable
private fun MissingStage(missing: Scene.Missing) {
    val ticks = rememberNow()
    // Null when missingId matches no cast member. The REVEAL caption then reads "nobody", and
    // listOfNotNull leaves no card for them.
    val missingMember = missing.cast.find { it.id == missing.missingId }
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier
                .fillMaxWidth()
                .height(132.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                Modifier.weight(1f, fill = true),
            ) {
                Pill("go ${missing.round} of ${missing.rounds}")
                Spacer(Modifier.height(8.dp))
                Caption(
                    when (missing.phase) {
                        Scene.Missing.Phase.LOOK -> "remember who's here."
                        Scene.Missing.Phase.HIDE -> "don't blink."
                        Scene.Missing.Phase.GUESS -> "somebody left. who?"
                        Scene.Missing.Phase.REVEAL -> "it was ${missingMember?.name ?: "nobody"}. " +
                            if (missing.right.isEmpty()) "nobody noticed. cold." else "${missing.right.size} of u noticed."
                    },
                    partyInk,
                )
            }

            // A clock appears only in LOOK and GUESS. In HIDE and REVEAL the right side of the
            // header stays empty.
            when (missing.phase) {
                Scene.Missing.Phase.LOOK ->
                    BigClock(secondsUntil(missing.at, ticks))
                Scene.Missing.Phase.GUESS -> {
                    FitText(
                        "${missing.answered} of ${missing.voters} answered",
                        color = partyInk.copy(alpha = .7f),
                        size = 32.sp,
                        weight = FontWeight.SemiBold,
                        lineHeight = 40.sp,
                        maxLines = 1,
                    )
                    Spacer(Modifier.width(28.dp))
                    BigClock(secondsUntil(missing.at, ticks))
                }
                else -> Unit
            }
        }

        Spacer(Modifier.height(16.dp))

        // Seeded shuffle: stable across recompositions, dealt again when the seed,
        // the phase or the missing id changes.
        val columns = if (missing.cast.size <= 8) 4 else 6
        // The key holds only seed, phase and missing id, so a change to the cast alone keeps the
        // order dealt earlier. The same seed always deals the same order.
        val order = remember(missing.seed, missing.phase, missing.missingId) {
            val arranged = missing.cast.shuffled(Random(missing.seed))
            when (missing.phase) {
                // In GUESS the missing member is taken out. In REVEAL they go back in at the very
                // end, so they fill the last cell of the grid.
                Scene.Missing.Phase.GUESS -> arranged.filter { it.id != missing.missingId }
                Scene.Missing.Phase.REVEAL ->
                    arranged.filter { it.id != missing.missingId } + listOfNotNull(missingMember)
                else -> arranged
            }
        }
        // The grid takes whatever height is left after the 132dp header, the two 16dp spacers and
        // the 200dp footer.
        Column(
            Modifier
                .weight(1f, fill = true)
                .padding(horizontal = 8.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            // Rows hold 4 cards for up to 8 cast and 6 beyond that. For example, 10 cast gives
            // rows of 6 and 4, and the short row gets 2 ghost spacers. In GUESS, 8 cast leaves 7
            // cards, so rows of 4 and 3.
            order.chunked(columns).forEach { row ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(20.dp),
                ) {
                    row.forEach { member ->
                        key(member.id) {
                            val removed =
                                missing.phase == Scene.Missing.Phase.REVEAL &&
                                    member.id == missing.missingId
                            // Slight per-member tilt, stable for a given seed.
                            val tilt = (hash(member.id.hashCode() xor missing.seed) - .5f) * 3f
                            val landing = sceneLanding(missing.phase to removed)
                            val shape = RoundedCornerShape(24.dp)
                            Column(
                                Modifier
                                    .weight(1f, fill = true)
                                    .fillMaxHeight()
                                    .padding(8.dp)
                                    .graphicsLayer {
                                        // The revealed card is drawn upright, so it stands out
                                        // from the tilted cards around it.
                                        rotationZ = if (removed) 0f else tilt
                                        scaleX = landing
                                        scaleY = landing
                                    }
                                    .plate()
                                    .then(
                                        if (removed) Modifier.border(
                                            6.dp,
                                            SolvetixColors.lime,
                                            shape,
                                        ) else Modifier,
                                    )
                                    .padding(horizontal = 16.dp, vertical = 8.dp),
                                verticalArrangement = Arrangement.Center,
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                // In HIDE every card shows "?" and no face or name, while the
                                // number of cards and their positions stay the same.
                                if (missing.phase == Scene.Missing.Phase.HIDE) {
                                    FitText(
                                        "?",
                                        color = partyInk.copy(alpha = .7f),
                                        size = 120.sp,
                                        weight = FontWeight.ExtraBold,
                                        lineHeight = 150.sp,
                                        maxLines = 1,
                                    )
                                } else {
                                    // Faces shrink at 6 columns because each cell is narrower.
                                    CastFace(member, if (columns == 4) 108.dp else 96.dp)
                                    Spacer(Modifier.height(10.dp))
                                    FitText(
                                        member.name,
                                        color = partyInk,
                                        size = 32.sp,
                                        weight = FontWeight.Bold,
                                        lineHeight = 40.sp,
                                        maxLines = 1,
                                    )
                                }
                            }
                        }
                    }
                    // Ghost cells keep a partial last row at cell width.
                    repeat(columns - row.size) { Spacer(Modifier.weight(1f, fill = true)) }
                }
            }
        }

        Spacer(Modifier.height(16.dp))

        // The footer always reserves 200dp, even when it is empty, so the grid keeps the same
        // height when the reveal fills it.
        Row(
            Modifier
                .fillMaxWidth()
                .height(200.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This shows only when at least one id is in right.
            if (missing.phase == Scene.Missing.Phase.REVEAL && missing.right.isNotEmpty()) {
                Pill("sharp eyes")
                Column(
                    Modifier.weight(1f, fill = true),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Only cast members with a player are listed, in cast order, five to a row.
                    // Ids in right that match no cast player do not appear.
                    missing.cast.mapNotNull { it.player }.filter { it.id in missing.right }.chunked(5)
                        .forEach { row ->
                            Row(
                                Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(16.dp),
                            ) {
                                row.forEach { player ->
                                    key(player.id) {
                                        Column(
                                            Modifier.weight(1f, fill = true),
                                            horizontalAlignment = Alignment.CenterHorizontally,
                                        ) {
                                            ToyFace(player, 48.dp)
                                            Spacer(Modifier.height(8.dp))
                                            FitText(
                                                player.name,
                                                color = partyInk,
                                                size = 32.sp,
                                                weight = FontWeight.Bold,
                                                lineHeight = 40.sp,
                                                maxLines = 1,
                                            )
                                        }
                                    }
                                }
                                // Pads a short row to five cells so each face keeps the same
                                // width.
                                repeat(5 - row.size) { Spacer(Modifier.weight(1f, fill = true)) }
                            }
                        }
                }
            }
        }
    }
}
