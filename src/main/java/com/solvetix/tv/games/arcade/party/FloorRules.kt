package com.solvetix.tv.games.arcade.party

import com.solvetix.tv.state.Player
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * The floor round's rules card: its labels, and a looping reel that steps real
 * `Toy` and `Ghost` instances to show each rule.
 */
object FloorRules {

    val labels: List<RulesLabel> = listOf(

        // Round number, headline, and the countdown with its note.
        RulesLabel(
            text = "",
            x = 112f, y = 60f, w = 280f, h = 58f,
            size = 32f, kind = RulesLabel.Kind.Round,
        ),
        RulesLabel(
            text = "last toy up wins",
            x = 440f, y = 272f, w = 1040f, h = 64f,
            size = 56f, kind = RulesLabel.Kind.Plain,
        ),
        RulesLabel(
            text = "starts in",
            x = 1570f, y = 66f, w = 230f, h = 42f,
            size = 32f, kind = RulesLabel.Kind.CountNote,
        ),
        RulesLabel("", 1594f, 120f, 182f, 176f, 128f, RulesLabel.Kind.Count),

        // A tag over each group of props; the ghost's boo carries its own shape.
        RulesLabel("2s", 142f, 364f, 226f, 90f, 80f, RulesLabel.Kind.Pop),
        RulesLabel("3s", 412f, 364f, 226f, 90f, 80f, RulesLabel.Kind.Pop),
        RulesLabel("0s", 682f, 364f, 226f, 90f, 80f, RulesLabel.Kind.Pop),
        RulesLabel("shove", 1035f, 364f, 380f, 90f, 64f, RulesLabel.Kind.Pop),
        RulesLabel("ghost", 1468f, 364f, 352f, 90f, 64f, RulesLabel.Kind.Pop),
        RulesLabel(
            "boo!", 1432f, 486f, 150f, 64f, 44f, RulesLabel.Kind.Pop, turn = -6f,
            shadow = 0xFFFFE23F.toInt(), cue = FloorRules.BOO,
        ),

        // The rule that goes with each group.
        RulesLabel("stand too long and it drops", 162f, 858f, 456f, 64f, 32f, RulesLabel.Kind.Pill),
        RulesLabel("keep running", 663f, 858f, 264f, 64f, 32f, RulesLabel.Kind.Pill),
        RulesLabel("bonk them a tile over", 1038f, 858f, 374f, 64f, 32f, RulesLabel.Kind.Pill),
        RulesLabel("fall? back in 5s", 1498f, 858f, 292f, 64f, 32f, RulesLabel.Kind.Pill),

        RulesLabel(
            text = "left thumb moves u. right thumb shoves.",
            x = 340f, y = 946f, w = 1240f, h = 58f,
            size = 36f, kind = RulesLabel.Kind.Plain,
        ),
    )

    /** Shared by the boo label's prop shape and the ghost's boo effect. */
    const val BOO = "card boo"

    /**
     * The reel repeats every LOOP seconds, and reel wraps any t into that range.
     */
    const val LOOP = 8.0

    /** Which roster entry stands in for each prop, wrapped to the roster's size. */
    private val parts = intArrayOf(0, 2, 1, 1, 2, 3)

    val card: RulesCard =
        RulesCard(
            labels = labels,
            still = STILL,
            floor = FLOOR,
            cast = ::cast,
            reel = ::reel,
        )

    /** Picks a player for each prop, using four placeholder players when there are none. */
    fun cast(players: List<Player>): List<Player> {
        val roster = players.ifEmpty { List(4) { i -> Player("rules$i", "", i, null, i) } }
        // There are six props, so with two players the picks 0,2,1,1,2,3 wrap to players
        // 0,0,1,1,0,1.
        return parts.map { roster[it % roster.size] }
    }

