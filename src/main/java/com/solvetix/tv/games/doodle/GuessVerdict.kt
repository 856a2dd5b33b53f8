package com.solvetix.tv.games.doodle

/** How close a guess came to the answer. */
enum class GuessVerdict { RIGHT, CLOSE, WRONG }
