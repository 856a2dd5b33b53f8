/*
 * Renders the TV view of several quiz-game screens: sabotage lines, the drink call, standings
 * awards, the pack pick, the final wager and its reveal, plus a small lock mark. Each composable
 * takes one BrainScreen state and places elements by absolute pixel boxes on a 1920-wide layout
 * through the shared Label, Glass, Face and at helpers. Local state is limited to a remembered
 * brush and a remembered sort order. Countdowns round milliseconds up to whole seconds with
 * (leftMs + 999) / 1000.
 */
package com.solvetix.tv.games.bigbrain

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solvetix.tv.ui.FitText
import com.solvetix.tv.ui.LocalDisplay
import com.solvetix.tv.ui.panel

import java.util.Locale

import kotlin.math.abs

/** Padlock when locked, crossed circle otherwise. */
@Composable
fun BrainStatusMark(locked: Boolean, modifier: Modifier) {
  Canvas(modifier.background(Color(0xFF140E2B), RoundedCornerShape(8.dp))) {
    // One 3 dp stroke width is shared by every shape, so both marks have matching line weight.
    val tint = if (locked) Cyan else Orange; val toPx = 3.dp.toPx()
    if (locked) {
      // Sweeping 180° from 180° draws the upper half of an ellipse, which forms the shackle above
      // the rectangular body.
      drawArc(color = tint, startAngle = 180f, sweepAngle = 180f, useCenter = false,
        topLeft = Offset(size.width * .3f, size.height * .1f), size = androidx.compose.ui.geometry.Size(size.width * .4f, size.height * .6f),
        style = Stroke(toPx))
      drawRect(color = tint, topLeft = Offset(size.width * .2f, size.height * .45f),
        size = androidx.compose.ui.geometry.Size(size.width * .6f, size.height * .45f),
        style = Stroke(toPx))
    } else {
      drawLine(color = tint, start = Offset(size.width * .2f, size.height * .2f), end = Offset(size.width * .8f, size.height * .8f), strokeWidth = toPx)
      drawLine(color = tint, start = Offset(size.width * .8f, size.height * .2f), end = Offset(size.width * .2f, size.height * .8f), strokeWidth = toPx)
      // The circle's radius is 0.4 of the shorter side, so it stays round and inside the canvas
      // even when the canvas is not square.
      drawCircle(color = tint, radius = size.minDimension * .4f, style = Stroke(toPx))
    }
  }
}

