/*
 * Draws three live party-game scenes for the TV: the Trial accusation, the Brainstorm Chaos lane
 * battle and the Unique number pick. Each stage reads one Scene value, plus the crew list where it
 * needs names, and keeps no game state of its own beyond seat animations. rememberNow ticks once a
 * second and feeds secondsUntil, so the Unique countdown recomposes as time passes. Only
 * Brainstorm Chaos sends anything back, as named commands built with cmd and passed to onCommand.
 * Players are looked up in crew by the scene's indices, so those indices must fall inside the
 * list.
 */
package com.solvetix.tv.games.arcade

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solvetix.tv.games.arcade.party.ToyFace
import com.solvetix.tv.games.arcade.party.partyInk
import com.solvetix.tv.ui.FitText
import com.solvetix.tv.ui.LocalMotion
import com.solvetix.tv.ui.SolvetixColors

import kotlinx.coroutines.delay

/** A ticking clock for scenes that count down: one tick a second. */
@Composable
private fun rememberNow(): androidx.compose.runtime.State<Long> = produceState(initialValue = System.currentTimeMillis()) {
    // The loop runs until produceState's coroutine is cancelled when the caller leaves
    // composition, and each new value recomposes every reader of the returned State.
    while (true) {
        value = System.currentTimeMillis()
        // Ticks may land up to a second late, so a countdown shown from this clock can lag the
        // real deadline by that much.
        delay(1_000)
    }
}

/** Whole seconds left until an epoch-millis deadline, floored at zero. */
@Composable
fun secondsUntil(deadline: Long, now: androidx.compose.runtime.State<Long>): Int =
    ((deadline - now.value) / 1_000).toInt().coerceAtLeast(0)

// ── The Trial — the name in the dark, in a room. Reveal. ─────────────────────────────────────

/**
 * The accusation: with no witness the crew shows as tokens in the corridor, otherwise as a
 * portrait fan.
 */
@Composable
private fun TrialAccuseStage(trial: Scene.Trial, crew: List<Player>) {
    // A missing witness is what selects the corridor layout. It also selects the first palette,
    // though only the portrait fan receives a palette.
    val corridor = trial.witness == null
    val palette = if (corridor)
        listOf(SolvetixColors.pop, SolvetixColors.lime, SolvetixColors.chrome, SolvetixColors.screenInk)
    else
        listOf(SolvetixColors.cyan, SolvetixColors.amber, SolvetixColors.chrome, SolvetixColors.screenInk)

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        Caption(
            if (corridor) "the corridor is empty. somebody is not where they said."
            else "accusing — three names nobody else can see",
            partyInk,
        )

        // The weight is taken in the Column scope and handed to whichever branch runs, so the
        // tokens or the fan fill all the height left under the caption.
        val modifier = Modifier.weight(1f)
        if (corridor) {
            androidx.compose.foundation.layout.FlowRow(
                modifier = modifier,
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // The suspect is always tinted pop. Everyone else cycles cyan, lime, chrome by
                // position, so crew indices 0, 1, 2, 4 get cyan, lime, chrome, lime when the
                // suspect is 3.
                crew.forEachIndexed { index, p ->
                    val tint = if (index == trial.suspect) SolvetixColors.pop
                    else listOf(SolvetixColors.cyan, SolvetixColors.lime,
                        SolvetixColors.chrome)[index % 3]
                    // The pair's Boolean is true for everyone but the suspect, so only the suspect
                    // is drawn at full strength.
                    TrialToken(p, tint, HintEmoji, (index != trial.suspect) to trial.location, corridor)
                }
            }
        } else {
            androidx.compose.foundation.layout.BoxWithConstraints(modifier = modifier) {
                // For example, 1280×720 dp is neither compact (720 ≥ 560) nor narrow (1280 ≥
                // 1080). A 900×600 box is narrow because 900 < 900 × 1.5.
                TrialPortraitFan(crew, 0, trial.witness, palette, compact = maxHeight < 560.dp,
                    narrow = maxWidth < maxHeight * 1.5f)
            }
        }
    }
}

/**
 * A suspect at page scale: emoji and a name chip, max styling once the accusation is in.
 */
