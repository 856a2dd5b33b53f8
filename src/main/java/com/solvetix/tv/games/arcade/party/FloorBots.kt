package com.solvetix.tv.games.arcade.party

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.random.Random

// =============================================================================
//  FloorBots
//
//  Ghost seats chase the nearest living seat and press the key when they stand
//  on its tile. Careful seats keep a goal tile and walk off their own tile
//  before it goes bad or its fuse runs out; the others wander at random.
// =============================================================================

/**
 * Steers every bot seat, or only those in [only]. [haunting] lets ghost seats
 * chase living ones; [clumsy] seats wander instead of planning; [shoving]
 * seats press the key when charging straight at a close seat.
 */
fun steerFloor(
    hands: BotHands, snapshot: PartySnapshot, g: FloorGeometry,
    careful: Boolean, rng: Random, feet: Map<String, Feet>,
    haunting: Boolean = true,
    clumsy: Set<String> = emptySet(),
    shoving: Set<String> = emptySet(),
    only: Set<String>? = null,
) {
    val props = snapshot.props.filterIsInstance<FloorProp>()
    for (s in snapshot.seats) {
        if (only != null && s.player.id !in only) continue
        if (s.ghost && haunting && (careful || s.player.id in clumsy)) {
            val living = snapshot.seats.filter { !it.out }
            // With no living seat left, this seat is skipped for the whole pass.
            val near = living.minByOrNull { hypot(it.pose.x - s.pose.x, it.pose.y - s.pose.y) } ?: continue
            hands.act(s.player.id, 2.0 * (near.pose.x - s.pose.x),
                2.0 * (near.pose.y - s.pose.y))
            if (s.cooldown <= 0 && tileAt(g, s.pose.x, s.pose.y) == tileAt(g, near.pose.x, near.pose.y))
                hands.key(s.player.id)
        }
        if (s.out) continue
        if (!careful || s.player.id in clumsy) {
            // On average one call in eight sets a new random unit direction; other calls issue no
            // input.
            if (rng.nextInt(8) == 0) {
                val a = rng.nextDouble() * PI * 2
                hands.act(s.player.id, cos(a), sin(a))
            }
            continue
        }
        // Every careful seat must have a Feet entry, or getValue throws.
        val f = feet.getValue(s.player.id)
        val mine = tileAt(g, s.pose.x, s.pose.y) ?: continue
        // since marks arrival on the current tile, so ticked counts time spent on it.
        if (f.tile != mine) { f.tile = mine; f.since = hands.now }

        // A goal is kept until it is reached or goes bad.
        if (f.goal == mine) f.goal = -1
        else if (f.goal >= 0 && f.goal.let { props[it] }.bad()) f.goal = -1
        val prop = props[mine]
        val taken = snapshot.seats.filter { !it.out && it.player.id != s.player.id }
            .flatMap { listOf(tileAt(g, it.pose.x, it.pose.y), feet[it.player.id]?.goal?.takeIf { v -> v >= 0 }) }.filterNotNull()
        val ticked = hands.now - f.since
        // Leaves when the tile is bad or when ticked / 1000 passes fuse minus 0.8. With fuse 3,
        // that is once ticked exceeds 2200.
        if (f.goal < 0 && (prop.bad() || ticked / 1000.0 > prop.kind.fuse - 0.8)) {
            val near = beside(props, g, mine)
            // Safe tiles two steps out, past a neighbour that is neither
            // dropped nor shaking.
            val beyond = near.filter { !it.dropped && it.shake == null }.mapNotNull {
                // Reflects the own tile through the neighbour to reach the tile two steps out in
                // the same direction: own column 2 and neighbour column 3 give column 4. Rows work
                // the same way.
                val c = it.id % g.cols * 2 - mine % g.cols
                val r = it.id / g.cols * 2 - mine / g.cols
                // Off-grid results are dropped. props is indexed by tile number here, as
                // props[mine] is.
                if (c in 0 until g.cols && r in 0 until g.rows) props[r * g.cols + c].takeIf { t -> !t.bad() } else null
            }
            // Prefer a safe neighbour nobody else stands on or heads to, with
            // the most safe neighbours of its own.
            val safe = near.filter { !it.bad() && it.id !in taken }
                .maxByOrNull { beside(props, g, it.id).count { n -> !n.bad() } }
                ?: beyond.firstOrNull()
                // else, when the own tile is bad, any neighbour not yet dropped.
                ?: if (prop.bad()) near.firstOrNull { !it.dropped } else null
            // With no candidate the goal is -1, so the seat recentres on its own tile below.
            f.goal = safe?.id ?: -1
        }

        // Shove: press the key when running fast and straight at the nearest
        // other living seat close by.
        if (s.player.id in shoving && s.cooldown <= 0) {
            val target = snapshot.seats.filter { !it.out && it.player.id != s.player.id }
                .minByOrNull { hypot(it.pose.x - s.pose.x, it.pose.y - s.pose.y) }
            if (target != null) {
                val dx = target.pose.x - s.pose.x
                val dy = target.pose.y - s.pose.y
                val dist = hypot(dx, dy)
                val mv = hypot(s.vx, s.vy)
                // The last test is the cosine between velocity and the direction to the target, so
                // above 0.9 means within about 26 degrees. At dist 0 it is NaN and fails.
                if (dist < 1.5 && mv > 1.2 && (s.vx * dx + s.vy * dy) / (dist * mv) > 0.9) hands.key(s.player.id)
            }
        }

        val goal = if (f.goal >= 0) props[f.goal] else props[mine]
        val gx = goal.x - s.pose.x; val gy = goal.y - s.pose.y
        // A goal is chased at unit speed; without one, steer toward the
        // centre of the current tile in proportion to the offset.
        if (f.goal >= 0) {
            // The floor keeps the division finite when standing on the goal centre.
            val n = hypot(gx, gy).coerceAtLeast(0.001)
            hands.act(s.player.id, gx / n, gy / n)
        } else hands.act(s.player.id, 2.0 * gx, 2.0 * gy)
    }
}

/** The tile a floor-frame position is standing on, or null off the grid. */
private fun tileAt(g: FloorGeometry, x: Double, y: Double): Int? {
    // Shifting by half the grid puts the floor origin at the grid centre. With 6 columns and pitch
    // 1.7, x = 0 falls in column 3 and x = -4.25 in column 0.
    val c = Math.floor(x / g.pitch + g.cols / 2.0).toInt()
    val r = Math.floor(y / g.pitch + g.rows / 2.0).toInt()
    return if (c in 0 until g.cols && r in 0 until g.rows) r * g.cols + c else null
}

/** A tile that is dropped, shaking or red. */
private fun FloorProp.bad(): Boolean = dropped || shake != null || kind == FloorKind.Red

/** The orthogonal neighbours of tile [i]. */
private fun beside(props: List<FloorProp>, g: FloorGeometry, i: Int): List<FloorProp> =
    props.filter { abs(it.id % g.cols - i % g.cols) + abs(it.id / g.cols - i / g.cols) == 1 }