/** Up to ten sabotage lines: saboteur, effect, arrow, victim. */
@Composable
fun SabotageTV(s: BrainScreen.Sabotaged) {
  // More than three lines switches to compact 72 px rows with 8 px gaps; otherwise rows are 170 px
  // with 32 px gaps.
  Label("sabotage.", 64, 138, 1792, 80, Orange, true); val dense = s.lines.size > 3
  val row = if (dense) 72 else 170; val gap = if (dense) 8 else 32; val pitch = row + gap
  // This centers the stack in a 760 px band starting at y 260, adding back one gap because the
  // last row has none after it. For example, 4 dense lines have a pitch of 80, so top = 260 + (760
  // − 320 + 8) / 2 = 484.
  val top = 260 + (760 - minOf(s.lines.size, 10) * pitch + gap) / 2
  // The cap of ten here must match the minOf in the centering math, or the rows would drift off
  // center.
  s.lines.take(10).forEachIndexed { i, line ->
    Glass(120, top + i * pitch, 1680, row, Orange) {
      Row(Modifier.fillMaxSize().padding(horizontal = 24.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(24.dp)) {
        Face(line.by, if (dense) 64 else 128)
        TwistText(line.by.name, Modifier.weight(1f), if (dense) 36 else 48)
        Box(Modifier.width(260.dp).height(54.dp).panel(20.dp), contentAlignment = Alignment.Center) {
          // Any kind other than "short" or "hide" is labeled "scramble".
          TwistText(if (line.kind == "short") "short timer" else if (line.kind == "hide") "hide one" else "scramble", color = Orange)
        }
        // The arrow is a shaft plus two head strokes meeting at the right end, pointing from
        // saboteur to victim.
        Canvas(Modifier.size(70.dp, 36.dp)) {
          val mid = size.height / 2
          drawLine(Orange, Offset(0f, mid), Offset(size.width, mid), 4.dp.toPx())
          drawLine(Orange, Offset(size.width - 18.dp.toPx(), 2f), Offset(size.width, mid), 4.dp.toPx())
          drawLine(Orange, Offset(size.width - 18.dp.toPx(), size.height - 2f), Offset(size.width, mid), 4.dp.toPx())
        }
        Face(line.victim, if (dense) 64 else 128)
        TwistText(line.victim.name, Modifier.weight(1f), if (dense) 36 else 48)
      }
    }
  }
}

/** Centered extra-bold display text fitted to its box. */
@Composable
fun TwistText(text: String, modifier: Modifier = Modifier, size: Int = 32, color: Color = Cream) {
  // The scale floor of 28 / size lets FitText shrink text to about 28 sp and no further; at size
  // 48 the floor is about 0.58.
  FitText(text, modifier, color, size.sp, FontWeight.ExtraBold, LocalDisplay.current, textAlign = TextAlign.Center, minScale = 28f / size)
}

/** Faces of everyone who drinks, five per row. */
@Composable
fun DrinkTV(s: BrainScreen.Drink) {
  Label("take a sip.", 64, 180, 1792, 100, Orange, true)
  // Players are split into rows of five, and each row sits 250 px below the previous one.
  val rows = s.players.chunked(5)
  // A lone drinker gets a 280 px face and a 350 px tall row instead of 160 and 230.
  val avatar = if (s.players.size == 1) 280 else 160
  rows.forEachIndexed { r, players -> Row(at(64, 350 + r * 250, 1792, if (s.players.size == 1) 350 else 230), horizontalArrangement = Arrangement.spacedBy(28.dp, Alignment.CenterHorizontally), verticalAlignment = Alignment.Top) {
    players.forEach { p -> Column(Modifier.width(320.dp), horizontalAlignment = Alignment.CenterHorizontally) {
      Face(p, avatar); TwistText(p.name, Modifier.fillMaxWidth(), 40)
    } }
  } }
  // The footer follows the rows. For seven players, two rows put it at 350 + 2 × 250 = 850, while
  // a single player fixes it at 720.
  Label("water counts.", 64, if (s.players.size == 1) 720 else 350 + rows.size * 250, 1792, 44, Cyan, true)
}

/** Award cards on the right side of the standings. */
@Composable
fun HalfAwards(s: BrainScreen.Standings) {
  s.awards.forEachIndexed { i, award ->
    val c = when (award.title) { "fastest finger" -> Cyan; "biggest climber" -> Lime; else -> Orange }
    // An award whose player is missing from the board is skipped, but its index still advances, so
    // its 280 px slot stays empty.
    val winner = s.board.firstOrNull { it.player.id == award.playerId } ?: return@forEachIndexed
    Glass(1272, 210 + i * 280, 584, 258, c) {
      Label(award.title, 24, 20, 536, 36, c)
      Face(winner.player, 72, Modifier.offset(24.dp, 98.dp), true)
      Label(winner.player.name, 116, 94, 444, 40)
      Label(award.detail, 24, 184, 536, 32, c)
    }
  }
}

/** The picker's face beside the packs to choose from, with a countdown. */
@Composable
fun PickTV(s: BrainScreen.Pick) {
  Label("${s.picker.name} picks.", 64, 154, 1792, 80, center = true)
  // The brush is remembered so it is not rebuilt on each recomposition; with no center given, the
  // gradient centers on the canvas.
  val glow = remember { Brush.radialGradient(listOf(Orange.copy(alpha = .3f), Color.Transparent)) }
  Canvas(at(110, 330, 500, 500)) { drawCircle(glow); drawCircle(Orange.copy(alpha = .50f), .44f * size.width, style = Stroke(3.dp.toPx())) }
  // A darker bar 16 px lower sits behind a lighter bordered bar, giving the platform under the
  // picker's face a lower edge.
  Box(at(100, 820, 530, 70).background(Color(0xFF090515), RoundedCornerShape(30.dp))); Box(at(100, 804, 530, 60).background(Color(0xFF352248), RoundedCornerShape(30.dp)).border(2.dp, Orange.copy(alpha = .5f), RoundedCornerShape(30.dp)))
  Face(s.picker, 440, Modifier.offset(145.dp, 380.dp))
  Column(at(700, 340, 1156, 540), verticalArrangement = Arrangement.spacedBy(24.dp), horizontalAlignment = Alignment.Start) { s.packs.forEach { pack ->
    val c = Color(pack.accent); val selected = s.picked == pack.id; val ink = Color(0xFF140E2B)
    val shape = RoundedCornerShape(28.dp)
    // Each pack row takes an equal share of the column height; once any pack is picked, the others
    // fade to 35% alpha.
    Row(Modifier.fillMaxWidth().weight(1f).alpha(if (s.picked != null && !selected) .35f else 1f)
      .then(if (selected) Modifier.background(c, shape) else Modifier.panel().border(1.dp, c.copy(alpha = .35f), shape)).padding(24.dp),
      verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(32.dp)) {
      Box(Modifier.size(100.dp).then(if (selected) Modifier.background(ink.copy(alpha = .14f), RoundedCornerShape(24.dp)) else Modifier.panel()), contentAlignment = Alignment.Center) {
        PackIcon(pack, Modifier.size(72.dp), if (selected) ink else c)
      }
      TwistText(pack.name, Modifier.weight(1f), 48, if (selected) ink else c)
    }
  } }
  // The countdown rounds up: 1001 ms shows 2 s, 1000 ms shows 1 s, and 0 ms shows 0 s.
  Label(if (s.picked != null) "pack picked." else "${(s.leftMs + 999) / 1000} s to choose.", 700, 918, 1156, 44, Cyan, true)
}

/** Final wager: the pack, the countdown and who has locked in. */
@Composable
fun WagerTV(s: BrainScreen.Wager) {
  Label("final wager.", 64, 180, 1792, 100, Cyan, true)
  Row(at(360, 332, 1200, 100), horizontalArrangement = Arrangement.spacedBy(28.dp), verticalAlignment = Alignment.CenterVertically) {
    PackIcon(s.pack, Modifier.size(80.dp)); TwistText(s.pack.name, Modifier.weight(1f), 64, Color(s.pack.accent))
  }
  // The same round-up gives whole seconds, so the display reaches 0 only when no time is left.
  Label(((s.leftMs + 999) / 1000).toString(), 64, 470, 1792, 100, Cyan, true)
  Label("right adds ur bet. wrong loses it.", 64, 618, 1792, 48, center = true)
  Label(lockedLine(s.locked, s.players, s.here), 64, 734, 1792, 36, Dim, true)
  Roster(s.players, s.locked, active = s.here)
}

/**
 * The US locale fixes commas as thousands separators on any device, so 12345 becomes "12,345".
 */
fun grouped(n: Int): String = String.format(Locale.US, "%,d", n)

/** Final wager results: the right answer, then each player's pick, bet, gain and total. */
@Composable
fun WagerRevealTV(s: BrainScreen.Reveal, lit: Boolean = true, settled: Boolean = true) {
  val ink = Color(0xFF140E2B)
  val right = s.card.right
  Label("final wager. the receipts.", 64, 128, 1792, 60)
  // While lit is false the band shows only a prompt; when lit it fills with the answer's color and
  // shows the badge and answer text in dark ink.
  Glass(64, 212, 1792, 96, AnswerColors[right], lit) {
    if (lit) Box(Modifier.fillMaxSize().background(AnswerColors[right], RoundedCornerShape(28.dp)))
    if (!lit) Label("and the answer is", 24, 22, 1744, 44, Dim, true)
    else Row(at(20, 17, 1752, 62), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(20.dp)) {
      Box(Modifier.size(108.dp, 62.dp).background(ink.copy(alpha = .14f), RoundedCornerShape(16.dp)), contentAlignment = Alignment.Center) { AnswerBadge(right, ink) }
      FitText(s.card.answers[right], Modifier.weight(1f), ink, 44.sp, FontWeight.ExtraBold, LocalDisplay.current, minScale = 28f / 44)
    }
  }
  val players = s.players; val totals = s.totals
  // Players are ordered by total, highest first, with missing totals counted as 0; the order is
  // recomputed only when players or totals change.
  val ordered = remember(players, totals) { players.sortedByDescending { totals[it.id] ?: 0 } }
  // More than five players use two rows with the larger half on top: seven players give four on
  // top and three below.
  val top = if (ordered.size > 5) (ordered.size + 1) / 2 else ordered.size
  // Cards are 345 px wide with 16 px gaps (361 px pitch), and each row is centered in 1920 px.
  // With four cards the row starts at (1920 − 1428) / 2 = 246. Two rows sit at y 326 and 612; a
  // single row sits at 464.
  ordered.forEachIndexed { index, player -> val lower = index >= top; val n = if (lower) ordered.size - top else top; val start = (1920 - (n * 345 + (n - 1) * 16)) / 2; val x = start + (index - if (lower) top else 0) * 361; val y = if (ordered.size > 5) 326 + (if (lower) 1 else 0) * 286 else 464
    // With no wagers map, or no entry for the player, the bet counts as 0; a player with no lock
    // or no pick shows "no answer".
    val bet = s.wagers?.get(player.id) ?: 0; val gain = s.gains[player.id] ?: 0; val lock = s.locks[player.id]; val pick = lock?.pick
    // Cards stay dim until settled, and also whenever no bet was placed; after settling, a
    // positive gain is lime and anything else is orange.
    val color = if (!settled || bet == 0) Dim else if (gain > 0) Lime else Orange
    Glass(x, y, 345, 270, color, settled && bet != 0) {
      Face(player, 96, Modifier.offset(20.dp, 16.dp), settled && gain > 0)
      pick?.let { Box(at(217, 33, 108, 62).background(AnswerColors[it], RoundedCornerShape(16.dp)), contentAlignment = Alignment.Center) { AnswerBadge(it, ink) } } ?: Label("no answer", 124, 46, 205, 28, Dim, true)
      Label(player.name, 12, 116, 321, 34, Cream, true)
      val total = s.totals[player.id]
      // After settling with a bet, the bet and the signed gain share the line; otherwise one dim
      // line shows the bet or "no bet".
      if (settled && bet != 0) { Label("bet ${grouped(bet)}", 12, 162, 158, 28, Dim, true); Label("${if (gain > 0) "+" else "-"}${grouped(abs(gain))}", 175, 162, 158, 28, color, true) } else Label(if (bet == 0) "no bet" else "bet ${grouped(bet)}", 12, 162, 321, 28, Dim, true)
      // The running total appears only after settling, and only when the player has an entry in
      // totals.
      if (settled) total?.let { Label(grouped(it), 12, 202, 321, 48, Cream, true) }
    }
  }
  // The question's fact stays in a footer under the cards.
  Glass(64, 904, 1792, 112) { Label(s.card.question.fact, 24, 34, 1744, 36, Dim) }
}