@Composable
private fun TrialToken(
    p: Player,
    tint: Color,
    emoji: String,
    faded: Pair<Boolean, Int?>,
    corridor: Boolean,
) {
    // Only the Boolean is used here. It dims the fill to 0.08 from 0.20, the border to 0.2 alpha
    // and the name chip to 0.4.
    val (isFaded, _) = faded
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(18.dp))
            .background(Color.Black.copy(alpha = if (isFaded) 0.08f else 0.20f))
            .border(2.dp, tint.copy(alpha = if (isFaded) 0.2f else 1f), RoundedCornerShape(18.dp))
            .padding(horizontal = 16.dp, vertical = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // In the corridor the emoji is the whole token at display size. Otherwise it shrinks
            // to make room for the name below.
            Text(
                text = emoji,
                style = if (corridor) MaterialTheme.typography.displayMedium else MaterialTheme.typography.headlineMedium,
            )
            if (!corridor) {
                Spacer(Modifier.height(2.dp))
                Text(
                    text = p.name,
                    style = MaterialTheme.typography.labelLarge,
                    color = tint.copy(alpha = if (isFaded) 0.4f else 1f),
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

// ── Brainstorm Chaos — the lane battle. Every yeller, their score, their chant privilege. ────

@Composable
private fun BrainstormChaosStage(
    chaos: Scene.BrainstormChaos,
    crew: List<Player>,
    inControl: Boolean,
    onCommand: (z.rocks.compose.game.PartyGameCommand?) -> Unit,
) {
    val paused = chaos.paused
    // A pause overrides the running commentary and shows only the paused item.
    val action = when {
        paused != null -> "paused: “${paused.item}”"
        else -> {
            // The state machine's own description, condensed — the judge reads the room, and
            // the room needs to know who is winning and whether the other lane is still burning.
            val contender = chaos.leaderIndex?.let { chaos.lanes.getOrNull(it) }
            // Indexing 0 and 1 assumes exactly two lanes. The leader's opposite lane is named as
            // the one still live, and with no valid leader index the line falls back to "the floor
            // is open".
            val others = if (contender == null) "the floor is open"
            else "contender: ${crew[contender.player].name} · " +
                userWords(chaos.lanes[if (contender.index == 0) 1 else 0], crew).label + " now"
            // getOrNull keeps an out-of-range current index from throwing here, but
            // crew[chaos.current] on the next line is still indexed directly.
            val mine = chaos.lanes.getOrNull(chaos.currentIndex)
            "${crew[chaos.current].name} shouting ${userWords(mine, crew).label} · $others"
        }
    }
    ScreenStage("brainstorm chaos", crew[chaos.current].name, action)

    // Score + lane, under the cast: the room needs the standings without asking
    val lanes = chaos.lanes
    // Only lanes 0 and 1 are read, so fewer than two lanes throws. With two lanes this yields a
    // single line such as "A: 3   ·   B: 5".
    val standings = (0..1).joinToString("   ·   ") { i ->
        val lane = lanes[i]
        "${userWords(lane, crew).label}: ${lane.score}"
    }
    Row(Modifier.fillMaxWidth(), Arrangement.Center) {
        Text(
            text = standings,
            style = MaterialTheme.typography.titleMedium,
            color = SolvetixColors.cyan,
        )
    }

    // One trail per lane, read live — the tabular ribbon next to every score.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        // Each ledger takes an equal weight, so the lanes always split the width evenly whatever
        // their entry counts.
        chaos.lanes.forEach { lane ->
            GoldLedger(
                entries = lane.entries,
                accent = if (userWords(lane, crew) == Muggshot) SolvetixColors.amber else SolvetixColors.cyan,
                header = "${userWords(lane, crew).label} · ${lane.prompt}",
                modifier = Modifier.weight(1f),
            )
        }
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        // Branch order sets priority. Without control only a hint shows. An owed chant beats a
        // pause, and a pause beats the normal judging buttons.
        when {
            !inControl -> {
                PartyHint(
                    "the judge is reading the room and doing the wrong thing",
                    partyInk,
                )
            }
            // While a chant is owed, the host can only send "done" or "botch". The pause and
            // judging commands are unreachable until the scene clears chantOwed.
            chaos.chantOwed -> {
                // The uncontested yeller reads it out — or doesn't. The botch is the drama.
                PartyHint("your chant clock is running", partyInk)
                Spacer(Modifier.width(10.dp))
                CastButton("set", Modifier, "set it", SolvetixColors.pop, false) { onCommand(cmd("done")) }
                Spacer(Modifier.width(10.dp))
                CastButton("snap", Modifier, "botch", SolvetixColors.screen, false) { onCommand(cmd("botch")) }
            }
            // A paused item is resolved by either moving on ("howls") or discarding it ("binned").
            paused != null -> {
                CastButton("go!", Modifier, "give the next word", SolvetixColors.pop, false) { onCommand(cmd("howls")) }
                Spacer(Modifier.width(10.dp))
                CastButton("X", Modifier, "bin", SolvetixColors.screen, false) { onCommand(cmd("binned")) }
            }
            else -> {
                PartyHint("shout it out — the judge calls it", partyInk)
                Spacer(Modifier.width(12.dp))
                CastButton("X", Modifier, "already said", SolvetixColors.screen, false) { onCommand(cmd("taken")) }
                Spacer(Modifier.width(10.dp))
                CastButton("O", Modifier, "glass!", SolvetixColors.pop, false) { onCommand(cmd("glass")) }
            }
        }
    }
}

// ── The Unique — every number in the room, lowest wins. Pick phase, then the reveal. ──────────

@Composable
private fun UniqueStage(unique: Scene.Unique) {
    // Held here so the countdown in the caption row ticks each second while the pick phase lasts.
    val now = rememberNow()
    val pick = unique.phase == Scene.Unique.Phase.PICK
    // The winner is the first seat whose pick equals the crowned number. If none matches, the
    // caption falls through to the later cases.
    val winner = unique.crowned?.let { n -> unique.seats.firstOrNull { it.pick == n } }
    Column(Modifier.fillMaxSize()) {
        // The caption row; while picking, the countdown sits at its end.
        Row(
            modifier = Modifier.fillMaxWidth().height(110.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
        Caption(
            when {
                pick -> "pick in secret. the lowest number nobody else picks wins."
                winner != null -> "${winner.player.name} was alone on ${unique.crowned}."
                // A cursor of 10 means every number has been read without a crowned seat, so the
                // round ends with no winner.
                unique.cursor >= 10 -> "nobody was alone. nobody wins."
                else -> "reading them out, lowest first"
            },
            partyInk,
            Modifier.weight(1f),
        )
        // The clock appears only while picking and reads zero once the deadline has passed.
        if (pick) {
            Spacer(Modifier.width(24.dp))
            BigClock(secondsUntil(unique.at, now))
        }
        }
        Spacer(Modifier.height(12.dp))

        // The scoreboard: the ten numbers, and wherever they landed shows who took them.
        Column(
            modifier = Modifier.weight(1f).padding(bottom = 8.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            (1..10).chunked(5).forEach { row ->
                Row(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(20.dp),
                ) {
                    // Ten tiles split into two rows of five, 1–5 then 6–10, each row and tile
                    // sharing the space equally.
                    row.forEach { n ->
                        val taken = !pick && unique.cursor >= n
                        // Tiles fill in as the reveal cursor advances. With the cursor at 3, tiles
                        // 1–3 list their pickers and 4–10 stay blank; during the pick phase all
                        // stay blank.
                        val picks = if (taken)
                            unique.seats.filter { it.pick == n }.map { it.player }
                        else emptyList()
                        NumberTile(
                            number = n,
                            taken = taken,
                            players = picks,
                            crowned = unique.crowned == n,
                            modifier = Modifier.weight(1f).fillMaxHeight(),
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(20.dp))

        // The seats: who's locked in, and how many.
        Row(Modifier.fillMaxWidth().height(96.dp), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
        // Keying by player id keeps each seat's animation state with that player if seats reorder.
        unique.seats.forEach { seat ->
            key(seat.player.id) {
                val locked = seat.pick != null
                val motion = LocalMotion.current
                // Locking a pick eases this from 0.5 to 1 over 250 ms.
                val faded by animateFloatAsState(if (locked) 1f else 0.5f, tween(250), label = "locked")
                val emphasised = locked
                Box(
                    Modifier.then(
                        Modifier.graphicsLayer {
                            // With motion off, alpha and scale jump straight to their end values
                            // instead of following the animation.
                            alpha = if (motion) faded else if (locked) 1f else 0.5f
                            // A locked seat grows to 1.06× as the fade completes. The border
                            // follows the layer, so it scales and fades with the face.
                            scaleX = if (motion && emphasised) 1f + 0.06f * faded else 1f
                            scaleY = scaleX
                        }.then(
                            if (emphasised) Modifier.border(4.dp, SolvetixColors.lime, androidx.compose.foundation.shape.CircleShape)
                            else Modifier
                        )
                    ).padding(6.dp),
                ) {
                    ToyFace(seat.player, 68.dp)
                }
            }
        }
        Spacer(Modifier.width(12.dp))
        // While picking this counts locked seats, for example "3 of 5 locked in". After that it
        // becomes a fixed label.
        FitText(
            if (pick)
                "${unique.seats.count { it.pick != null }} of ${unique.seats.size} locked in"
            else "the picks",
            Modifier.weight(1f),
            partyInk,
            32.sp,
            FontWeight.SemiBold,
            lineHeight = 40.sp,
            maxLines = 1,
        )
        }
    }
}
