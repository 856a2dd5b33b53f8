package com.solvetix.tv.games.lolbrick

/** Deterministic hash of a seed and two ints; the result is never negative. */
fun mix(seed: Long, tick: Int, salt: Int): Int {
    var z = seed + tick * -7046029254386353131L + salt * 7146057691288625177L
    z = (z xor (z ushr 30)) * -4658895280553007687L
    z = (z xor (z ushr 27)) * -7723592293110705685L
    // Shifting right by 33 leaves 31 bits, so the result lies in 0..Int.MAX_VALUE.
    return ((z xor (z ushr 31)) ushr 33).toInt()
}
