package com.solvetix.tv.games.arcade.party

/** Foot state: current [tile], target [goal] (-1 when unset) and a [since] timestamp. */
class Feet { var since = 0L; var tile = -1; var goal = -1 }
