/*
 * Pairs a match event with a tick number, both fixed.
 */
package com.solvetix.tv.games.lolbrick

class BrickFx(val tick: Int, val event: MatchEvent)
