/*
 * Draws the TV stage for each live-round scene. `Scene` sends control one of two ways. Reveal and
 * closing are picked by `kind` and get values pulled from the scene and the round. Every other
 * scene is matched on its subtype and handed to its own stage composable. The readiness,
 * rules-countdown and nerve screens here stack pills, captions, fitted text and player grids. They
 * read the clock through `rememberNow` and the motion setting through `LocalMotion`.
 */
package com.solvetix.tv.games.arcade

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solvetix.tv.games.arcade.party.Pill
import com.solvetix.tv.games.arcade.party.ToyFace
import com.solvetix.tv.games.arcade.party.partyInk
import com.solvetix.tv.games.arcade.party.plate
import com.solvetix.tv.ui.FitText
import com.solvetix.tv.ui.LocalMotion

@Composable
fun Scene(scene: Scene, players: List<Player>, round: LiveRound) {
    // The kind checks run before the subtype match, so a REVEAL or CLOSING scene always reaches
    // its own screen, whatever subtype it is.
    when {
        // `awarded` is forced true when there is no banner: a null banner gives true, even if
        // `scene.awarded` is false.
        scene.kind == Scene.Kind.REVEAL -> RevealScene(
            reveal = scene.reveal,
            players = players,
            settled = round.settled,
            banner = scene.banner,
            awarded = scene.banner == null || scene.awarded,
            linger = scene.lingering,
        )
        // Closing gets the round's board and `entryOf` lookup directly, not the scene, so it
        // reflects the round's current state.
        scene.kind == Scene.Kind.CLOSING -> ClosingScene(
            closing = scene.closing,
            players = players,
            board = round.board,
            entryOf = round.entryOf,
            startPulse = scene.startPulse,
        )
        else -> when (scene) {
            is Scene.Readiness -> ReadyScene(scene, players, round.board.placeData.contentPlaceId)
            is Scene.NoncePrompt -> NoncePromptScene(scene, players)
            is Scene.RoundPrompt -> PromptScene(scene)
            is Scene.LiveRound -> LiveStage(scene, round)
            is Scene.SubmitRace -> SubmitStage(scene, round)
            is Scene.BracketBoard -> BracketStage(scene, round)
            is Scene.PodiumRamp -> PodiumStage(scene, round, players)
            is Scene.Nerve -> NerveStage(scene)
        }
    }
}

// ──────────────────────────────── readiness ────────────────────────────────

