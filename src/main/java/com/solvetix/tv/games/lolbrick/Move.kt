/*
 * Six input moves, with soft drop split into separate on and off moves.
 */
package com.solvetix.tv.games.lolbrick

enum class Move { LEFT, RIGHT, ROTATE, SOFT_ON, SOFT_OFF, DROP }