    /**
     * Builds the frame at time [t] in the loop by stepping each prop at 60 fps
     * from the start of the loop.
     */
    fun reel(stage: Stage, cast: List<Player>, t: Double): PartySnapshot {
        // Negative t wraps as well: t = -1 gives (-1 + 8) % 8 = 7.
        val time = (t % LOOP + LOOP) % LOOP
        // The small bias keeps a time that lies exactly on a frame boundary, like 0.5 s, from
        // rounding down to frame 29.
        val frames = floor(time / (1.0 / 60) + 1e-6).toInt()
        // This is the leftover under one frame, added to ages so effects still move between
        // frames. It is coerced because the bias can make it slightly negative.
        val carry = (time - frames * (1.0 / 60)).coerceAtLeast(0.0)

        val tiles = columns.map { stage.ground(it, ROW) }

        val seats = ArrayList<PartySeat>()
        val toys = ArrayList<FloorProp>()
        val dust = ArrayList<PartyEffect>()

        // The first two tiles start shaking once their kind's fuse runs out and
        // drop the toy on them when the shake is over.
        listOf(FloorKind.Light, FloorKind.Dark).forEachIndexed { id, kind ->
            val fuse = (kind.fuse / (1.0 / 60)).roundToInt()
            val fall = ((kind.fuse + kind.shake) / (1.0 / 60)).roundToInt()
            val toy = Toy(tiles[id].x, tiles[id].y)
            // Each call replays from frame 0, so late in the loop this runs up to 480 steps per
            // toy.
            repeat(frames) { i ->
                if (i >= fall) toy.fall()
                toy.step()
            }
            val isDown = frames >= fall
            // When frames equals fall, the loop above stopped one step short of calling fall, so
            // this catches the drop frame itself.
            if (isDown) toy.fall()
            // Seconds since the fuse ran out. It is only used once frames reaches fuse, and
            // shake then climbs from 0 to 1 over the shake.
            val age = (frames - fuse) * (1.0 / 60) + carry
            toys += FloorProp(
                id = id,
                x = tiles[id].x,
                y = tiles[id].y,
                kind = kind,
                shake = if (frames >= fuse && !isDown) age / kind.shake else null,
                dropped = isDown,
                age = ((frames - fall) * (1.0 / 60) + carry).coerceAtLeast(0.0),
            )
            reelSeat(seats, cast, id, toy.pose(), fallen = isDown)
        }

        // The toy on the third tile is stepped with input held; each landing
        // leaves half a second of dust.
        val mover = Toy(tiles[2].x, tiles[2].y)
        // A change in the landings count marks a new landing.
        var lastLanding = mover.landings
        repeat(frames) { i ->
            mover.step(1.0, 0.0)
            mover.x = tiles[2].x // it does not get to walk off its tile
            if (mover.landings != lastLanding) {
                lastLanding = mover.landings
                // A landing during step i is frames - i - 1 frames old by now.
                val age = (frames - i - 1) * (1.0 / 60) + carry
                if (age <= 0.5) dust += PartyEffect(tiles[2].x, tiles[2].y, "dust", age)
            }
        }
        toys += FloorProp(2, tiles[2].x, tiles[2].y, FloorKind.Red, 0.5, false, 0.0)
        reelSeat(seats, cast, 2, mover.pose())

        toys += FloorProp(3, tiles[3].x, tiles[3].y, FloorKind.Dark, null, false, 0.0)
        toys += FloorProp(4, tiles[4].x, tiles[4].y, FloorKind.Light, null, false, 0.0)

        // Every two seconds the toy on the fourth tile shoves the one on the fifth.
        val phase = time % SHOVE_EVERY
        val hitX = stage.ground(1130.0, ROW).x
        val hopX = stage.ground(1330.0, ROW).x
        // The toy pulls back 0.05 by 0.25 s and lunges to +0.45 by HIT. It holds until 1.2 s, then
        // eases home by 1.7 s.
        val rolledToy: Double = when {
            phase < 0.25 -> -0.05 * smooth(phase / 0.25)
            // 0.25 + 0.12 = HIT, so the lunge ends exactly on the hit.
            phase < HIT -> -0.05 + 0.5 * smooth((phase - 0.25) / 0.12)
            phase < 1.2 -> 0.45
            else -> 0.45 * (1.0 - smooth((phase - 1.2) / 0.5))
        }
        // It squashes while winding up, peaking at 0.07, and is released linearly by HIT.
        val punchX: Double = when {
            phase < 0.25 -> 0.07 * smooth(phase / 0.25)
            phase < HIT -> 0.07 * (1.0 - (phase - 0.25) / 0.12)
            else -> 0.0
        }
        val tiltR: Double = if (phase in 1.2..1.7) 0.12 * sin(Math.PI * (phase - 1.2) / 0.5) else 0.0
        val spinT = when {
            phase < 0.25 -> 0.0
            phase < HIT -> 12.0 * smooth((phase - 0.25) / 0.12)
            else -> 12.0 * (1.0 - smooth((phase - HIT) / 0.30))
        }
        reelSeat(seats, cast, 3, ToyPose(
            frame = "d2",
            x = hitX + rolledToy, y = tiles[3].y, lift = tiltR,
            scaleX = 1.0 + punchX, scaleY = 1.0 - punchX, tilt = spinT,
            shadowSize = 1.0, shadowStrength = 0.22,
        ))

        val sinceHit = phase - HIT
        // Past 1.1 s both ease out from the values they had reached at 1.1 s.
        val arcs = when {
            sinceHit < 0.0 -> 0.0
            // At 1.1 s sinceHit is 0.73, and 7 × 0.73 = 5.11, so the next branch starts where this
            // one ends.
            phase < 1.1 -> (1.0 - exp(-sinceHit * 7)) * 0.5
            else -> (1.0 - exp(-5.11)) * 0.5 * (1.0 - smooth((phase - 1.1) / 0.6))
        }
        val leap = when {
            sinceHit < 0.0 -> 0.0
            // Likewise 2.2 × 0.73 = 1.606, the exponent used past 1.1 s.
            phase < 1.1 -> 19.0 * exp(-sinceHit * 2.2)
            else -> 19.0 * exp(-1.6060000000000003) * (1.0 - smooth((phase - 1.1) / 0.6))
        }
        // Shocked from the hit until 1.1 s into the cycle.
        val dead = phase >= HIT && phase < 1.1
        reelSeat(seats, cast, 4, ToyPose(
            frame = if (dead) "shock" else "d0",
            x = hopX + arcs, y = tiles[4].y,
            lift = if (phase in 1.1..1.7) 0.12 * sin(Math.PI * (phase - 1.1) / 0.6) else 0.0,
            scaleX = 1.0, scaleY = 1.0, tilt = leap, shadowSize = 1.0, shadowStrength = 0.22,
        ))
        if (sinceHit in 0.0..0.5) {
            // The bonk sits midway between the shover at full lunge and the struck toy.
            dust += PartyEffect((hitX + 0.45 + hopX) / 2, tiles[3].y, "bonk", sinceHit)
        }

        // The ghost on the last tile boos after one second, then every three.
        val phantom = Ghost(tiles[5].x, tiles[5].y)
        // These are one second and three seconds at 60 fps, so boos fall on frames 60, 240 and 420
        // of the 480-frame loop.
        val booFrame = 60.0.roundToInt()
        val booEvery = 180.0.roundToInt()
        repeat(frames) { i ->
            if (i >= booFrame && (i - booFrame) % booEvery == 0) phantom.duck()
            phantom.step(0.0, 0.0, 99.0, 99.0)
        }
        // As with the drop above, the loop stops one step short of the boo frame itself.
        if (frames >= booFrame && (frames - booFrame) % booEvery == 0) phantom.duck()
        val booAge = if (frames < booFrame) null else (frames - booFrame) % booEvery * (1.0 / 60) + carry
        val booShake = FloorKind.Dark.shake
        // The ghost's tile shakes for Dark's shake time after each boo, then shows as broken until
        // the next boo.
        toys += FloorProp(
            5, tiles[5].x, tiles[5].y, FloorKind.Dark,
            shake = booAge?.takeIf { it < booShake }?.let { it / booShake },
            dropped = booAge != null && booAge >= booShake,
            age = ((booAge ?: 0.0) - booShake).coerceAtLeast(0.0),
        )
        // The flash stays lit for 2.5 s after each boo, so it is dark for the last half second of
        // each three-second gap.
        reelSeat(seats, cast, 5, phantom.pose(), fallen = true, shaken = true,
            flash = if (booAge != null && booAge <= 2.5) 1.0 else 0.0)
        if (booAge != null && booAge < booShake) {
            dust += PartyEffect(tiles[5].x, tiles[5].y, "card boo", booAge)
        }

        return PartySnapshot(seats, toys, dust, 0.0, phase = "rules")
    }

    private fun reelSeat(
        seats: MutableList<PartySeat>,
        cast: List<Player>,
        index: Int,
        pose: ToyPose,
        fallen: Boolean = false,
        shaken: Boolean = false,
        flash: Double = 0.0,
    ) {
        seats += PartySeat(cast[index], pose, pose, 0.0, 0.0, fallen, 0, flash, ghost = shaken)
    }

    private fun smooth(t: Double): Double {
        val x = t.coerceIn(0.0, 1.0)
        // This is smoothstep: flat at both ends, with smooth(0.5) = 0.5. Inputs outside 0..1 are
        // clamped.
        return x * x * (3 - 2 * x)
    }

    private val columns = doubleArrayOf(255.0, 525.0, 795.0, 1065.0, 1320.0, 1650.0)
    private const val ROW = 676.0
    private const val FLOOR = 846f

    /**
     * Used as the card's totalSeconds.
     */
    const val STILL = 2.45
    private const val HIT = 0.37
    private const val FIRST_BOO = 1.0
    private const val SHOVE_EVERY = 2.0
    private const val BOO_EVERY = 3.0
}