@Composable
private fun ReadyScene(scene: Scene.Readiness, players: List<Player>, placeId: Long) {
    // `blocking` picks between two layouts: loading copy with progress and roster, or a short
    // ready message.
    StageCenter {
        Pill(if (scene.blocking) "game room" else "found a done server", glow = partyGold)
        Spacer(Modifier.height(18.dp))
        // The loading headline puts `Msg.dot(loadingCount)` into its `%s` slot, so the suffix
        // follows the loading counter.
        FitText(
            if (scene.blocking) "loading the room%s".format(Msg.dot(scene.loadingCount)) else "ready when you are",
            color = partyInk, size = 60.sp, align = TextAlign.Center, modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(10.dp))
        Caption(
            if (scene.blocking)
                "everyone teleports in once the silliest game ever boots. this is the only loading screen."
            else "straight in — this game left its lights on. nothing to load.",
            modifier = Modifier.fillMaxWidth(),
        )
        // The progress rail and roster grid are drawn only while blocking; a ready server shows
        // just the captions.
        if (scene.blocking) {
            Spacer(Modifier.height(26.dp))
            // The rail fills to one minus the readiness pace. For example, a pace of 0.25 draws
            // the rail three quarters full.
            ProgressRail(1f - Pace.readiness(Pace.Scale.TV, scene.loadingCount), Modifier.fillMaxWidth())
            Spacer(Modifier.height(22.dp))
            LazyVerticalGrid(
                columns = GridCells.Adaptive(88.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                modifier = Modifier.fillMaxWidth(0.7f),
            ) {
                // Roster items are keyed by hue value, so two roster ids must not share a hue,
                // because lazy grid keys must be unique. Ids with no match in `players` draw
                // nothing in their cell.
                items(scene.roster, key = { it.hue.value }) { id ->
                    val u = players.firstOrNull { p -> p.id == id }
                    if (u != null) Faceoff.LobbyChip(u, highlight = false)
                }
            }
        }
        Spacer(Modifier.height(14.dp))
        // A place id of 0 is treated as no place and gives the lobby hint. Otherwise, place 42
        // while blocking reads "place 42 · teleport reserved".
        Caption(
            if (placeId != 0L) "place $placeId%s".format(
                if (scene.blocking) " · teleport reserved" else " · pulled in the instant you join",
            ) else "board this server in the lobby",
            modifier = Modifier.fillMaxWidth(0.7f),
        )
    }
}

// ──────────────────────────────── arm the nonce ────────────────────────────

@Composable
private fun NoncePromptScene(scene: Scene.NoncePrompt, players: List<Player>) {
    // The current time in `now.value` is compared with `deadlineMs`, so both are in milliseconds.
    val now = rememberNow()
    StageCenter {
        Pill("the rules — settle it in the open", glow = partyFuchsia)
        Spacer(Modifier.height(22.dp))
        // The time left is scaled against a 25,000 ms window. If `revealLinger` gave 1 with 10,000
        // ms left, the ring shows 1 − 0.4 = 0.6. Nothing here clamps the value past the deadline
        // or beyond 25 s.
        CountdownRing(
            fraction = 1f - Pace.revealLinger(Pace.Scale.TV, 0) *
                ((scene.deadlineMs - now.value).toFloat() / 25_000f),
            size = 150.dp, stroke = 13.dp, tipHue = partyFuchsia,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // The prize is pot times rake fraction, rounded with grouping: 12,000 coins at
                // 0.25 shows "3,000".
                FitText("%,.0f".format(scene.potTotalCoins * scene.rakeFraction), size = viewport(56).sp, color = partyGold, align = TextAlign.Center)
                Caption("up for grabs")
            }
        }
        Spacer(Modifier.height(20.dp))
        FitText("the audience verified the answer. everyone can check.", color = partyInk,
            size = viewport(52).sp, align = TextAlign.Center, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(12.dp))
        Caption("25 seconds to falsify it. the round opens when the bell hits zero.", modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(18.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Pill("1 objection disarms", null, 0L)
            Spacer(Modifier.width(14.dp))
            // `let` ends with `FitText`, which returns Unit, never null, so the elvis caption
            // appears only when `foundBy` is null.
            scene.foundBy?.let { p ->
                ToyFace(p, 48.dp)
                Spacer(Modifier.width(12.dp))
                FitText("${p.name} arms it", color = partyLime, size = viewport(48).sp)
            } ?: Caption("a flag walks over to step up")
        }
        Spacer(Modifier.height(20.dp))
        LazyVerticalGrid(
            columns = GridCells.Adaptive(80.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            modifier = Modifier.fillMaxWidth(0.7f),
        ) {
            // Chips are keyed by player id, and only the chip for the player in `foundBy` is
            // highlighted.
            items(players, key = { it.id.value }) { p ->
                Faceoff.LobbyChip(p, highlight = p.id == scene.foundBy?.id)
            }
        }
    }
}

// ──────────────────────────────── nerve ────────────────────────────────────

@Composable
private fun NerveStage(scene: Scene.Nerve) {
    // The left column holds the pot counter, the phase text and a large number. The right column
    // lists seats, sorted.
    val now = rememberNow()
    val motion = LocalMotion.current
    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(32.dp)) {
        Column(Modifier.weight(1f).fillMaxHeight()) {
            Pill("pot ${scene.pot} of ${scene.pots}")
            Spacer(Modifier.height(12.dp))
            // Every phase maps to one line; BUST and SAFE put `scene.value` into their text.
            val line = when (scene.phase) {
                Scene.Nerve.Phase.ARM -> "grab on. hold the button."
                Scene.Nerve.Phase.CLIMB -> "let go to bank it."
                Scene.Nerve.Phase.BUST -> "popped at ${scene.value}. the greedy get nothing."
                Scene.Nerve.Phase.SAFE -> "everyone bailed. it would've reached ${scene.value}."
                Scene.Nerve.Phase.NOBODY -> "nobody had the nerve."
            }
            // one caption per sentence; the split drops the full stop, so put it back on all but the last
            val sentences = line.split(". ")
            // "grab on. hold the button." becomes "grab on." and "hold the button.", because the
            // last piece keeps the full stop it already had.
            sentences.forEachIndexed { i, sentence ->
                Caption(sentence + if (i < sentences.lastIndex) "." else "", modifier = Modifier.fillMaxWidth())
            }
            Spacer(Modifier.height(16.dp))
            // Constraints give the remaining height, and the number's font is half of it: a 400 dp
            // box gives 200 sp text.
            BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                // `now / 40 % 3 - 1` cycles through −1, 0 and 1 every 40 ms, giving a shake of up
                // to 2 dp either way. At now = 1000 the step is 25 % 3 − 1 = 0. The shake runs
                // only during CLIMB with motion on.
                val jitter = if (motion && scene.phase == Scene.Nerve.Phase.CLIMB) ((now.value / 40) % 3 - 1).toInt() else 0
                FitText(
                    scene.value.toString(),
                    color = partyInk, size = (maxHeight.value / 2).sp, align = TextAlign.Center,
                    modifier = Modifier.align(Alignment.Center).offset(x = (jitter * 2).dp).fillMaxWidth(),
                )
            }
        }

        // still holding first, then banked, bust, out; within a status the biggest bank leads
        val seats = scene.seats.sortedWith(
            compareBy<Scene.Nerve.Seat> {
                when (it.status) {
                    Scene.Nerve.Status.IN -> 0
                    Scene.Nerve.Status.BANKED -> 1
                    Scene.Nerve.Status.BUST -> 2
                    Scene.Nerve.Status.OUT -> 3
                }
            }.thenByDescending { it.banked },
        )
        // Six or fewer seats get 92 dp rows with 56 dp faces; seven or more shrink to 60 dp rows
        // and 44 dp faces.
        val roomy = seats.size <= 6
        Column(Modifier.width(800.dp).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            for (seat in seats) {
                // Keying each row by player id keeps its composition state with the player when
                // the sort reorders seats.
                key(seat.player.id) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .height(if (roomy) 92.dp else 60.dp)
                            .plate(radius = 22.dp)
                            .padding(horizontal = 20.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        ToyFace(seat.player, if (roomy) 56.dp else 44.dp)
                        Spacer(Modifier.width(16.dp))
                        FitText(
                            seat.player.name,
                            modifier = Modifier.weight(1f),
                            color = partyInk, size = 32.sp, weight = FontWeight.Bold,
                            lineHeight = 40.sp, maxLines = 1,
                        )
                        Spacer(Modifier.width(14.dp))
                        // BANKED shows the banked amount, such as "+15"; every other status shows
                        // a fixed word.
                        Pill(
                            when (seat.status) {
                                Scene.Nerve.Status.IN -> "holding"
                                Scene.Nerve.Status.BANKED -> "+${seat.banked}"
                                Scene.Nerve.Status.BUST -> "bust"
                                Scene.Nerve.Status.OUT -> "out"
                            },
                        )
                        Spacer(Modifier.width(8.dp))
                        // The total sits in a fixed 96 dp, end-aligned slot, so totals line up
                        // across rows whatever the name length.
                        FitText(
                            seat.total.toString(),
                            modifier = Modifier.width(96.dp),
                            color = partyInk.copy(alpha = 0.7f), size = 32.sp, weight = FontWeight.Bold,
                            align = TextAlign.End, lineHeight = 40.sp, maxLines = 1,
                        )
                    }
                }
            }
        }
    }
}
