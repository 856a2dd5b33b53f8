package com.solvetix.tv.games.doodle

import com.solvetix.tv.audio.Sfx
import com.solvetix.tv.state.Player
import kotlin.jvm.internal.Ref

/**
 * Applies one event to the drawing turn: ink and clears from the drawer, guesses from the
 * others, and redraws the screen afterwards.
 */
@Suppress("LongParameterList")
internal suspend fun doodleRunEvent(
    e: DoodleEvent, drawer: Player, turnNo: Int, ends: Long, eng: DoodleEngine,
    strokes: MutableList<DoodleEngine.Stroke>, newest: Ref.IntRef, curse: Curse, nums: Ref.IntRef,
    begun: Ref.IntRef, ink: Ref.DoubleRef,
    env: DoodleEnv, full: Ref.BooleanRef, wipes: Ref.IntRef, faded: MutableList<List<Int>>,
    got: LinkedHashMap<String, Int>, answer: String, prize1: Long,
    feed: ArrayList<DoodleScreen.FeedLine>, verdicts: MutableMap<String, DoodlePayload.Verdict>,
    turns: Int, noted: LinkedHashSet<Int>,
) {
    when (e) {
        is DoodleEvent.Ink -> {
            if (e.playerId != drawer.id || e.turnNo != turnNo || e.at > ends ||
                drawer.id in eng.gone
            ) return
            val pts = doodleCleanInk(e.points)
            val open = strokes.lastOrNull()?.takeIf { it.id == e.stroke && e.stroke == newest.element }
            val fresh = e.stroke > newest.element
            // Under GHOST, ink may continue the newest stroke even when it is not the open one.
            val layAsGhost = curse == Curse.GHOST && open == null &&
                newest.element > 0 && e.stroke == newest.element
            // Caps are 12000 stored numbers in all and 250 strokes; extending the open stroke
            // needs no new stroke slot.
            val ok = pts != null &&
                nums.element + pts.size <= 12000 &&
                (open != null || strokes.size < 250)
            if (pts != null && (open != null || fresh || layAsGhost) && ok &&
                !(fresh && curse == Curse.ONE_LINE && begun.element >= 1) &&
                !(curse == Curse.LOW_INK && ink.element >= 2500.0)
            ) {
                val fit = if (curse != Curse.LOW_INK) pts else buildList {
                    // Points are flat x,y pairs, so the open stroke's end is its last two values;
                    // ink spent includes the jump from there to the new first point.
                    var lx: Int? = open?.points?.let { it[it.size - 2] }
                    var ly: Int? = open?.points?.last()
                    var i = 0
                    while (i < pts.size && ink.element < 2500.0) {
                        if (lx != null && ly != null)
                            // A step from (0,0) to (3,4) costs 5 ink.
                            ink.element += Math.hypot((pts[i] - lx).toDouble(), (pts[i + 1] - ly).toDouble())
                        add(pts[i]); add(pts[i + 1]); lx = pts[i]; ly = pts[i + 1]; i += 2
                    }
                }
                nums.element += fit.size
                if (open != null) {
                    open.points = open.points + fit
                    open.touched = env.now()
                } else {
                    strokes.add(DoodleEngine.Stroke(e.stroke, fit, env.now()))
                    // Only fresh strokes count toward ONE_LINE; ghost strokes do not.
                    if (fresh) { newest.element = e.stroke; begun.element++ }
                }
                runShowDraw(env, turnNo, turns, drawer, curse, strokes, feed, got, ends, answer, noted, eng)
            } else {
                // Even refused, a fresh stroke id becomes the newest, so more ink for it is no
                // longer fresh; only GHOST can still lay it.
                if (fresh) newest.element = e.stroke
                // Tell the drawer once that the canvas has no room left.
                if (pts != null && !ok && !full.element) {
                    full.element = true
                    env.send(drawer.id, DoodlePayload.Full(turnNo))
                }
            }
        }
        is DoodleEvent.Clear -> if (e.playerId == drawer.id && e.turnNo == turnNo && e.at <= ends) {
            // Count the wipe and start the canvas over.
            wipes.element++
            strokes.clear(); faded.clear(); nums.element = 0; begun.element = 0; full.element = false
            runShowDraw(env, turnNo, turns, drawer, curse, strokes, feed, got, ends, answer, noted, eng)
        }
        is DoodleEvent.Guess -> {
            val who = env.players.find { it.id == e.playerId } ?: return
            if (e.turnNo != turnNo || e.at > ends || drawer.id == who.id ||
                who.id in eng.gone || got.containsKey(who.id)
            ) return
            // Whitespace runs collapse to one space, then the text is trimmed and cut to 32
            // characters.
            val said = e.text.replace(Regex("\\s+"), " ").trim().take(32)
            // Blank text gets no verdict, so no feed line, but the screen still redraws.
            val verdict = if (said.isEmpty()) null else doodleJudge(answer, said)
            when (verdict) {
                GuessVerdict.RIGHT -> {
                    val pts = doodleGuessPoints(ends - env.now(), prize1)
                    got[who.id] = pts
                    // Right guesses show no text, so the feed never shows the answer.
                    feed.add(DoodleScreen.FeedLine(who, null))
                    env.send(who.id, DoodlePayload.Verdict(turnNo, "right", said, pts))
                    // Pitch rises with every right guess.
                    env.sfx(Sfx.Sound.CASH, 1f + got.size * 0.06f)
                }
                GuessVerdict.WRONG -> {
                    feed.add(DoodleScreen.FeedLine(who, said))
                    val v = DoodlePayload.Verdict(turnNo, "wrong", said)
                    verdicts[who.id] = v
                    env.send(who.id, v)
                    env.sfx(Sfx.Sound.POP, 1f)
                }
                GuessVerdict.CLOSE -> {
                    feed.add(DoodleScreen.FeedLine(who, null, true))
                    val v = DoodlePayload.Verdict(turnNo, "close", said)
                    verdicts[who.id] = v
                    env.send(who.id, v)
                }
                null -> Unit
            }
            // Keep only the newest 40 lines: at 45, the first 5 go.
            if (feed.size > 40) feed.subList(0, feed.size - 40).clear()
            runShowDraw(env, turnNo, turns, drawer, curse, strokes, feed, got, ends, answer, noted, eng)
        }
        is DoodleEvent.Left, is DoodleEvent.Rejoined ->
            runShowDraw(env, turnNo, turns, drawer, curse, strokes, feed, got, ends, answer, noted, eng)
        else -> Unit // Other events are ignored here.
    }
}
